/*
 * Tunnel logging levels, declared without labels or serialization annotations.
 */
package io.sellanor.sellanor

enum class TunnelLogMode {
    ERRORS_ONLY,
    WARN_AND_ERROR,
    ALL
}
