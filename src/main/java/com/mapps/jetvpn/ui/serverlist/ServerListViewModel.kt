/*
 * Loads the bundled server list once and keeps the user's selection as JSON in the default MMKV.
 * The companion reader lets the VPN service read the same selection without a ViewModel.
 */
package com.mapps.jetvpn.ui.serverlist

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.galmeto.blaze.model.VpnServer
import com.google.gson.Gson
import com.tencent.mmkv.MMKV

class ServerListViewModel(application: Application) : AndroidViewModel(application) {

    /** The app's own servers, shipped in assets/servers.json. */
    val localServerList: LiveData<List<VpnServer>> = MutableLiveData(
        application.assets.open(SERVER_LIST_FILE).reader().use {
            // Reads and parses the asset on the constructing thread; a missing or malformed file
            // makes the constructor throw.
            Gson().fromJson(it, Array<VpnServer>::class.java).toList()
        }
    )

    /**
     * Not cached: each read decodes MMKV again, so it reflects writes made elsewhere.
     */
    var selectedServer: VpnServer?
        get() = storedSelectedServer()
        set(value) {
            MMKV.defaultMMKV().encode(SELECTED_SERVER_KEY, value?.let { Gson().toJson(it) })
        }

    fun clearSelectedServer() {
        MMKV.defaultMMKV().removeValueForKey(SELECTED_SERVER_KEY)
    }

    companion object {
        const val SERVER_LIST_FILE = "servers.json"
        const val SELECTED_SERVER_KEY = "SELECTED_SERVER"

        /** The selection as stored in the default MMKV, which the VPN service reads too. */
        fun storedSelectedServer(): VpnServer? = MMKV.defaultMMKV().decodeString(SELECTED_SERVER_KEY)
            ?.let { Gson().fromJson(it, VpnServer::class.java) }
    }
}
