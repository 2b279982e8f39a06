/*
 * Collects one or more subscription URLs, keeps only https links on an allowlisted host with a
 * non-empty path, and passes them to suspend callbacks supplied by the caller. The typed text is
 * split into lines and each line is normalized; a single line that fails to normalize rejects the
 * whole input. Several links go through launchBatchImport one after another. A single link that is
 * new next to the existing subscriptions first runs onCheckSubscriptions, which can switch the
 * dialog into a replace-or-append mode before launchImport runs. Remembered Compose state links
 * the buttons, the text field and the spinner, and isLoading blocks new submissions while one is
 * running.
 */
package io.sellanor.sellanor.ui

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import io.sellanor.sellanor.ProfileViewModel
import io.sellanor.sellanor.localizedStrings
import io.sellanor.sellanor.ui.theme.sellanorRed
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * A variant label must start and end with a lowercase letter or digit and may hold hyphens only
 * inside, so "eu-1" matches while "-eu" and "eu-" do not; hosts are lowercased before this check.
 */
private val HORIZONO_SUBDOMAIN_VARIANT_REGEX = Regex("^[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$")
/**
 * Roots are tried in list order by firstOrNull, and the first root that fits decides the variant.
 */
private val HORIZONO_ROOT_SUFFIXES =
    listOf(
        "vpn-alpha.example",
        "vpn-beta.example",
        "vpn-gamma.example",
        "vpn-delta.example",
    )

// Accepts hosts of the form "sub.<optional variant label and dot><known root>".
private fun isSupportedHorizonoSubscriptionHost(host: String): Boolean {
    // Locale.ROOT keeps the lowercasing independent of the device locale.
    val normalizedHost = host.trim().lowercase(Locale.ROOT)
    if (!normalizedHost.startsWith("sub.")) {
        return false
    }

    val suffix = normalizedHost.removePrefix("sub.")
    // Roots match whole or on a dot boundary, so the variant is the single label that sits between
    // "sub." and ".<root>". For example, "sub.eu1.vpn-alpha.example" gives variant "eu1" and is
    // accepted, while "sub.a.b.vpn-alpha.example" gives "a.b" and fails the regex.
    val matchedRoot = HORIZONO_ROOT_SUFFIXES.firstOrNull { root ->
        suffix == root || suffix.endsWith(".$root")
    } ?: return false
    // Removing the root and then the dot leaves only the variant, so "eu1.vpn-alpha.example" gives
    // "eu1"; for "sub.vpn-alpha.example" the suffix equals the root, the variant is empty and the
    // host is accepted.
    val variant = suffix.removeSuffix(matchedRoot).removeSuffix(".")
    return variant.isEmpty() || HORIZONO_SUBDOMAIN_VARIANT_REGEX.matches(variant)
}

/**
 * Returns the trimmed input without one trailing slash when it passes every check, otherwise null;
 * only the scheme and host are lowercased for checking, and the returned string keeps its own
 * case.
 */
private fun normalizeHorizonoSubscriptionUrl(raw: String): String? {
    // Only one trailing slash is removed, so ".../abc/" becomes ".../abc" while ".../abc//" keeps
    // one slash.
    val value = raw.trim().removeSuffix("/")
    if (value.isBlank()) {
        return null
    }

    // An exception while parsing gives null, the same result as a rejected URL.
    val parsed = runCatching { Uri.parse(value) }.getOrNull() ?: return null
    val scheme = parsed.scheme?.lowercase(Locale.ROOT)
    val host = parsed.host?.lowercase(Locale.ROOT)
    // Any scheme other than https is rejected, and so is a string that parses with no host.
    if (scheme != "https" || host.isNullOrBlank() || !isSupportedHorizonoSubscriptionHost(host)) {
        return null
    }
    // A URL with only a host, or a path made only of slashes, has nothing left after trim('/') and
    // is rejected.
    if (parsed.path.orEmpty().trim('/').isBlank()) {
        return null
    }
    return value
}

/**
 * True only when nextLink normalizes and no entry of existing equals it ignoring case; a link that
 * fails to normalize is never counted as new. The entries in existing are compared as they are, so
 * callers pass an already normalized list.
 */
private fun isNewLink(existing: List<String>, nextLink: String): Boolean {
    val normalizedNext = normalizeHorizonoSubscriptionUrl(nextLink) ?: return false
    if (existing.isEmpty()) {
        return true
    }
    return existing.none { current -> current.equals(normalizedNext, ignoreCase = true) }
}

/**
 * Shows the import dialog. existingSubscriptionUrls decides whether the dialog can be closed and
 * whether a new single link triggers the replace check. onSubmit receives the link, a replace flag
 * and an append flag, and returns an ImportResult. A successful import clears the input and calls
 * onDismiss.
 */
