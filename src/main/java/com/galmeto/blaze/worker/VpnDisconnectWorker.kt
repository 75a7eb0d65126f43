package com.galmeto.blaze.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.galmeto.blaze.util.AppUtils

/** Ends the session when its time is up, even with the screen gone. */
class VpnDisconnectWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        AppUtils.stopVService(applicationContext)
        return Result.success()
    }
}
