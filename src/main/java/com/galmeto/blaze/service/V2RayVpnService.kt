/*
 * Runs the VPN. onStartCommand reads the selected server from MMKV, opens a tunnel that routes all
 * IPv4 traffic, starts the core loop and broadcasts success or failure. While running, it
 * registers itself in V2RayServiceManager, which forwards the screen's state, stop and delay
 * requests to onRequest. The start-failure and stop paths both go through close, which unregisters
 * the service and stops it.
 */
package com.galmeto.blaze.service

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.galmeto.blaze.service.V2RayServiceManager.sendMsg2UI
import com.mapps.jetvpn.ui.serverlist.ServerListViewModel
import kotlin.concurrent.thread
import libv2ray.CoreController
import timber.log.Timber

/** Establishes the tunnel and runs the V2Ray core with the selected server. */
class V2RayVpnService : VpnService() {

    private val core = CoreController()
    private var tunnel: ParcelFileDescriptor? = null

    /**
     * A start command is ignored while the core reports that it is running.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!core.isRunning) startV2Ray()
        return START_STICKY
    }

    private fun startV2Ray() {
        try {
            // A missing selection throws here and lands in the catch below, so the screen gets
            // MSG_STATE_START_FAILURE (32).
            val server = ServerListViewModel.storedSelectedServer() ?: error("no server selected")
            tunnel = Builder()
                .setSession(server.remarks)
                .setMtu(TUNNEL_MTU)
                .addAddress(TUNNEL_ADDRESS, 30)
                .addRoute("0.0.0.0", 0)
                .establish() ?: error("VPN permission not granted")
            core.startLoop(server.address, server.port)
            // Set only once the loop has started; until then sendMsg2Service answers only the
            // state query, with not running.
            V2RayServiceManager.service = this
            sendMsg2UI(this, V2RayServiceManager.MSG_STATE_START_SUCCESS)
        } catch (e: Exception) {
            Timber.tag("V2RayVpnService").e(e, "start failed")
            close()
            sendMsg2UI(this, V2RayServiceManager.MSG_STATE_START_FAILURE)
        }
    }

    internal fun onRequest(what: Int) {
        when (what) {
            V2RayServiceManager.MSG_REGISTER_CLIENT -> sendMsg2UI(
                this,
                if (core.isRunning) V2RayServiceManager.MSG_STATE_RUNNING else V2RayServiceManager.MSG_STATE_NOT_RUNNING
            )

            V2RayServiceManager.MSG_STATE_STOP -> stopV2Ray()

            // The delay test blocks for up to MEASURE_TIMEOUT_MILLIS (3 s), so it runs on its own
            // thread. It reports either "N ms" (61) or the exception's message (74).
            V2RayServiceManager.MSG_MEASURE_DELAY -> thread {
                try {
                    val delay = core.measureDelay(MEASURE_TIMEOUT_MILLIS)
                    sendMsg2UI(this, V2RayServiceManager.MSG_MEASURE_DELAY_SUCCESS, "$delay ms")
                } catch (e: Exception) {
                    sendMsg2UI(this, V2RayServiceManager.MSG_MEASURE_DELAY_FAILURE, e.message)
                }
            }
        }
    }

    private fun stopV2Ray() {
        close()
        sendMsg2UI(this, V2RayServiceManager.MSG_STATE_STOP_SUCCESS)
    }

    private fun close() {
        core.stopLoop()
        tunnel?.close()
        tunnel = null
        // Cleared only if it still points at this instance, so a newer registered service is left
        // in place.
        if (V2RayServiceManager.service === this) V2RayServiceManager.service = null
        stopSelf()
    }

    override fun onRevoke() {
        stopV2Ray()
    }

    override fun onDestroy() {
        if (core.isRunning) stopV2Ray()
        super.onDestroy()
    }

    private companion object {
        const val TUNNEL_ADDRESS = "10.10.14.1"
        const val TUNNEL_MTU = 1500
        const val MEASURE_TIMEOUT_MILLIS = 3000
    }
}
