/*
 * Seven speed-test stages carrying no data; ordinal follows declaration order.
 */
package io.sellanor.sellanor

enum class SpeedTestStage {
    IDLE,
    PING,
    WARMUP,
    DOWNLOAD,
    UPLOAD,
    COMPLETE,
    ERROR,
}
