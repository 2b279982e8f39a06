/*
 * Periodic worker that logs the active server's ping while the VPN runs. It reads the running flag
 * and the connected server from SellanorVpnService. It skips all work in power-save mode. Every
 * path returns success, so WorkManager never retries it.
 */
package io.sellanor.sellanor.work

import android.content.Context
import android.os.PowerManager
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import io.sellanor.sellanor.DiagnosticsLogger
import io.sellanor.sellanor.LogLevel
import io.sellanor.sellanor.SellanorVpnService

class LatencySyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (powerManager.isPowerSaveMode) {
            return Result.success()
        }

        if (!SellanorVpnService.isRunning.value) {
            return Result.success()
        }

        // With no connected server there is nothing to report, so the run ends without logging.
        val activeServer = SellanorVpnService.connectedServer.value ?: return Result.success()
        // A ping of zero or below is treated as not measured and is not logged.
        val measuredPing = activeServer.ping.takeIf { it > 0 }

        if (measuredPing != null) {
            DiagnosticsLogger.log(
                LogLevel.INFO,
                "LatencySyncWorker",
                "Ping=${measuredPing}ms for ${activeServer.displayName}"
            )
            return Result.success()
        }
        return Result.success()
    }
}
