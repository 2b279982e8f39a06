package io.sellanor.sellanor

internal enum class MainTutorialMode {
    HIDDEN,
    ENTRY,
    RUNNING
}
