/*
 * Holds one process-wide flag, false until set, that any thread can write and read atomically.
 */
package io.sellanor.sellanor

import java.util.concurrent.atomic.AtomicBoolean

object AppForegroundState {
    private val isForeground = AtomicBoolean(false)

    fun setForeground(value: Boolean) {
        isForeground.set(value)
    }

    fun isForeground(): Boolean {
        return isForeground.get()
    }
}
