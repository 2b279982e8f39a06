package io.sellanor.sellanor.vpn

/**
 * Override Reality-edge: необязательные `serverName` (SNI)
 * и адрес подключения `dialAddress`.
 */
data class RealityEdgeOverride(
    val serverName: String? = null,
    val dialAddress: String? = null
)
