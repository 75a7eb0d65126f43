package com.galmeto.blaze.service

import android.content.Context
import android.content.Intent

/**
 * The app's side of the VPN service: starts it, hands it the screen's requests and carries its
 * status codes back to the screen as broadcasts.
 */
object V2RayServiceManager {
    const val ACTION_UI = "com.galmeto.blaze.action.UI"
    const val EXTRA_CODE = "code"
    const val EXTRA_CONTENT = "content"

    // Requests to the service
    const val MSG_REGISTER_CLIENT = 1
    const val MSG_STATE_STOP = 4
    const val MSG_MEASURE_DELAY = 6

    // Codes the service reports
    const val MSG_STATE_RUNNING = 11
    const val MSG_STATE_NOT_RUNNING = 12
    const val MSG_STATE_START_SUCCESS = 31
    const val MSG_STATE_START_FAILURE = 32
    const val MSG_STATE_STOP_SUCCESS = 41
    const val MSG_MEASURE_DELAY_SUCCESS = 61
    const val MSG_MEASURE_DELAY_FAILURE = 74

    /** The running service, set while its tunnel is up. */
    @Volatile
    internal var service: V2RayVpnService? = null

    fun startV2Ray(context: Context) {
        context.startService(Intent(context, V2RayVpnService::class.java))
    }

    /** With no service running, only the state query is answered (not running). */
    fun sendMsg2Service(context: Context, what: Int) {
        val service = this.service
        if (service != null) {
            service.onRequest(what)
        } else if (what == MSG_REGISTER_CLIENT) {
            sendMsg2UI(context, MSG_STATE_NOT_RUNNING)
        }
    }

    fun sendMsg2UI(context: Context, code: Int, content: String? = null) {
        context.sendBroadcast(
            Intent(ACTION_UI).setPackage(context.packageName)
                .putExtra(EXTRA_CODE, code)
                .putExtra(EXTRA_CONTENT, content)
        )
    }
}
