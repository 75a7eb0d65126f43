/*
 * Wraps the User Messaging Platform consent state as a Hilt singleton and holds the ad unit ids.
 * checkAdMobGDPRConsent refreshes consent and may show the consent form. checkIsAdsEnabled then
 * reads whether ads may be requested from the state that the update leaves behind.
 */
package ads

import android.app.Activity
import android.content.Context
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import timber.log.Timber

@Singleton
class AdmobManager @Inject constructor(@ApplicationContext context: Context) {

    /**
     * Built from the application context, so this singleton keeps no activity alive.
     */
    private val consentInformation = UserMessagingPlatform.getConsentInformation(context)

    /**
     * Declared nullable, but it always holds the rewarded unit id.
     */
    val connectTimeRewardUnitId: String? = REWARDED_UNIT_ID

    /** Updates the consent info, then shows the consent form where consent is still required. */
    fun checkAdMobGDPRConsent(activity: Activity) {
        consentInformation.requestConsentInfoUpdate(
            activity,
            ConsentRequestParameters.Builder().build(),
            {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                    formError?.let { Timber.tag("AdmobManager").w("consent form: %s", it.message) }
                }
            },
            { formError -> Timber.tag("AdmobManager").w("consent info update: %s", formError.message) }
        )
    }

    fun checkIsAdsEnabled(): Boolean = consentInformation.canRequestAds()

    companion object {
        const val INTERSTITIAL_UNIT_ID = "ca-app-pub-3940256099942544/1033173712"
        const val REWARDED_UNIT_ID = "ca-app-pub-3940256099942544/5224354917"
    }
}
