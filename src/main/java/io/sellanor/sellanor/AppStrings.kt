/*
 * Groups the localized string sets for each screen and feature into a single value.
 */
package io.sellanor.sellanor

data class AppStrings(
  val interfaceSettings: InterfaceStrings,
  val uiDisplay: UiDisplayStrings,
  val main: MainStrings,
  val tunnel: TunnelStrings,
  val settings: SettingsStrings,
  val appBypass: AppBypassStrings,
  val speedTest: SpeedTestStrings,
  val region: RegionStrings,
  val update: UpdateStrings
)
