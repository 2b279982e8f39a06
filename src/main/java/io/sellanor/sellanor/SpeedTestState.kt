/*
 * Holds one immutable snapshot of a speed test's stage, progress, ping statistics, throughput
 * samples and error; with every field defaulted, a no-argument instance describes an idle test
 * with no results.
 */
package io.sellanor.sellanor

/**
 * updatedAt is read from the clock at construction, but copy() keeps the existing value unless a
 * new one is passed.
 */
data class SpeedTestState(
    val isRunning: Boolean = false,
    val stage: SpeedTestStage = SpeedTestStage.IDLE,
    val progress: Float = 0f,
    val pingMs: Int? = null,
    val pingSamples: List<Int> = emptyList(),
    val pingAvgMs: Int? = null,
    val pingMinMs: Int? = null,
    val pingMaxMs: Int? = null,
    val pingJitterMs: Int? = null,
    val pingLossPercent: Int? = null,
    val pingAttemptCount: Int = 0,
    val pingSuccessCount: Int = 0,
    val downloadMbps: Double? = null,
    val uploadMbps: Double? = null,
    val downloadSamples: List<Float> = emptyList(),
    val uploadSamples: List<Float> = emptyList(),
    val error: String? = null,
    val updatedAt: Long = System.currentTimeMillis()
)
