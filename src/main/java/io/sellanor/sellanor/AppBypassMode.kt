package io.sellanor.sellanor

/**
 * Private, so only code in this file can use it.
 */
private enum class AppBypassMode {
    BYPASS,
    VPN
}
