/*
 * Uploads a body of the requested size through OkHttp on the IO dispatcher and returns an
 * UploadSample with the bytes written and the elapsed seconds. While SpeedTestUploadBody writes,
 * its callback turns each report into a progress fraction and a megabits-per-second speed and
 * passes them to onProgress. The result is null on a non-positive size, an unsuccessful response,
 * zero elapsed time, no bytes written or any exception.
 */
package io.sellanor.sellanor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

internal suspend fun ProfileViewModel.uploadBytesSample(
    bytes: Long,
    client: OkHttpClient,
    onProgress: ((Float, Double) -> Unit)?,
): ProfileViewModel.UploadSample? =
    withContext(Dispatchers.IO) {
        if (bytes <= 0L) return@withContext null
        try {
            val startedAt = System.nanoTime()
            val uploadBody =
                ProfileViewModel.SpeedTestUploadBody(bytes = bytes) { uploadedBytes, durationNanos ->
                    val seconds = durationNanos / 1_000_000_000.0
                    if (seconds > 0.0) {
                        // For example, 500,000 of 1,000,000 bytes after 0.5 s gives progress 0.5
                        // and speed 4 Mbit / 0.5 s = 8.
                        val progress = (uploadedBytes.toDouble() / bytes.toDouble()).toFloat().coerceIn(0f, 1f)
                        // Megabits per second
                        val speed = ((uploadedBytes.toDouble() * 8.0) / 1_000_000.0) / seconds
                        onProgress?.invoke(progress, speed)
                    }
                }
            val request =
                Request.Builder()
                    .url(buildSpeedTestUploadUrl(bytes))
                    .post(uploadBody)
                    .header("Cache-Control", "no-cache")
                    .header("Pragma", "no-cache")
                    .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
            }
            // Timing starts before the request is built, so the elapsed time includes connection
            // setup and the response.
            val seconds = (System.nanoTime() - startedAt) / 1_000_000_000.0
            if (seconds <= 0.0) return@withContext null
            // The sample uses the bytes actually written by the body, not the requested size.
            val transferredBytes = uploadBody.bytesWritten
            if (transferredBytes <= 0L) return@withContext null
            ProfileViewModel.UploadSample(
                bytes = transferredBytes,
                seconds = seconds,
            )
        } catch (e: Exception) {
            null
        }
    }
