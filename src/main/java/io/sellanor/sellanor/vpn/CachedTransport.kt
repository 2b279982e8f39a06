/*
 * Pairs a transport string with a numeric timestamp; both are read-only.
 */
package io.sellanor.sellanor.vpn

data class CachedTransport(val transport: String, val timestamp: Long)
