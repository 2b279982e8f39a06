/*
 * Forwards each call unchanged to the same-named method of the SingBoxPlatform object in the
 * io.sellanor.sellanor package and returns its result as-is. This object keeps no state of its
 * own. Because of @JvmStatic, each method also compiles to a real static method, so Java or JNI
 * code can call it without the INSTANCE field.
 */
package com.example.wortex_alpha_001.vpn.core

import android.content.Context
import android.net.VpnService

/**
 * Статические точки входа для платформенных коллбэков,
 * делегирующие реализации `io.sellanor.sellanor.vpn.core.SingBoxPlatform`.
 */
object SingBoxPlatform {
    @JvmStatic
    fun init(context: Context) {
        io.sellanor.sellanor.vpn.core.SingBoxPlatform.init(context)
    }

    @JvmStatic
    fun attachService(service: VpnService) {
        io.sellanor.sellanor.vpn.core.SingBoxPlatform.attachService(service)
    }

    @JvmStatic
    fun detachService(service: VpnService? = null) {
        io.sellanor.sellanor.vpn.core.SingBoxPlatform.detachService(service)
    }

    @JvmStatic
    fun protectFd(fd: Int): Boolean = io.sellanor.sellanor.vpn.core.SingBoxPlatform.protectFd(fd)

    @JvmStatic
    fun getPackageNameByUid(uid: Int): String? = io.sellanor.sellanor.vpn.core.SingBoxPlatform.getPackageNameByUid(uid)

    @JvmStatic
    fun getUidByPackageName(packageName: String): Int = io.sellanor.sellanor.vpn.core.SingBoxPlatform.getUidByPackageName(packageName)

    @JvmStatic
    fun writeLog(message: String) {
        io.sellanor.sellanor.vpn.core.SingBoxPlatform.writeLog(message)
    }
}
