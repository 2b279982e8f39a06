package io.sellanor.sellanor

/**
 * Private, so this enum can be used only within this file.
 */
private enum class RoutingAppMode { BYPASS, FORCED }
