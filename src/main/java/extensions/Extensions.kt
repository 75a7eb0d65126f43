/*
 * Small Context and ImageView helpers for checking connectivity, loading SVG images with Coil and
 * showing toasts.
 */
package extensions

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.ImageView
import android.widget.Toast
import androidx.annotation.StringRes
import coil.decode.SvgDecoder
import coil.load
import enums.ToastType

/**
 * Returns false when there is no connectivity service, no active network or no internet
 * capability; the capability alone does not mean the network is validated.
 */
fun Context.isInternetAvailable(): Boolean {
    val connectivityManager = getSystemService(ConnectivityManager::class.java) ?: return false
    val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
    return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
}

fun ImageView.loadSvg(url: String) {
    load(url) {
        decoderFactory(SvgDecoder.Factory())
    }
}

fun Context.toast(text: CharSequence, type: ToastType = ToastType.NORMAL) {
    val duration = if (type == ToastType.ERROR) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
    Toast.makeText(this, text, duration).show()
}

/**
 * Resolves the string resource and shows it the same way as the text overload.
 */
fun Context.toast(@StringRes textId: Int, type: ToastType = ToastType.NORMAL) = toast(getText(textId), type)
