/*
 * Logs an error to Firebase Analytics as an event named errorName, with error_message and
 * event_type as its parameters.
 */
package com.galmeto.blaze.ui.splash

import android.app.Application
import androidx.core.os.bundleOf
import androidx.lifecycle.AndroidViewModel
import com.google.firebase.analytics.FirebaseAnalytics

class AppConfigViewModel(application: Application) : AndroidViewModel(application) {

    fun logFirebaseErrorEvent(errorName: String, errorMessage: String, eventType: String) {
        FirebaseAnalytics.getInstance(getApplication())
            .logEvent(errorName, bundleOf("error_message" to errorMessage, "event_type" to eventType))
    }
}
