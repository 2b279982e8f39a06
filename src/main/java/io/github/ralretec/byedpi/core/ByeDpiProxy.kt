/*
 * Wraps native proxy start and stop calls and loads the native libraries once per process before
 * they run. The constructor and each wrapper call check a volatile flag inside a synchronized
 * method, so concurrent first uses load only once.
 */
package io.github.ralretec.byedpi.core

class ByeDpiProxy {
    companion object {
        @Volatile
        private var nativeLoaded = false

        @JvmStatic
        @Synchronized
        private fun ensureNativeLoaded() {
            if (nativeLoaded) return
            // Отсутствие этой библиотеки не мешает работе прокси
            runCatching {
                System.loadLibrary("hev-socks5-tunnel")
            }
            // If this load throws, the flag stays false, the error leaves the constructor or the
            // call, and the next call tries again.
            System.loadLibrary("byedpi")
            nativeLoaded = true
        }
    }

    init {
        ensureNativeLoaded()
    }

    fun startProxy(args: Array<String>): Int {
        ensureNativeLoaded()
        return jniStartProxy(args)
    }

    fun stopProxy(): Int {
        ensureNativeLoaded()
        return jniStopProxy()
    }

    private external fun jniStartProxy(args: Array<String>): Int

    private external fun jniStopProxy(): Int

    /**
     * Unlike the other two native calls, this one is public and skips ensureNativeLoaded, so it
     * relies on the constructor having already loaded the libraries.
     */
    external fun jniForceClose(): Int
}