@Composable
fun VlessImportDialog(
    existingSubscriptionUrls: List<String>,
    onCheckSubscriptions: suspend (List<String>) -> Boolean,
    onSubmit: suspend (String, Boolean, Boolean) -> ProfileViewModel.ImportResult,
    onDismiss: () -> Unit,
) {
    val input = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val showReplaceOptions = remember { mutableStateOf(false) }
    // Holds the link that was captured when the replace options appeared, so that Replace and
    // Append both submit that exact value.
    val pendingOnlineValue = remember { mutableStateOf("") }
    // Set before each coroutine this dialog launches and cleared when it ends; while it is true
    // the import paths return early, the buttons are disabled and dismiss requests are ignored.
    val isLoading = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val strings = localizedStrings.current
    val t = strings.main
    val title = t.subscriptionDialogTitle
    val description = t.subscriptionDialogDescription
    val inputLabel = t.subscriptionDialogInputLabel
    val inputPlaceholder = t.subscriptionDialogInputPlaceholder
    val replaceWarningTitle = t.subscriptionDialogReplaceWarningTitle
    val replaceWarningDesc = t.subscriptionDialogReplaceWarningDesc
    val replaceLabel = t.subscriptionDialogReplaceLabel
    val appendLabel = t.subscriptionDialogAppendLabel
    val importLabel = t.subscriptionDialogImportLabel
    val importingLabel = t.subscriptionDialogImportingLabel
    val importErrorLabel = t.subscriptionDialogImportErrorLabel
    val parseErrorLabel = t.subscriptionDialogParseErrorLabel
    val emptyInputLabel = t.subscriptionDialogEmptyInputLabel
    val unsupportedFormatLabel = t.subscriptionDialogUnsupportedFormatLabel
    // Recomputed only when the key list changes; invalid entries are dropped and exact duplicates
    // collapse into one.
    val normalizedExistingSubscriptions = remember(existingSubscriptionUrls) {
        existingSubscriptionUrls
            .mapNotNull { candidate -> normalizeHorizonoSubscriptionUrl(candidate) }
            .distinct()
    }
    // With no valid existing subscription, back press, an outside tap and the close button are all
    // unavailable, so the dialog stays open until an import succeeds.
    val canDismiss = normalizedExistingSubscriptions.isNotEmpty()

    // Submits one link. An exception from onSubmit becomes a failed result that carries its
    // message, or importErrorLabel if it has none. On failure the input is kept and the message,
    // or parseErrorLabel, is shown. isLoading is cleared on both paths.
    fun launchImport(raw: String, replaceExisting: Boolean, appendUrl: Boolean) {
        if (raw.isBlank() || isLoading.value) {
            return
        }

        // Setting the flag before the coroutine starts makes a second tap in the same frame return
        // at the check above.
        isLoading.value = true
        error.value = null
        scope.launch {
            val result = runCatching { onSubmit(raw, replaceExisting, appendUrl) }
                .getOrElse { exception ->
                    ProfileViewModel.ImportResult(
                        success = false,
                        message = exception.localizedMessage ?: importErrorLabel,
                    )
                }

            if (!result.success) {
                error.value = result.message ?: parseErrorLabel
            } else {
                input.value = ""
                onDismiss()
            }
            isLoading.value = false
        }
    }

    // Submits each link in order with replace off and append on, and stops at the first failure.
    // Links before the failing one have already been submitted, and the dialog stays open with the
    // error.
    fun launchBatchImport(batch: List<String>) {
        if (batch.isEmpty() || isLoading.value) {
            return
        }

        isLoading.value = true
        error.value = null
        scope.launch {
            var success = true
            for (candidate in batch) {
                val result = runCatching { onSubmit(candidate, false, true) }
                    .getOrElse { exception ->
                        ProfileViewModel.ImportResult(
                            success = false,
                            message = exception.localizedMessage ?: importErrorLabel,
                        )
                    }

                if (!result.success) {
                    error.value = result.message ?: parseErrorLabel
                    success = false
                    break
                }
            }

            if (success) {
                input.value = ""
                onDismiss()
            }
            isLoading.value = false
        }
    }

    AlertDialog(
        onDismissRequest = {
            if (canDismiss && !isLoading.value) {
                onDismiss()
            }
        },
        confirmButton = {
            TextButton(
                enabled = !isLoading.value,
                onClick = {
                    if (isLoading.value) return@TextButton

                    val entries = input.value
                        .lines()
                        .map(String::trim)
                        .filter(String::isNotBlank)
                    if (entries.isEmpty()) {
                        // Reached when the input is empty or holds only blank lines.
                        error.value = emptyInputLabel
                        return@TextButton
                    }
                    val normalizedEntries = entries.map { entry ->
                        normalizeHorizonoSubscriptionUrl(entry)
                    }
                    if (normalizedEntries.any { it == null }) {
                        // One bad line rejects the whole input, and nothing is submitted.
                        error.value = unsupportedFormatLabel
                        return@TextButton
                    }
                    val normalizedBatch = normalizedEntries.filterNotNull()
                    val value = normalizedBatch.firstOrNull().orEmpty()
                    if (!showReplaceOptions.value && normalizedBatch.size > 1) {
                        // Two or more links always go straight to the batch append and skip the
                        // replace check.
                        launchBatchImport(normalizedBatch)
                        return@TextButton
                    }

                    if (showReplaceOptions.value) {
                        // In replace mode the stored link is submitted with replaceExisting true.
                        // Any edit to the text leaves this mode, so this value still matches the
                        // field.
                        launchImport(pendingOnlineValue.value, true, false)
                        return@TextButton
                    }

                    if (normalizedExistingSubscriptions.isNotEmpty() &&
                        isNewLink(normalizedExistingSubscriptions, value)
                    ) {
                        // Only a single new link is checked, and only while subscriptions already
                        // exist. isLoading blocks further taps while onCheckSubscriptions runs.
                        isLoading.value = true
                        error.value = null
                        scope.launch {
                            // A false result from the check offers replacement. An exception
                            // counts as true, so the link is then appended without asking.
                            val shouldOfferReplace =
                                runCatching { onCheckSubscriptions(normalizedExistingSubscriptions) }
                                    .getOrDefault(true)
                                    .not()
                            if (shouldOfferReplace) {
                                pendingOnlineValue.value = value
                                showReplaceOptions.value = true
                                isLoading.value = false
                            } else {
                                // The flag has to be cleared first, because launchImport returns
                                // early while isLoading is true.
                                isLoading.value = false
                                launchImport(value, false, true)
                            }
                        }
                        return@TextButton
                    }

                    launchImport(value, false, true)
                },
            ) {
                Icon(
                    imageVector = Icons.Default.AutoAwesome,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                )
                Text(
                    text = when {
                        // Loading takes precedence, so the label reads importingLabel even in
                        // replace mode while a submission runs.
                        isLoading.value -> importingLabel
                        showReplaceOptions.value -> replaceLabel
                        else -> importLabel
                    },
                    modifier = Modifier.padding(start = 6.dp),
                    fontSize = 12.sp,
                )
            }
        },
        dismissButton = {
            if (showReplaceOptions.value) {
                // Shown only in replace mode; it submits the pending link with appendUrl true,
                // keeping the existing subscriptions.
                TextButton(
                    onClick = {
                        if (isLoading.value) return@TextButton
                        launchImport(pendingOnlineValue.value, false, true)
                    },
                ) {
                    Text(
                        text = appendLabel,
                        fontSize = 12.sp,
                    )
                }
            }
        },
        title = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = title,
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium.copy(fontSize = 18.sp),
                )
                // The close button appears under the same rule as dismissRequest and is disabled
                // while loading.
                if (canDismiss) {
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier.size(34.dp),
                        enabled = !isLoading.value,
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = t.guideActionSkipCd,
                            tint = Color.White.copy(alpha = 0.9f),
                        )
                    }
                }
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = description,
                    style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp),
                    color = Color.White.copy(alpha = 0.8f),
                )

                // Editing clears a shown error and leaves replace mode, so the next confirm
                // validates and checks the new text from scratch.
                OutlinedTextField(
                    value = input.value,
                    onValueChange = {
                        input.value = it
                        if (error.value != null) {
                            error.value = null
                        }
                        if (showReplaceOptions.value) {
                            showReplaceOptions.value = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(
                        color = Color.White,
                        fontSize = 13.sp,
                    ),
                    label = {
                        Text(
                            text = inputLabel,
                            fontSize = 11.sp,
                        )
                    },
                    placeholder = {
                        Text(
                            text = inputPlaceholder,
                            fontSize = 11.sp,
                        )
                    },
                    maxLines = 2,
                    minLines = 1,
                    shape = RoundedCornerShape(14.dp),
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedContainerColor = Color(0xFF2A2F37).copy(alpha = 0.45f),
                        unfocusedContainerColor = Color(0xFF2A2F37).copy(alpha = 0.35f),
                        disabledContainerColor = Color(0xFF2A2F37).copy(alpha = 0.35f),
                        cursorColor = Color(0xFF56CCF2),
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                        focusedLabelColor = Color.White.copy(alpha = 0.9f),
                        unfocusedLabelColor = Color.White.copy(alpha = 0.7f),
                    ),
                )

                // These warnings appear only together with the Replace and Append buttons.
                if (showReplaceOptions.value) {
                    Text(
                        text = replaceWarningTitle,
                        color = sellanorRed,
                        fontSize = 11.sp,
                    )
                    Text(
                        text = replaceWarningDesc,
                        color = sellanorRed,
                        fontSize = 11.sp,
                    )
                }

                // Shows the last failure message until the text is edited or a new submission
                // starts.
                error.value?.let {
                    Text(
                        text = it,
                        color = sellanorRed,
                        fontSize = 11.sp,
                    )
                }

                // The spinner follows the same flag that disables the buttons, including while
                // onCheckSubscriptions runs.
                if (isLoading.value) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .size(22.dp),
                        strokeWidth = 2.dp,
                    )
                }
            }
        },
        shape = RoundedCornerShape(22.dp),
        containerColor = Color(0xFF20242B).copy(alpha = 0.8f),
        properties = DialogProperties(
            dismissOnBackPress = canDismiss,
            dismissOnClickOutside = canDismiss,
        ),
    )
}
