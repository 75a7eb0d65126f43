/*
 * Holds the connect screen's state. Its receiver turns the VPN service's status broadcasts into
 * isRunning, connectionStatus and delay results. It also measures upload and download speed from
 * device traffic totals and keeps the connection start time in MMKV. startListenBroadcast
 * registers the receiver and then asks the service for its state; onCleared unregisters the
 * receiver.
 */
package com.galmeto.blaze.viewmodel

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.TrafficStats
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.galmeto.blaze.data.DataStore
import com.galmeto.blaze.service.V2RayServiceManager
import com.tencent.mmkv.MMKV
import java.util.concurrent.TimeUnit

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Constructed with the ViewModel, so it holds the remote config as MMKV had it at that moment.
     */
    val dataStore = DataStore()
    val isRunning = MutableLiveData<Boolean>()
    /**
     * Holds every code received, including codes the receiver does not map, and 0 when a broadcast
     * carries no code.
     */
    val connectionStatus = MutableLiveData<Int>()
    /**
     * Either "N ms" from a successful delay test or the failure's message, which may be null.
     */
    val updateTestResultAction = MutableLiveData<String?>()

    /** Upload and download bytes per second, ticking once a second while observed. */
    val speedRate: LiveData<Pair<Long, Long>> = object : LiveData<Pair<Long, Long>>() {
        private val handler = Handler(Looper.getMainLooper())
        private var lastTxBytes = 0L
        private var lastRxBytes = 0L
        private val tick = object : Runnable {
            override fun run() {
                val txBytes = TrafficStats.getTotalTxBytes()
                val rxBytes = TrafficStats.getTotalRxBytes()
                // Counts the bytes since the previous tick: totals going from 1000 to 3048 give
                // 2048 up.
                value = (txBytes - lastTxBytes) to (rxBytes - lastRxBytes)
                lastTxBytes = txBytes
                lastRxBytes = rxBytes
                handler.postDelayed(this, 1000)
            }
        }

        // Takes a new baseline on each activation, so bytes that passed while nothing observed are
        // not reported as one second's traffic.
        override fun onActive() {
            lastTxBytes = TrafficStats.getTotalTxBytes()
            lastRxBytes = TrafficStats.getTotalRxBytes()
            handler.postDelayed(tick, 1000)
        }

        override fun onInactive() {
            handler.removeCallbacks(tick)
        }
    }

    /** Session lengths in milliseconds. */
    val defaultConnectSessionMillis = TimeUnit.MINUTES.toMillis(30)
    /**
     * A mutable session length that starts at the 30-minute default.
     */
    var connectSessionTime = defaultConnectSessionMillis

    /** When the client connected, kept in MMKV so a recreated screen counts on; 0 when reset. */
    val startConnectionTime: Long
        get() = MMKV.defaultMMKV().decodeLong(START_CONNECTION_TIME_KEY)

    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // onReceive runs on the main thread, so setting the LiveData values directly is
            // allowed.
            val code = intent.getIntExtra(V2RayServiceManager.EXTRA_CODE, 0)
            when (code) {
                V2RayServiceManager.MSG_STATE_RUNNING, V2RayServiceManager.MSG_STATE_START_SUCCESS -> isRunning.value = true
                V2RayServiceManager.MSG_STATE_NOT_RUNNING, V2RayServiceManager.MSG_STATE_START_FAILURE,
                V2RayServiceManager.MSG_STATE_STOP_SUCCESS -> isRunning.value = false
                V2RayServiceManager.MSG_MEASURE_DELAY_SUCCESS, V2RayServiceManager.MSG_MEASURE_DELAY_FAILURE ->
                    updateTestResultAction.value = intent.getStringExtra(V2RayServiceManager.EXTRA_CONTENT)
            }
            connectionStatus.value = code
        }
    }

    fun saveClientConnectedTime(timeMillis: Long) {
        MMKV.defaultMMKV().encode(START_CONNECTION_TIME_KEY, timeMillis)
    }

    /**
     * Writes 0 rather than removing the key; decodeLong also gives 0 for a missing key, so both
     * cases read the same.
     */
    fun resetStartConnectionTime() = saveClientConnectedTime(0L)

    fun startListenBroadcast() {
        val app = getApplication<Application>()
        val filter = IntentFilter(V2RayServiceManager.ACTION_UI)
        // The not-exported flag exists from API 33 on; the sender already limits its broadcasts to
        // this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            app.registerReceiver(statusReceiver, filter)
        }
        // Sent after registering, so the RUNNING or NOT_RUNNING reply is received and gives
        // isRunning its first value.
        V2RayServiceManager.sendMsg2Service(app, V2RayServiceManager.MSG_REGISTER_CLIENT)
    }

    fun testCurrentServerRealPing() =
        V2RayServiceManager.sendMsg2Service(getApplication(), V2RayServiceManager.MSG_MEASURE_DELAY)

    /**
     * Expects startListenBroadcast to have run, since unregisterReceiver throws for a receiver
     * that is not registered.
     */
    override fun onCleared() {
        getApplication<Application>().unregisterReceiver(statusReceiver)
    }

    private companion object {
        const val START_CONNECTION_TIME_KEY = "START_CONNECTION_TIME"
    }
}
