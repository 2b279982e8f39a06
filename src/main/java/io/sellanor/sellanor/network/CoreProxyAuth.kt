/*
 * Installs a process-wide java.net.Authenticator once. It answers only proxy authentication
 * requests for port 10808 on the loopback host. For those, it returns the core proxy credentials,
 * read from UserPreferences fresh on each request.
 */
package io.sellanor.sellanor.network

import android.content.Context
import io.sellanor.sellanor.data.UserPreferences
import java.net.Authenticator
import java.net.PasswordAuthentication
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Authenticator پیش‌فرض رو یک بار نصب می‌کنه؛ فقط برای درخواست‌های پروکسی به
 * پورت 10808 روی localhost، اعتبارنامه‌های هسته رو برمی‌گردونه.
 */
object CoreProxyAuth {
    private const val CORE_SOCKS_PORT = 10808
    private const val LOCALHOST = "127.0.0.1"
    private const val LOCALHOST_NAME = "localhost"
    private val installed = AtomicBoolean(false)

    fun install(context: Context) {
        // compareAndSet lets only the first call install; later or concurrent calls return without
        // replacing the default Authenticator.
        if (!installed.compareAndSet(false, true)) return
        val appContext = context.applicationContext
        Authenticator.setDefault(object : Authenticator() {
            override fun getPasswordAuthentication(): PasswordAuthentication? {
                if (requestorType != RequestorType.PROXY) return null
                if (requestingPort != CORE_SOCKS_PORT) return null
                // Falls back to the resolved site address when no host name is given; if both are
                // null the loopback check is skipped and credentials are still returned.
                val host = requestingHost?.lowercase(Locale.ROOT)
                    ?: requestingSite?.hostAddress?.lowercase(Locale.ROOT)
                if (host != null && host != LOCALHOST && host != LOCALHOST_NAME) {
                    return null
                }
                val creds = UserPreferences.getCoreProxyCredentials(appContext)
                return PasswordAuthentication(
                    creds.username,
                    creds.password.toCharArray()
                )
            }
        })
    }
}
