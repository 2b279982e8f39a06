/*
 * Switches the app's launcher icon by enabling one launcher activity-alias and disabling the
 * others, picking the alias from an avatar URI through AvatarPresets. apply finds the aliases the
 * package declares, chooses a target, enables the stable alias and the target, then disables the
 * rest. It then posts a delayed cleanup that repeats the disables. A generation counter guarded by
 * applyLock makes each newer apply cancel and invalidate the cleanup of the one before. Every
 * component change goes through setAliasState, which skips undeclared components and logs failures
 * instead of throwing.
 */
package io.sellanor.sellanor

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

object AppLauncherIconManager {
  private const val TAG = "AppLauncherIconManager"

  /**
   * Alias constants and map values are simple class names; a full component name is always
   * aliasClassPrefix plus the simple name.
   */
  private const val DEFAULT_LAUNCHER_ALIAS_CLASS = "MainActivityLauncherDefault"
  private const val STABLE_IDE_ALIAS_CLASS = "MainActivityAliasDefault"
  private const val aliasClassPrefix = "io.sellanor.sellanor."
  private const val ALIAS_CLEANUP_DELAY_MS = 300L

  /**
   * Two preset ids share the default alias. A preset id missing from this map leaves no requested
   * alias, so the target falls back to the default.
   */
  private val aliasClassByAvatarId = mapOf(
    "avatar_basic" to DEFAULT_LAUNCHER_ALIAS_CLASS,
    "ic_launcher" to DEFAULT_LAUNCHER_ALIAS_CLASS,
    "ic_launcherblackpinktransperent" to "MainActivityAliasIcLauncherblackpinktransperent",
    "ic_launcherblacktransperent" to "MainActivityAliasIcLauncherblacktransperent",
    "ic_launcherblackwhite" to "MainActivityAliasIcLauncherblackwhite",
    "ic_launcherpinkblacktransperent" to "MainActivityAliasIcLauncherpinkblacktransperent",
    "ic_launcherpinkpinkblack" to "MainActivityAliasIcLauncherpinkpinkblack",
    "ic_launcherpinkwhite" to "MainActivityAliasIcLauncherpinkwhite",
    "ic_launcherpinkwhitetransperent" to "MainActivityAliasIcLauncherpinkwhitetransperent",
    "ic_launcherwhiteblack" to "MainActivityAliasIcLauncherwhiteblack",
    "ic_launcherwhitestily" to "MainActivityAliasIcLauncherwhitestily",
    "ic_launcherwhitetransperent" to "MainActivityAliasIcLauncherwhitetransperent"
  )

  /**
   * The default comes first, then the map values with duplicates removed, so the default appears
   * once. This is the last-resort candidate list when nothing resolves.
   */
  private val allLauncherAliasClasses = (listOf(DEFAULT_LAUNCHER_ALIAS_CLASS) + aliasClassByAvatarId.values).distinct()
  private val mainHandler = Handler(Looper.getMainLooper())
  private val applyLock = Any()
  /**
   * pendingCleanup and applyGeneration are read and written only under applyLock, because cleanup
   * runs on the main looper while apply may be called from another thread.
   */
  private var pendingCleanup: Runnable? = null
  private var applyGeneration: Long = 0L

