/*
 * Drives the connect screen under Robolectric together with the VPN service and the view models.
 * Each test stores a selection, launches the screen and taps views. It plays Android's part by
 * building the services and result screens that the screen starts. A local socket at the first
 * server's address decides whether the connection test passes. waitFor polls the main looper
 * because that test answers from another thread. Status 41 is MSG_STATE_STOP_SUCCESS.
 */
package com.galmeto.blaze.ui.connect

import android.app.Activity
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.galmeto.blaze.R
import com.galmeto.blaze.data.DataStore
import com.galmeto.blaze.model.VpnServer
import com.galmeto.blaze.service.V2RayVpnService
import com.galmeto.blaze.ui.adloading.ConnectAdLoadingActivity
import com.galmeto.blaze.ui.adloading.DisconnectAdLoadingActivity
import com.galmeto.blaze.ui.serverlist.ServerListActivity
import com.galmeto.blaze.util.AppUtils
import com.galmeto.blaze.worker.VpnDisconnectWorker
import com.google.android.gms.ads.AdStandIn
import com.google.android.ump.UserMessagingPlatform
import com.mapps.jetvpn.ui.serverlist.ServerListViewModel
import com.tencent.mmkv.MMKV
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowTrafficStats
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ConnectActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built from assets/servers.json; the assertions show that its first two entries are Local 1
     * and Local 2.
     */
    private val servers by lazy { ServerListViewModel(app).localServerList.value!! }
    /**
     * A shadow of the active network's capabilities; adding or removing INTERNET changes what
     * isInternetAvailable sees.
     */
    private val capabilities by lazy {
        app.getSystemService(ConnectivityManager::class.java).run { shadowOf(getNetworkCapabilities(activeNetwork)) }
    }

    /** Listens at the first server's address, so that the connection test succeeds. */
    private lateinit var listener: ServerSocket

    @Before
    fun setUp() {
        capabilities.addCapability(NET_CAPABILITY_INTERNET)
        // A null prepare result means VPN permission counts as granted, so connecting starts no
        // consent screen.
        ShadowVpnService.setPrepareResult(null)
        listener = ServerSocket(servers[0].port, 50, InetAddress.getByName(servers[0].address))
    }

    @After
    fun tearDown() {
        listener.close()
        // Stops the service if one is still registered; with none registered, the stop request is
        // dropped.
        AppUtils.stopVService(app)
    }

    /**
     * Runs the main-looper tasks due within the duration and moves its clock on. This is how the
     * tests reach the 1-second speed tick and the 30-minute session end.
     */
    private fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /**
     * Polls every 20 ms, idling the main looper each time so that broadcasts sent from the
     * delay-test thread are delivered, and fails after 10 seconds.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            idle()
        }
    }

    /**
     * A null selection keeps whatever MMKV already holds, which the server-pick test relies on.
     */
    private fun launch(selected: VpnServer? = servers[0], adsEnabled: Boolean = false): ConnectActivity {
        if (selected != null) ServerListViewModel(app).selectedServer = selected
        val activity = Robolectric.buildActivity(ConnectActivity::class.java).setup().get()
        idle()
        // Consent is reset only after the screen is up, so the taps that follow run with ads off.
        if (!adsEnabled) UserMessagingPlatform.getConsentInformation(app).reset()
        return activity
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /**
     * The last status code MainViewModel received.
     */
    private val ConnectActivity.status get() = mainViewModel.connectionStatus.value

    /** Taps connect and, as Android would, creates the VPN service that the screen starts. */
    private fun ConnectActivity.connect() {
        click(R.id.btn_connect_circle)
        // Android would create the service from the started intent; startCommand then runs
        // onStartCommand, which starts the tunnel.
        Robolectric.buildService(V2RayVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Waits for the toast that reports the connection test, which answers from another thread.
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Connection test") == true }
    }

    /** Runs the screen that this one started for a result, as Android would, and hands back its result. */
    private fun <T : Activity> ConnectActivity.runStarted(type: Class<T>, run: (ActivityController<T>) -> Unit = { it.setup() }) {
        // Takes the last activity started for a result and checks that it is the expected screen
        // before running it.
        val intent = shadowOf(this).nextStartedActivityForResult.intent
        assertEquals(type.name, intent.component?.className)
        val controller = Robolectric.buildActivity(type, intent).also(run)
        idle()
        // Feeds the child's result code and intent back, as if the child had finished.
        shadowOf(this).receiveResult(intent, shadowOf(controller.get()).resultCode, shadowOf(controller.get()).resultIntent)
        idle()
    }

    @Test
    fun opensDisconnectedCopiesGeoFilesOnceAndAsksForNotifications() {
        val assetPath = AppUtils.userAssetPath(app)
        // A file that is already present must survive: only the missing geosite.dat is copied.
        File(assetPath, "geoip.dat").writeText("kept")
        val activity = launch()
        assertEquals("Disconnected", activity.text(R.id.txt_connection_state))
        assertEquals("Local 1", activity.text(R.id.txt_selected_server))
        waitFor { File(assetPath, "geosite.dat").exists() }
        assertEquals("kept", File(assetPath, "geoip.dat").readText())

        // The screen asks for notification permission on launch, and denying it must produce a
        // toast.
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals("Notification permission denied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareOpensChooserWithStoreLink() {
        val activity = launch()
        activity.click(R.id.btn_share_app)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains("https://play.google.com/store/apps/details?id=com.galmeto.blaze"))
    }

    @Test
    fun staleSelectionIsClearedAndPickedServerIsShownKeptAndConnectedTo() {
        // A selection that is not in the server list is cleared on launch, both on screen and in
        // MMKV.
        val activity = launch(VpnServer("Gone", "FR", "127.0.0.1", 1))
        assertEquals("Select a server", activity.text(R.id.txt_selected_server))
        assertNull(MMKV.defaultMMKV().decodeString("SELECTED_SERVER"))
        activity.click(R.id.view_selected_server_bg)
        // Tapping position 1 returns the second server, Local 2.
        activity.runStarted(ServerListActivity::class.java) {
            (it.setup().get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView)
                .performItemClick(null, 1, 1)
        }
        assertEquals("Local 2", activity.text(R.id.txt_selected_server))
        // Picking a server starts connecting at once, which starts the VPN service.
        assertEquals("Connecting…", activity.text(R.id.txt_connection_state))
        assertEquals(V2RayVpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // A fresh screen with no new selection shows the pick that was persisted.
        assertEquals("Local 2", launch(selected = null).text(R.id.txt_selected_server))
    }

    @Test
    fun connectShowsConnectedTimerAndSpeedThenDisconnects() {
        // Both traffic totals start at 1000 bytes, so the first speed tick has a baseline.
        ShadowTrafficStats.setTotalTxBytes(1000)
        ShadowTrafficStats.setTotalRxBytes(1000)
        val activity = launch()
        activity.connect()
        assertEquals("Connection test succeeded", ShadowToast.getTextOfLatestToast())
        assertEquals("Connected", activity.text(R.id.txt_connection_state))
        // The 30-minute session countdown has started and shows 29 minutes.
        assertTrue(activity.text(R.id.text_connection_time).startsWith("29:"))

        ShadowTrafficStats.setTotalTxBytes(3048)
        ShadowTrafficStats.setTotalRxBytes(5096)
        // One second later the ticks report 3048 - 1000 = 2048 up and 5096 - 1000 = 4096 down.
        idle(Duration.ofSeconds(1))
        assertEquals("2048", activity.text(R.id.txt_upload_rate))
        assertEquals("4096", activity.text(R.id.txt_download_rate))

        activity.click(R.id.btn_connect_circle)
        // With ads off, the tap alone stops the service, giving status 41.
        assertEquals(41, activity.status)
        assertEquals("Disconnected", activity.text(R.id.txt_connection_state))
        assertEquals("00:00", activity.text(R.id.text_connection_time))
    }

    @Test
    fun failedConnectionTestStopsTheService() {
        // With nothing listening at the first server's address, the delay test fails and the
        // screen stops the service in response.
        listener.close()
        val activity = launch()
        activity.connect()
        // The stop arrives only after the failure broadcast, so the test polls for it.
        waitFor { activity.status == 41 }
        assertEquals("Connection test failed", ShadowToast.getTextOfLatestToast())
        assertEquals("Disconnected", activity.text(R.id.txt_connection_state))
    }

    @Test
    fun connectWithoutServerOrInternetOnlyToasts() {
        val activity = launch(selected = null)
        activity.click(R.id.btn_connect_circle)
        assertEquals("Please select a server", ShadowToast.getTextOfLatestToast())
        capabilities.removeCapability(NET_CAPABILITY_INTERNET)
        activity.click(R.id.btn_connect_circle)
        assertEquals("Check your internet connection", ShadowToast.getTextOfLatestToast())
        // Neither tap may start the VPN service.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    @Config(instrumentedPackages = ["androidx.work"])
    fun scheduledWorkStopsTheServiceWhenTheSessionEnds() {
        val activity = launch()
        activity.connect()
        // Once WorkManager answers a query, the enqueued work has been handed to its schedulers.
        WorkManager.getInstance(app).getWorkInfosByTag(VpnDisconnectWorker::class.java.name).get()
        // Advancing 30 minutes reaches the session end, so the scheduled VpnDisconnectWorker sends
        // the stop request.
        idle(Duration.ofMinutes(30))
        waitFor { activity.status == 41 }
        assertEquals("Disconnected", activity.text(R.id.txt_connection_state))
    }

    @Test
    fun cancelledConnectAdRollsBackAndDisconnectAdStopsTheService() {
        // With ads on, connecting also starts the connect ad screen.
        val activity = launch(adsEnabled = true)
        activity.connect()
        // The ad screen is only created and then backed out of, so it returns CANCELLED.
        activity.runStarted(ConnectAdLoadingActivity::class.java) { it.create().get().onBackPressed() }
        assertEquals("Disconnected", activity.text(R.id.txt_connection_state))
        // The extend-time button stays hidden after the rollback.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_increase_connecting_time).visibility)

        activity.click(R.id.btn_connect_circle)
        // With ads on, disconnecting goes through the disconnect ad screen, and its result leads
        // to the stop, status 41.
        activity.runStarted(DisconnectAdLoadingActivity::class.java)
        assertEquals(41, activity.status)
    }

    @Test
    fun rewardedAdAddsAnHourAndItsFailedLoadToasts() {
        val activity = launch(adsEnabled = true)
        activity.connect()
        // Here the ad screen runs its full setup before its result is handed back, and after that
        // the extend button is shown.
        activity.runStarted(ConnectAdLoadingActivity::class.java)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_increase_connecting_time).visibility)
        // Makes the next ad load fail, so the first tap only toasts and leaves the latest dialog
        // not showing.
        AdStandIn.failNextLoad()
        activity.click(R.id.btn_increase_connecting_time)
        assertEquals("The ad could not be loaded", ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        activity.click(R.id.btn_increase_connecting_time)
        // The second tap shows the reward dialog, and its button grants the reward.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_show_reward_ad).performClick()
        idle()
        assertEquals("One more hour of connection time", ShadowToast.getTextOfLatestToast())
        assertTrue(MMKV.defaultMMKV().decodeBool(ConnectActivity.IS_CONNECT_REWARD_OWNED_KEY))
        val session = activity.mainViewModel.defaultConnectSessionMillis + ConnectActivity.EXTRA_CONNECTING_TIME
        assertEquals(session, activity.mainViewModel.connectSessionTime)
        // A reading of 89:.. means the countdown now covers the 30 minutes plus the added hour.
        assertTrue(activity.text(R.id.text_connection_time).startsWith("89:"))
        // The disconnect is scheduled for the same new session end. WorkManager keeps the context
        // it was first made with, and that context's JobScheduler holds the jobs.
        val workManager = WorkManager.getInstance(app) as WorkManagerImpl
        workManager.getWorkInfosByTag(VpnDisconnectWorker::class.java.name).get()
        // The largest minimum latency among the pending jobs must be within a minute of the new
        // session length.
        val latency = workManager.applicationContext.getSystemService(JobScheduler::class.java).allPendingJobs.maxOf { it.minLatencyMillis }
        assertEquals(session.toDouble(), latency.toDouble(), 60_000.0)
    }

    /**
     * Null when no fragment with that tag is attached.
     */
    private fun ConnectActivity.dialog(tag: String) =
        (supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog as AlertDialog?

    private fun AlertDialog.clickDoneAndGetOpenedUrl(): String? {
        // Taps the done button and returns the URL of the activity that the tap opened.
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return shadowOf(app).nextStartedActivity.dataString
    }

    @Test
    fun onlyNewerVersionShowsUpdateDialogThatOpensTheDownload() {
        val key = DataStore.APP_UPDATE_INFO_KEY
        // Version 1 shows no update dialog while version 2 does; the JSON leaves isForceUpdate
        // false, so the dialog stays cancelable.
        MMKV.defaultMMKV().encode(key, """{"latestVersionCode":1,"downloadUrl":"https://example.org/old"}""")
        assertNull(launch().dialog(ConnectActivity.APP_UPDATE_DIALOG_TAG))
        MMKV.defaultMMKV().encode(key, """{"latestVersionCode":2,"downloadUrl":"https://example.org/app"}""")
        val dialog = launch().dialog(ConnectActivity.APP_UPDATE_DIALOG_TAG)!!
        assertTrue(shadowOf(dialog).isCancelable)
        assertEquals("https://example.org/app", dialog.clickDoneAndGetOpenedUrl())
    }

    @Test
    fun forcedInAppMessageShowsItsTextsAndOpensItsUrl() {
        val message = """{"title":"Hi","message":"News","actionTitle":"Open","actionUrl":"https://example.org/news","isForceMessage":true}"""
        MMKV.defaultMMKV().encode(DataStore.IN_APP_MESSAGE_KEY, message)
        // Left within its 2 seconds, the screen shows the message only once it is back.
        val controller = Robolectric.buildActivity(ConnectActivity::class.java).create().start().resume().pause().stop()
        idle(Duration.ofSeconds(2))
        assertNull(controller.get().dialog(ConnectActivity.IN_APP_MESSAGE_DIALOG_TAG))
        val activity = controller.start().resume().get()
        idle()
        val dialog = activity.dialog(ConnectActivity.IN_APP_MESSAGE_DIALOG_TAG)!!
        // isForceMessage true makes the dialog non-cancelable.
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals("News", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        // The done button opens the message's actionUrl.
        assertEquals("https://example.org/news", dialog.clickDoneAndGetOpenedUrl())
    }
}
