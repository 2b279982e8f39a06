package io.sellanor.sellanor

/** Large widget 4x2. */
class SellanorWidget4x2Provider : SellanorStatusWidgetProvider()
