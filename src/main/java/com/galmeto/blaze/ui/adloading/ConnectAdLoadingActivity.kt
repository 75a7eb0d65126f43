/*
 * Races a 10-second timeout, the back button and an interstitial load. Whichever reaches
 * finishWithResult first decides the result, and later calls are ignored. A loaded ad is shown
 * only if the screen is not already finishing. The timeout is then cancelled so that it cannot
 * close the screen under the ad.
 */
package com.galmeto.blaze.ui.adloading

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import ads.AdmobManager
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import enums.AdLoadResult

/**
 * Shows a loading view while an interstitial loads, then shows it, and returns RESULT_OK with how
 * it went under [resultKey].
 */
open class ConnectAdLoadingActivity : AppCompatActivity() {

    /**
     * Open so that a subclass returns its result under its own key.
     */
    open val resultKey = "connect_ad_result_key"
    private val timeoutHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ProgressBar(this))
        timeoutHandler.postDelayed({ finishWithResult(AdLoadResult.TIMEOUT) }, AD_LOAD_TIMEOUT_MILLIS)
        InterstitialAd.load(
            this,
            AdmobManager.INTERSTITIAL_UNIT_ID,
            AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    // The timeout or a back press has already finished the screen, so the late ad
                    // is dropped without being shown.
                    if (isFinishing) return
                    timeoutHandler.removeCallbacksAndMessages(null)
                    ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() = finishWithResult(AdLoadResult.SUCCESS)

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) =
                            finishWithResult(AdLoadResult.FAILURE)
                    }
                    ad.show(this@ConnectAdLoadingActivity)
                }

                override fun onAdFailedToLoad(adError: LoadAdError) = finishWithResult(AdLoadResult.FAILURE)
            })
    }

    /**
     * Back reports CANCELLED instead of leaving the screen without a result.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = finishWithResult(AdLoadResult.CANCELLED)

    /**
     * The result code is always RESULT_OK, even on failure, so a caller must read the AdLoadResult
     * extra; the isFinishing check keeps only the first result.
     */
    private fun finishWithResult(result: AdLoadResult) {
        if (isFinishing) return
        timeoutHandler.removeCallbacksAndMessages(null)
        setResult(RESULT_OK, Intent().putExtra(resultKey, result))
        finish()
    }

    private companion object {
        const val AD_LOAD_TIMEOUT_MILLIS = 10_000L
    }
}
