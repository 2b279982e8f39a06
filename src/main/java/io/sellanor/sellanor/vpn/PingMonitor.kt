/*
 * Measures latency to a host in milliseconds, either by opening and closing a TCP socket or by
 * sending an HTTP HEAD request, and returns null if the probe throws. Both probes run on the IO
 * dispatcher and time from just before the attempt until it completes, never reporting less than 1
 * ms. HTTP probes use OkHttp clients derived from the shared base client, built once per clamped
 * timeout and then reused. start repeats the TCP probe on a fixed delay until its Job is
 * cancelled.
 */
package io.sellanor.sellanor.vpn

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import io.sellanor.sellanor.network.HttpClientProvider
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Меряет задержку до целевого хоста: TCP connect через отдельный сокет
 * или HTTP HEAD-запрос. При ошибке возвращает `null`.
 */
object PingMonitor {
    private val client by lazy {
        HttpClientProvider.client()
    }
    /**
     * Keyed by the clamped timeout, so every distinct timeout value builds at most one derived
     * client.
     */
    private val timeoutClientCache = ConcurrentHashMap<Int, OkHttpClient>()

    suspend fun tcpPing(host: String, port: Int, timeoutMs: Int = 900): Int? = withContext(Dispatchers.IO) {
        val start = System.currentTimeMillis()
        runCatching {
            Socket().use { s ->
                s.tcpNoDelay = true
                s.soTimeout = timeoutMs
                // Only the connect is timed; use closes the socket right after, and no data is
                // read or written.
                s.connect(InetSocketAddress(host, port), timeoutMs)
            }
        }.map {
            // A connect finishing within the same millisecond would give 0; it is reported as 1.
            val rtt = (System.currentTimeMillis() - start).coerceAtLeast(1)
            rtt.toInt()
        }.getOrNull()
    }

    suspend fun httpPing(url: String, timeoutMs: Int = 1400): Int? = withContext(Dispatchers.IO) {
        val start = System.currentTimeMillis()
        runCatching {
            val request =
                Request.Builder()
                    .url(url)
                    .method("HEAD", null)
                    .header("Cache-Control", "no-cache")
                    .header("Pragma", "no-cache")
                    .header("Connection", "keep-alive")
                    .build()
            // Runs the call synchronously, so the time includes waiting for the response headers;
            // closing the body frees the connection.
            FirebasePerfOkHttpClient.execute(timeoutClient(timeoutMs).newCall(request)).use { response ->
                response.body?.close()
            }
            (System.currentTimeMillis() - start).coerceAtLeast(1).toInt()
        }.getOrNull()
    }

    /**
     * Запускает фоновый цикл измерений, пока scope активен.
     * Вызывающий вручную отменяет `Job`, чтобы прекратить опрос.
     */
    fun start(
        scope: CoroutineScope,
        host: String,
        port: Int,
        intervalMs: Long = 5000,
        timeoutMs: Int = 1200,
        onResult: (Int?) -> Unit
    ): Job =
        scope.launch {
            while (isActive) {
                val rtt = tcpPing(host, port, timeoutMs)
                // Failures reach the callback as null. The delay starts after the probe, so each
                // cycle lasts the probe time plus intervalMs.
                onResult(rtt)
                delay(intervalMs)
            }
        }

    private fun timeoutClient(timeoutMs: Int): OkHttpClient {
        // For example, 50 becomes 200, 1400 stays 1400 and 30000 becomes 10000.
        val normalizedTimeout = timeoutMs.coerceIn(200, 10_000)
        return timeoutClientCache.getOrPut(normalizedTimeout) {
            client.newBuilder()
                .callTimeout(normalizedTimeout.toLong(), TimeUnit.MILLISECONDS)
                .connectTimeout(normalizedTimeout.toLong(), TimeUnit.MILLISECONDS)
                .readTimeout(normalizedTimeout.toLong(), TimeUnit.MILLISECONDS)
                .writeTimeout(normalizedTimeout.toLong(), TimeUnit.MILLISECONDS)
                .build()
        }
    }
}
