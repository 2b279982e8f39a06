/*
 * Holds one of two modes, BYPASS or VPN, and carries no data or behavior of its own.
 */
package io.sellanor.sellanor

enum class AppBypassMode {
    BYPASS,
    VPN
}
