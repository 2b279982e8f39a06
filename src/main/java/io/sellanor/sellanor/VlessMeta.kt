package io.sellanor.sellanor

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/** Connection settings of one imported server link (VLESS, Hysteria2); `host` is the dial address. */
@Parcelize
@Serializable
data class VlessMeta(
    val userId: String,
    val host: String,
    val port: Int,
    val flow: String? = null,
    val encryption: String? = null,
    val security: String? = null,
    val publicKey: String? = null,
    val shortId: String? = null,
    val sni: String? = null,
    val fingerprint: String? = null,
    val network: String? = null,
    val path: String? = null,
    val hostHeader: String? = null,
    val serviceName: String? = null,
    val spiderX: String? = null,
    val alpn: String? = null,
    val headerType: String? = null,
    val fragment: String? = null,
    val allowInsecure: Boolean = false,
    val password: String? = null,
    val obfs: String? = null,
    val obfsPassword: String? = null,
    val protocol: String? = null
) : Parcelable
