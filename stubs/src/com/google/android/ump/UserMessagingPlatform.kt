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

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(formError: FormError)
    }

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener
    ) {
        Handler(Looper.getMainLooper()).post { onSuccess.onConsentInfoUpdateSuccess() }
    }

    fun canRequestAds(): Boolean = prefs.getBoolean(OBTAINED, false)

    /** Forgets the consent, as the real SDK does; ads can't be requested until it is given again. */
    fun reset() {
        prefs.edit().putBoolean(OBTAINED, false).commit()
    }

    internal fun obtain() {
        prefs.edit().putBoolean(OBTAINED, true).commit()
    }

    private companion object {
        const val OBTAINED = "consent_obtained"
    }
}

object UserMessagingPlatform {

    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(formError: FormError?)
    }

    @JvmStatic
    fun getConsentInformation(context: Context) = ConsentInformation(context)

    @JvmStatic
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: OnConsentFormDismissedListener) {
        val info = getConsentInformation(activity)
        if (!info.canRequestAds()) info.obtain()
        listener.onConsentFormDismissed(null)
    }
}
