package io.sellanor.sellanor

import kotlinx.serialization.Serializable

@Serializable
enum class LockdownLevel {
    NORMAL,
    SOFT,
    AGGRESSIVE,
    EXTREME
}