  fun apply(context: Context, avatarUri: String?) {
    val cleanedAvatarUri = avatarUri?.trim()
    val resolvedPresetId = AvatarPresets.fromUri(cleanedAvatarUri)?.id
    val pm = context.packageManager
    val packageName = context.packageName

    val availableAliases = resolveAvailableLauncherAliases(pm, packageName)
    val targetAliasClass = resolveTargetAliasClass(
      pm = pm,
      packageName = packageName,
      cleanedAvatarUri = cleanedAvatarUri,
      resolvedPresetId = resolvedPresetId,
      availableAliases = availableAliases
    )
    // Bumping the generation and removing the earlier runnable means only the newest call's
    // cleanup can act. The returned value is captured by this call's cleanup for the staleness
    // check.
    val applyId = synchronized(applyLock) {
      applyGeneration++
      pendingCleanup?.let { mainHandler.removeCallbacks(it) }
      pendingCleanup = null
      applyGeneration
    }
    DiagnosticsLogger.log(
      tag = TAG,
      message = "Apply launcher alias: preset=${resolvedPresetId ?: "default"} target=$targetAliasClass available=${availableAliases.size}"
    )

    // 1) Enable the stable IDE alias.
    setAliasState(pm = pm, component = ComponentName(packageName, "$aliasClassPrefix$STABLE_IDE_ALIAS_CLASS"), enabled = true)
    // 2) Enable the target launcher alias before disabling the others.
    setAliasState(pm = pm, component = ComponentName(packageName, "$aliasClassPrefix$targetAliasClass"), enabled = true)

    // Every available alias other than the target is disabled. This includes any
    // MainActivity-prefixed names returned by the launcher query.
    val aliasesToDisable = availableAliases.filter { alias -> alias != targetAliasClass }
    for (alias in aliasesToDisable) {
      setAliasState(pm = pm, component = ComponentName(packageName, "$aliasClassPrefix$alias"), enabled = false)
    }
    // The target is enabled again after the disable loop, so the last write to the target is
    // always an enable.
    setAliasState(pm = pm, component = ComponentName(packageName, "$aliasClassPrefix$targetAliasClass"), enabled = true)

    // The runnable captures this call's lists and applyId and repeats the disables on the main
    // thread after ALIAS_CLEANUP_DELAY_MS.
    val cleanup = Runnable {
      applyCleanup(
        aliasesToDisable = aliasesToDisable,
        pm = pm,
        packageName = packageName,
        targetAliasClass = targetAliasClass,
        applyId = applyId
      )
    }
    // The runnable is stored before it is posted, so a later apply can find it and remove it.
    synchronized(applyLock) {
      pendingCleanup = cleanup
    }
    mainHandler.postDelayed(cleanup, ALIAS_CLEANUP_DELAY_MS)
  }

  private fun applyCleanup(
    aliasesToDisable: List<String>,
    pm: PackageManager,
    packageName: String,
    targetAliasClass: String,
    applyId: Long
  ) {
    // A cleanup is stale when a newer apply has run. For example, applyId 3 against
    // applyGeneration 4 returns false and changes nothing.
    val shouldApply = synchronized(applyLock) {
      if (applyId != applyGeneration) {
        false
      } else {
        pendingCleanup = null
        true
      }
    }
    if (!shouldApply) return

    for (alias in aliasesToDisable) {
      setAliasState(pm = pm, component = ComponentName(packageName, "$aliasClassPrefix$alias"), enabled = false)
    }
    setAliasState(pm = pm, component = ComponentName(packageName, "$aliasClassPrefix$targetAliasClass"), enabled = true)
    DiagnosticsLogger.log(
      tag = TAG,
      message = "Launcher alias cleanup applied: kept=$targetAliasClass disabled=${aliasesToDisable.size}"
    )
  }

  private fun resolveTargetAliasClass(
    pm: PackageManager,
    packageName: String,
    cleanedAvatarUri: String?,
    resolvedPresetId: String?,
    availableAliases: List<String>
  ): String {
    // A null or blank URI selects the default; trimming in apply turns "  " into "". A non-blank
    // URI with no preset, or with an unmapped preset, gives null.
    val requestedAlias = if (cleanedAvatarUri.isNullOrBlank()) {
      DEFAULT_LAUNCHER_ALIAS_CLASS
    } else {
      resolvedPresetId?.let { aliasClassByAvatarId[it] }
    }

    // A requested alias is accepted when the available list has it or the manifest declares it,
    // even in a disabled state.
    if (requestedAlias != null && (availableAliases.contains(requestedAlias) || isAliasDeclared(pm, packageName, requestedAlias))) {
      return requestedAlias
    }
    if (requestedAlias != null) {
      DiagnosticsLogger.log(
        tag = TAG,
        message = "Requested launcher alias is not declared; fallback to default. alias=$requestedAlias preset=$resolvedPresetId",
        level = LogLevel.WARN
      )
    }
    // When a requested alias is undeclared, both warnings are logged, because the URI is non-blank
    // in that case too.
    if (!cleanedAvatarUri.isNullOrBlank()) {
      DiagnosticsLogger.log(
        tag = TAG,
        message = "Unknown avatarUri for launcher icon, fallback to default alias: $cleanedAvatarUri",
        level = LogLevel.WARN
      )
    }
    // The fallback order is the default if available, then the first available alias, then the
    // default name anyway; setAliasState then warns and skips it if it is undeclared.
    if (availableAliases.contains(DEFAULT_LAUNCHER_ALIAS_CLASS)) return DEFAULT_LAUNCHER_ALIAS_CLASS
    return availableAliases.firstOrNull() ?: DEFAULT_LAUNCHER_ALIAS_CLASS
  }

