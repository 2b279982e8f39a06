package io.sellanor.sellanor

internal enum class MainTutorialListState {
    LIVE,
    EMPTY,
    DEMO
}
