// Stand-in for the Google Mobile Ads SDK (ad services are not served here): the request, error and
// callback types the app uses. Loads answer with an ad on the main looper; only a test's own call
// to failNextLoad makes the next load fail.
package com.google.android.gms.ads

import android.os.Handler
import android.os.Looper

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val code: Int, val message: String, val domain: String)

class LoadAdError(code: Int, message: String) : AdError(code, message, "com.google.android.gms.ads")

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdDismissedFullScreenContent() {}
}

object AdStandIn {
    private var failNextLoad = false

    /** Makes the next ad load report "no fill"; for tests. */
    fun failNextLoad() {
        failNextLoad = true
    }

    /** Answers on the main looper with the ad, or with the error that failNextLoad asked for. */
    fun <T> load(ad: T, onLoaded: (T) -> Unit, onFailed: (LoadAdError) -> Unit) {
        val fail = failNextLoad
        failNextLoad = false
        Handler(Looper.getMainLooper()).post {
            if (fail) onFailed(LoadAdError(3, "No fill.")) else onLoaded(ad)
        }
    }
}
