import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.galmeto.blaze.R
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
 * The start: plays Android's part for the app. It gives the device a network, launches the connect
 * screen, lets a user pick the first server, answers the VPN consent, creates the VPN service that
 * the app starts, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        app.getSystemService(ConnectivityManager::class.java).run {
            shadowOf(getNetworkCapabilities(activeNetwork)).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
        val screen = Robolectric.buildActivity(ConnectActivity::class.java).setup().get()
        val host = shadowOf(screen)
        show("Started", screen)

        screen.findViewById<View>(R.id.view_selected_server_bg).performClick()
        val pick = host.nextStartedActivityForResult.intent
        val servers = Robolectric.buildActivity(ServerListActivity::class.java, pick).setup().get()
        (servers.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView).performItemClick(null, 0, 0)
        host.receiveResult(pick, shadowOf(servers).resultCode, shadowOf(servers).resultIntent)
        host.receiveResult(host.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        Robolectric.buildService(V2RayVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

        // The connection test runs on its own thread; its toast tells how it went.
        var tries = 200
        while (ShadowToast.shownToastCount() == 0 && tries-- > 0) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("Toast: ${ShadowToast.getTextOfLatestToast()}")
        show("After picking the first server", screen)
    }

    private fun show(moment: String, screen: Activity) {
        shadowOf(Looper.getMainLooper()).idle()
        println("== $moment ==")
        printTexts(screen.findViewById(android.R.id.content))
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) println(view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
