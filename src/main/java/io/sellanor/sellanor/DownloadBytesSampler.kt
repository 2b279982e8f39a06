/*
 * Measures a download by asking the view model for targets sized to the requested byte count,
 * trying each one in order and returning the first sample it gets back. Null means no target
 * produced a sample.
 */
package io.sellanor.sellanor

import io.sellanor.sellanor.ProfileViewModel.DownloadSample
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient

internal class DownloadBytesSampler(
    private val bytes: Long,
    private val model: ProfileViewModel,
    private val client: OkHttpClient,
    private val onProgress: (Float, Double) -> Unit
) {
    suspend operator fun invoke(scope: CoroutineScope): DownloadSample? {
        // A zero or negative size skips sampling and makes no network calls.
        if (bytes <= 0) return null
        val candidates = model.buildDownloadTargets(bytes)
        // Up to three passes over all targets, pausing between passes
        repeat(3) { attempt ->
            candidates.forEach { target ->
                val sample = model.downloadBytesFromTarget(client, bytes, target, onProgress)
                if (sample != null) return sample
            }
            // The last pass has no pause, so total failure returns null at once.
            if (attempt < 2) delay(500)
        }
        return null
    }
}
