/*
 * Holds process-wide access to the subscription fetcher, the HTTP client and the xray core behind
 * three small interfaces. Each interface has a default object that forwards to the matching
 * singleton. The public properties have private setters, so overrideForTests is the only way to
 * swap an implementation. init sets up HttpClientProvider once per process.
 */
package io.sellanor.sellanor.di

import android.content.Context
import io.sellanor.sellanor.data.SubscriptionMeta
import io.sellanor.sellanor.data.VlessSubscriptionFetcher
import io.sellanor.sellanor.data.VlessSubscriptionPayload
import io.sellanor.sellanor.network.HttpClientProvider
import io.sellanor.sellanor.vpn.XrayCoreManager
import okhttp3.OkHttpClient

/**
 * Минимальный service-locator: HTTP клиент, xray и fetcher подписок,
 * с возможностью подмены для тестов.
 */
object AppContainer {

    /**
     * Contract for loading a subscription by URL and for parsing subscription metadata out of a
     * raw payload string; the parse may return null.
     */
    interface SubscriptionFetcher {
        suspend fun fetch(url: String): VlessSubscriptionPayload
        fun extractMetaFromPayload(payload: String): SubscriptionMeta?
    }

    interface HttpClientFactory {
        fun client(): OkHttpClient
    }

    /**
     * start reports failure through onError and, when given, success through onStarted rather than
     * by a return value.
     */
    interface XrayCoreGateway {
        fun start(
            context: android.content.Context,
            config: String,
            onError: (Throwable) -> Unit,
            onStarted: (() -> Unit)? = null
        )

        fun stop()
    }

    /**
     * The default implementations hold no state of their own and pass every call unchanged to the
     * existing singletons, so tests can replace any one of them on its own.
     */
    private val defaultSubscriptionFetcher = object : SubscriptionFetcher {
        override suspend fun fetch(url: String): VlessSubscriptionPayload {
            return VlessSubscriptionFetcher.fetch(url)
        }

        override fun extractMetaFromPayload(payload: String): SubscriptionMeta? {
            return VlessSubscriptionFetcher.extractMetaFromPayload(payload)
        }
    }

    private val defaultHttpClientFactory = object : HttpClientFactory {
        override fun client(): OkHttpClient = HttpClientProvider.client()
    }

    private val defaultXrayCoreGateway = object : XrayCoreGateway {
        override fun start(
            context: android.content.Context,
            config: String,
            onError: (Throwable) -> Unit,
            onStarted: (() -> Unit)?
        ) {
            XrayCoreManager.instance.start(
                context = context,
                config = config,
                onError = onError,
                onStarted = onStarted
            )
        }

        override fun stop() {
            XrayCoreManager.instance.stop()
        }
    }

    /**
     * Volatile so a flag set on one thread is seen by others; once set, repeated init calls return
     * immediately.
     */
    @Volatile
    private var initialized = false

    var subscriptionFetcher: SubscriptionFetcher = defaultSubscriptionFetcher
        private set

    var httpClientFactory: HttpClientFactory = defaultHttpClientFactory
        private set

    var xrayCore: XrayCoreGateway = defaultXrayCoreGateway
        private set

    /**
     * Only the first call does work, and it hands HttpClientProvider the application context
     * rather than the caller's context, whose lifetime may be shorter.
     */
    fun init(context: android.content.Context) {
        if (initialized) return
        HttpClientProvider.init(context.applicationContext)
        initialized = true
    }

    /**
     * Для unit-тестов можно подменить доступ к внешним зависимостям;
     * переданный null оставляет текущую реализацию.
     */
    fun overrideForTests(
        subscriptionFetcher: SubscriptionFetcher? = null,
        httpClientFactory: HttpClientFactory? = null,
        xrayCore: XrayCoreGateway? = null
    ) {
        // Each non-null argument replaces its property; a null argument leaves the current value
        // in place, including an earlier override.
        subscriptionFetcher?.let { this.subscriptionFetcher = it }
        httpClientFactory?.let { this.httpClientFactory = it }
        xrayCore?.let { this.xrayCore = it }
    }
}
