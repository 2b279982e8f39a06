/*
 * Maps each CoreType to one lazily created adapter shared by the whole process, so every getCore
 * call for a type returns the same instance.
 */
package io.sellanor.sellanor.vpn.core

import io.sellanor.sellanor.CoreType

object CoreManager {
    private val xrayAdapter by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { XrayCoreAdapter() }
    private val singBoxAdapter by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { SingBoxCoreAdapter() }

    fun getCore(type: CoreType): IVpnCore {
        return when (type) {
            CoreType.XRAY -> xrayAdapter
            CoreType.SINGBOX -> singBoxAdapter
        }
    }
}
