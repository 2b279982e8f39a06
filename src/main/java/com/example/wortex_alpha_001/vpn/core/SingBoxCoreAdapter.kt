/*
 * Declares native calls that start the core with a config, three directory paths and a TUN
 * descriptor, returning an int status, and that stop it.
 */
package com.example.wortex_alpha_001.vpn.core

/**
 * Тонкая JNI-обертка над нативным ядром.
 */
class SingBoxCoreAdapter {
    external fun nativeStart(
        config: String,
        baseDir: String,
        workingDir: String,
        tempDir: String,
        tunFd: Int
    ): Int

    external fun nativeStop()
}
