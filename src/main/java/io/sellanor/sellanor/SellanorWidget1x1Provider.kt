package io.sellanor.sellanor

/** Маленький виджет 1x1. */
class SellanorWidget1x1Provider : SellanorStatusWidgetProvider()
