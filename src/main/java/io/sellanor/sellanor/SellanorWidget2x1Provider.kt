package io.sellanor.sellanor

/** Средний widget 2x1. */
class SellanorWidget2x1Provider : SellanorStatusWidgetProvider()
