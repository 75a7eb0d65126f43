// Stand-in for Firebase Analytics: Google's servers can't be had here, so logged events are
// written to the log instead of being uploaded.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import timber.log.Timber

class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        Timber.tag("FirebaseAnalytics").d("%s %s", name, params)
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
