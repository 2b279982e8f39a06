/*
 * Expands each candidate into its trimmed text, its vless lines, its per-line decodings and its
 * whole-text Base64 decoding, then returns the variant that VlessImport.parseServers turns into
 * the most servers, or null when none yields any.
 */
package io.sellanor.sellanor

import io.sellanor.sellanor.data.VlessImport

fun ProfileViewModel.findBestImportPayload(candidates: List<String>): String? {
    // The insertion-ordered set drops duplicate variants, and on a tie the earlier variant wins
    // because only a strictly larger count replaces the best.
    val expanded = linkedSetOf<String>()
    candidates.forEach { candidate ->
        val trimmed = candidate.trim()
        if (trimmed.isBlank()) return@forEach
        expanded += trimmed
        val lines = extractVlessLines(trimmed)
        if (lines.isNotEmpty()) {
            expanded += lines.joinToString("\n")
        }
        decodeEachLine(trimmed).forEach { decodedLine ->
            if (decodedLine.isBlank()) return@forEach
            expanded += decodedLine
            val decodedLines = extractVlessLines(decodedLine)
            if (decodedLines.isNotEmpty()) {
                expanded += decodedLines.joinToString("\n")
            }
        }
        val decoded = decodeBase64Text(trimmed)
        if (!decoded.isNullOrBlank()) {
            expanded += decoded
            val decodedLines = extractVlessLines(decoded)
            if (decodedLines.isNotEmpty()) {
                expanded += decodedLines.joinToString("\n")
            }
        }
    }
    if (expanded.isEmpty()) return null
    var bestPayload: String? = null
    var bestCount = -1
    expanded.forEach { candidate ->
        val count = runCatching { VlessImport.parseServers(candidate).size }.getOrDefault(0)
        if (count > bestCount) {
            bestCount = count
            bestPayload = candidate
        }
    }
    // A parse that throws counts as zero, so when every variant gives zero servers this returns
    // null even though bestPayload holds the first variant.
    return bestPayload?.takeIf { bestCount > 0 }
}
