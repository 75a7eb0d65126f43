import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.galmeto.blaze.service.V2RayVpnService
import com.galmeto.blaze.ui.connect.ConnectActivity
import com.galmeto.blaze.ui.serverlist.ServerListActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The start example: plays Android's part (the host) for the connect screen. It gives the device a
 * network, launches the screen, lets a user pick the first server, answers the VPN consent as the
 * system would, creates the VPN service that the app starts, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity.getNetworkCapabilities(connectivity.activeNetwork))
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

        val screen = Robolectric.buildActivity(ConnectActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        show("Started", screen)

        screen.findViewById<View>(com.galmeto.blaze.R.id.view_selected_server_bg).performClick()
        val pick = shadowOf(screen).nextStartedActivityForResult
        val serverList = Robolectric.buildActivity(ServerListActivity::class.java, pick.intent).setup().get()
        val list = serverList.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        list.performItemClick(null, 0, 0)
        shadowOf(screen).receiveResult(pick.intent, shadowOf(serverList).resultCode, shadowOf(serverList).resultIntent)

        val consent = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(consent.intent, Activity.RESULT_OK, null)
        val service = shadowOf(app).nextStartedService
        Robolectric.buildService(V2RayVpnService::class.java, service).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        show("Connecting to the first server", screen)
        // The connection test runs on its own thread; its toast tells how it went.
        val deadline = System.currentTimeMillis() + 5000
        while (ShadowToast.shownToastCount() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("Toast: ${ShadowToast.getTextOfLatestToast()}")
        show("After the connection test", screen)
    }

    private fun show(moment: String, screen: Activity) {
        println("== $moment ==")
        printViews(screen.findViewById(android.R.id.content), "")
    }

    private fun printViews(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) println("$indent${if (view is Button) "[button] " else ""}${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printViews(view.getChildAt(it), "$indent  ") }
    }
}
