/*
 * Four filter choices; ordinal and entries follow declaration order.
 */
package io.sellanor.sellanor

internal enum class ServerFilter {
    Fastest,
    Stable,
    Reality,
    Saved,
}
