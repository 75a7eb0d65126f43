/*
 * Reads the in-app message and the update info from JSON strings in the default MMKV and exposes
 * each one as LiveData.
 */
package com.galmeto.blaze.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.tencent.mmkv.MMKV

data class InAppMessage(
    val title: String?,
    val message: String?,
    val actionTitle: String?,
    val actionUrl: String?,
    val isForceMessage: Boolean
)

data class AppUpdateInfo(
    val latestVersionCode: Int,
    val downloadUrl: String?,
    val isPlayStoreDownload: Boolean,
    val updateGuideMessage: String?,
    val isForceUpdate: Boolean
)

/** What the app's remote config left in the default MMKV, as JSON strings. */
class DataStore {
    /**
     * Both values are read once, when the DataStore is constructed, and nothing here updates them
     * later; a key that is absent gives null.
     */
    val inAppMessage: LiveData<InAppMessage?> = MutableLiveData(read(IN_APP_MESSAGE_KEY, InAppMessage::class.java))
    val appUpdateInfo: LiveData<AppUpdateInfo?> = MutableLiveData(read(APP_UPDATE_INFO_KEY, AppUpdateInfo::class.java))

    /**
     * Gson gives any field missing from the JSON its JVM default, so the tests' two-field update
     * JSON yields isForceUpdate false.
     */
    private fun <T> read(key: String, type: Class<T>): T? =
        MMKV.defaultMMKV().decodeString(key)?.let { Gson().fromJson(it, type) }

    companion object {
        const val IN_APP_MESSAGE_KEY = "IN_APP_MESSAGE"
        const val APP_UPDATE_INFO_KEY = "APP_UPDATE_INFO"
    }
}
