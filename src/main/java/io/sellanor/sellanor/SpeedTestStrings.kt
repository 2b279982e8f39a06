package io.sellanor.sellanor

/**
 * Localized strings for the speed test screen.
 */
data class SpeedTestStrings(
    val screenTitle: String,
    val connectToTest: String,
    val noConfig: String,
    val coreFailed: String,
    val downloadFailed: String,
    val uploadFailed: String,
    val stagePing: String,
    val stageWarmup: String,
    val stageDownload: String,
    val stageUpload: String,
    val stageComplete: String,
    val stageError: String,
    val stageReady: String,
    val serverNotFound: String,
    val hostLabel: String,
    val vpnActiveOther: String,
    val downloadLabel: String,
    val uploadLabel: String,
    val unitMbps: String,
    val testFinished: String,
    val testFailed: String,
    val testIdle: String,
    val pingLabel: String,
    val graphTitle: String,
    val runTestButton: String,
    val testingButton: String,
    val minDuration: String,
    val noData: String,
    val cityUnknown: String,
    val pingMs: String,
)
