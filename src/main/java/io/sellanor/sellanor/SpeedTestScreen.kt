/*
 * Shows a speed test for one server id. It collects the server list, the per-server test states
 * and the VPN running flag, resolves the server, and draws stage, metrics, ping statistics and a
 * sample graph from that server's SpeedTestState. The run button calls
 * profileViewModel.runSpeedTest; progress comes back only through the speedTests flow, which
 * recomposes the screen. speedLine draws download and upload samples against one shared maximum so
 * the two lines compare on one scale.
 */
package io.sellanor.sellanor

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import io.sellanor.sellanor.ui.theme.DeepBlack
import io.sellanor.sellanor.ui.theme.ElectricBlue
import io.sellanor.sellanor.ui.theme.SellanorGreen
import io.sellanor.sellanor.ui.theme.sellanorRed

// Route "speedtest/{id}": the results of ProfileViewModel.runSpeedTest for one server.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpeedTestScreen(navController: NavController, profileViewModel: ProfileViewModel, serverId: String) {
    val profile by profileViewModel.uiState.collectAsState()
    val servers by profileViewModel.mapServers.collectAsState()
    val speedTests by profileViewModel.speedTests.collectAsState()
    val vpnRunning by SellanorVpnService.isRunning.collectAsState()
    val strings = localizedStrings.current.speedTest
    // The map list is searched first, and selectedServer is used only when its id matches, so the
    // currently selected server still resolves if the map list lacks it.
    val server = servers.firstOrNull { it.id == serverId } ?: profile.selectedServer?.takeIf { it.id == serverId }
    // A fresh default state is shown until the view model records one for this id.
    val state = speedTests[serverId] ?: SpeedTestState()
    val dim = Color.White.copy(alpha = 0.7f)
    Column(Modifier.fillMaxSize().background(DeepBlack)) {
        TopAppBar(
            title = { Text(strings.screenTitle, fontWeight = FontWeight.Bold) },
            navigationIcon = {
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent,
                titleContentColor = Color.White,
                navigationIconContentColor = Color.White
            )
        )
        if (server == null) {
            Text(strings.serverNotFound, Modifier.padding(16.dp), color = Color.White)
        } else Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(server.cleanName(), color = Color.White, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(server.cleanCity().ifBlank { strings.cityUnknown }, color = dim)
            server.vless?.host?.takeIf { it.isNotBlank() }?.let { Text("${strings.hostLabel}: $it", color = dim) }
            // Warns when the VPN is up on a different server than the one being tested.
            if (vpnRunning && profile.selectedServer?.id != server.id) Text(strings.vpnActiveOther, color = sellanorRed)
            Text(
                when (state.stage) {
                    SpeedTestStage.IDLE -> strings.stageReady
                    SpeedTestStage.PING -> strings.stagePing
                    SpeedTestStage.WARMUP -> strings.stageWarmup
                    SpeedTestStage.DOWNLOAD -> strings.stageDownload
                    SpeedTestStage.UPLOAD -> strings.stageUpload
                    SpeedTestStage.COMPLETE -> strings.stageComplete
                    SpeedTestStage.ERROR -> strings.stageError
                },
                color = if (state.stage == SpeedTestStage.ERROR) sellanorRed else Color.White,
                fontWeight = FontWeight.SemiBold
            )
            // The bar is drawn only while a test runs.
            if (state.isRunning) LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // One decimal in the default locale, so 12.345 becomes "12.3" plus the unit; null
                // gives the no-data text.
                val mbps = { v: Double? -> v?.let { "%.1f %s".format(it, strings.unitMbps) } ?: strings.noData }
                SpeedTestMetric(strings.pingLabel, state.pingMs?.let { strings.pingMs.format(it) } ?: strings.noData, Modifier.weight(1f))
                SpeedTestMetric(strings.downloadLabel, mbps(state.downloadMbps), Modifier.weight(1f))
                SpeedTestMetric(strings.uploadLabel, mbps(state.uploadMbps), Modifier.weight(1f))
            }
            // The unit is formatted onto the maximum only, so the minimum prints as a bare number;
            // a missing jitter or loss value shows as 0.
            if (state.pingSuccessCount > 0) Text(
                "${state.pingMinMs}–${strings.pingMs.format(state.pingMaxMs)} · ±${strings.pingMs.format(state.pingJitterMs ?: 0)} · ${state.pingSuccessCount}/${state.pingAttemptCount} · ${state.pingLossPercent ?: 0}%",
                color = dim
            )
            Text(strings.graphTitle, color = Color.White, fontWeight = FontWeight.SemiBold)
            if (state.downloadSamples.isEmpty() && state.uploadSamples.isEmpty()) {
                Text(strings.noData, color = dim)
            } else {
                // The else branch guarantees at least one sample, so max() has input; the 0.1
                // floor keeps an all-zero run from dividing by zero.
                val top = (state.downloadSamples + state.uploadSamples).max().coerceAtLeast(0.1f)
                Canvas(Modifier.fillMaxWidth().height(140.dp).clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = 0.05f))) {
                    speedLine(state.downloadSamples, top, ElectricBlue)
                    speedLine(state.uploadSamples, top, SellanorGreen)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text(strings.downloadLabel, color = ElectricBlue)
                    Text(strings.uploadLabel, color = SellanorGreen)
                }
            }
            Text(
                when (state.stage) {
                    SpeedTestStage.COMPLETE -> strings.testFinished
                    // A null error is dropped, leaving only the failure text.
                    SpeedTestStage.ERROR -> listOfNotNull(strings.testFailed, state.error).joinToString(" ")
                    else -> strings.testIdle
                },
                color = dim
            )
            // Disabled while a test runs, so this screen cannot start a second run over the first.
            Button(onClick = { profileViewModel.runSpeedTest(server) }, enabled = !state.isRunning, modifier = Modifier.fillMaxWidth()) {
                Text(if (state.isRunning) strings.testingButton else strings.runTestButton)
            }
        }
    }
}

@Composable
private fun SpeedTestMetric(label: String, value: String, modifier: Modifier) {
    Column(modifier.clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = 0.06f)).padding(10.dp)) {
        Text(label, color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.labelSmall)
        Text(value, color = Color.White, fontWeight = FontWeight.Bold)
    }
}

/**
 * Scales samples to the canvas: x is spread evenly across the width and y falls as the value
 * grows.
 */
private fun DrawScope.speedLine(samples: List<Float>, top: Float, color: Color) {
    // Samples [2, 4, 8] give step = width / 2; the floor of 1 keeps zero or one sample from
    // dividing by zero.
    val step = size.width / (samples.size - 1).coerceAtLeast(1)
    // Canvas y grows downward, hence 1 - v / top; with top 8, a sample of 4 sits at half height
    // and 8 touches the top edge.
    val points = samples.mapIndexed { i, v -> Offset(i * step, size.height * (1f - v / top)) }
    // Lines join neighbouring points, so a list with fewer than two samples draws nothing.
    points.zipWithNext { a, b -> drawLine(color, a, b, strokeWidth = 2.dp.toPx()) }
}
