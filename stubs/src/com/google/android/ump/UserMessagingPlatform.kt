// Stand-in for Google's User Messaging Platform (the consent SDK of the ads service, not served
// here): the consent info update answers on the main looper, and the consent form, shown while
// consent is still required, comes back consented. The state is kept in SharedPreferences.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}

class ConsentInformation internal constructor(context: Context) {
    private val prefs = context.getSharedPreferences("ump_consent", Context.MODE_PRIVATE)

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: () -> Unit,
        onFailure: (FormError) -> Unit
    ) {
        Handler(Looper.getMainLooper()).post(onSuccess)
    }

    fun canRequestAds(): Boolean = prefs.getBoolean(OBTAINED, false)

    /** Forgets the consent, as the real SDK does; ads can't be requested until it is given again. */
    fun reset() = setObtained(false)

    internal fun setObtained(obtained: Boolean) {
        prefs.edit().putBoolean(OBTAINED, obtained).commit()
    }

    private companion object {
        const val OBTAINED = "consent_obtained"
    }
}

object UserMessagingPlatform {

    @JvmStatic
    fun getConsentInformation(context: Context) = ConsentInformation(context)

    @JvmStatic
    fun loadAndShowConsentFormIfRequired(activity: Activity, onDismissed: (FormError?) -> Unit) {
        getConsentInformation(activity).setObtained(true)
        onDismissed(null)
    }
}
