package com.galmeto.blaze.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.galmeto.blaze.App
import com.galmeto.blaze.service.V2RayServiceManager

object AppUtils {
    private const val PLAY_STORE_PACKAGE = "com.android.vending"
    private const val CHROME_PACKAGE = "com.android.chrome"

    /** The installed version code. */
    val currentVersionCode: Int
        get() = App.instance.packageManager.getPackageInfo(App.instance.packageName, 0).versionCode

    fun stopVService(context: Context) =
        V2RayServiceManager.sendMsg2Service(context, V2RayServiceManager.MSG_STATE_STOP)

    /** Where the core's data files (geosite.dat, geoip.dat) live. */
    fun userAssetPath(context: Context): String = context.getDir("assets", Context.MODE_PRIVATE).absolutePath

    /** A store link opens in the Play Store app when asked, else the link opens in the browser. */
    fun openUrlWithPlayStoreOrChrome(context: Context, url: String?, isPlayStore: Boolean) =
        openUrl(context, url, if (isPlayStore) PLAY_STORE_PACKAGE else CHROME_PACKAGE)

    fun openUrlInChrome(context: Context, url: String?) = openUrl(context, url, CHROME_PACKAGE)

    /** Opens the url in the given app, or in any app that can view it when that one is missing. */
    private fun openUrl(context: Context, url: String?, packageName: String) {
        if (url.isNullOrEmpty()) return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(Intent(intent).setPackage(packageName))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(intent)
        }
    }
}
