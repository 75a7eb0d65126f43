/*
 * Sets up process-wide state before any screen runs. It publishes the instance that AppUtils
 * reads, initializes MMKV before any defaultMMKV call, plants a debug Timber tree, and gives
 * WorkManager a default configuration.
 */
package com.galmeto.blaze

import android.app.Application
import androidx.work.Configuration
import com.tencent.mmkv.MMKV
import dagger.hilt.android.HiltAndroidApp
import timber.log.Timber

@HiltAndroidApp(Application::class)
class App : Hilt_App(), Configuration.Provider {

    override fun onCreate() {
        super.onCreate()
        instance = this
        MMKV.initialize(this)
        Timber.plant(Timber.DebugTree())
    }

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    companion object {
        lateinit var instance: App
            private set
    }
}
