package io.sellanor.sellanor.network

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * pool بافرهای 8KB؛ حداکثر 32 بافر نگه داشته می‌شه و بافر با اندازه‌ی دیگه
 * برگردونده نمی‌شه.
 */
object ByteArrayPool {
    private const val BUFFER_SIZE = 8192
    private const val MAX_POOL = 32
    private val pool = ConcurrentLinkedQueue<ByteArray>()

    fun borrow(): ByteArray = pool.poll() ?: ByteArray(BUFFER_SIZE)

    fun recycle(buffer: ByteArray) {
        if (buffer.size != BUFFER_SIZE) {
            return
        }
        // The size check and offer are separate steps, so concurrent recycles can leave slightly
        // more than 32 buffers.
        if (pool.size < MAX_POOL) {
            pool.offer(buffer)
        }
    }
}
