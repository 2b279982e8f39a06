/*
 * Two app routing modes, BYPASS and FORCED, with no other values.
 */
package io.sellanor.sellanor

internal enum class RoutingAppMode { BYPASS, FORCED }