  private fun resolveAvailableLauncherAliases(pm: PackageManager, packageName: String): List<String> {
    // Launcher activities of this package, including disabled ones.
    val intent = Intent(Intent.ACTION_MAIN).apply {
      addCategory(Intent.CATEGORY_LAUNCHER)
      setPackage(packageName)
    }
    // Keeps the simple class name; a name without a dot is kept whole, e.g.
    // "io.sellanor.sellanor.MainActivityAliasDefault" gives "MainActivityAliasDefault".
    val launcherCandidates = queryLauncherAliases(pm, intent)
      .mapNotNull { it.activityInfo?.name?.substringAfterLast('.', it.activityInfo?.name.orEmpty()) }
      .filter { it.startsWith("MainActivity") }
      .distinct()

    // The queried names are merged with the known list, and only names that resolve under
    // aliasClassPrefix are kept.
    val declaredAliases = (launcherCandidates + allLauncherAliasClasses)
      .distinct()
      .filter { alias -> isAliasDeclared(pm, packageName, alias) }

    // If nothing resolves, the raw query names are returned, and failing those the known list.
    if (declaredAliases.isNotEmpty()) return declaredAliases
    if (launcherCandidates.isNotEmpty()) return launcherCandidates
    return allLauncherAliasClasses
  }

  private fun isAliasDeclared(pm: PackageManager, packageName: String, aliasClass: String): Boolean {
    val component = ComponentName(packageName, "$aliasClassPrefix$aliasClass")
    return getActivityInfoCompat(pm, component) != null
  }

  /**
   * The suppression covers the int-flag overload, which is deprecated from API 33 and used only
   * below it.
   */
  @Suppress("DEPRECATION")
  private fun queryLauncherAliases(pm: PackageManager, intent: Intent): List<ResolveInfo> {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DISABLED_COMPONENTS.toLong()))
    } else {
      pm.queryIntentActivities(intent, PackageManager.MATCH_DISABLED_COMPONENTS)
    }
  }

  /**
   * MATCH_DISABLED_COMPONENTS lets disabled aliases still count as declared. Any throwable, such
   * as a missing component, maps to null.
   */
  private fun getActivityInfoCompat(pm: PackageManager, component: ComponentName): ActivityInfo? {
    return try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        pm.getActivityInfo(component, PackageManager.ComponentInfoFlags.of(PackageManager.MATCH_DISABLED_COMPONENTS.toLong()))
      } else {
        pm.getActivityInfo(component, PackageManager.MATCH_DISABLED_COMPONENTS)
      }
    } catch (_: Throwable) {
      null
    }
  }

  private fun setAliasState(pm: PackageManager, component: ComponentName, enabled: Boolean) {
    if (getActivityInfoCompat(pm, component) == null) {
      DiagnosticsLogger.log(
        tag = TAG,
        message = "Alias component not declared: ${component.className}",
        level = LogLevel.WARN
      )
      return
    }
    val newState = if (enabled) {
      PackageManager.COMPONENT_ENABLED_STATE_ENABLED
    } else {
      PackageManager.COMPONENT_ENABLED_STATE_DISABLED
    }
    // DONT_KILL_APP keeps the running process alive while component state changes. A failure is
    // logged and not rethrown, so the remaining aliases are still processed.
    runCatching {
      pm.setComponentEnabledSetting(
        component,
        newState,
        PackageManager.DONT_KILL_APP
      )
    }.onFailure { throwable ->
      DiagnosticsLogger.log(
        tag = TAG,
        message = "Failed to set alias ${component.className} enabled=$enabled",
        throwable = throwable,
        level = LogLevel.WARN
      )
      Log.w(TAG, "Failed to set alias ${component.className} enabled=$enabled", throwable)
    }
  }
}
