package io.adrop.ads.metrics

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import properties.CustomProperties

/**
 * Enqueued when the process goes to the background: resends the custom properties a failed sync
 * left pending.
 */
class AdropMetricsFlushWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        CustomProperties.syncIfRequested()
        return Result.success()
    }
}
