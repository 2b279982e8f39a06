/*
 * Declares each navigation route string once as a singleton subclass, so callers navigate with
 * Screen.X.route rather than typing the literal.
 */
package io.sellanor.sellanor

// Navigation destinations of MainScreen's graph.
sealed class Screen(val route: String) {
    data object Main : Screen("main")
    data object RegionSelection : Screen("region_selection")
    data object Settings : Screen("settings")
    data object AppBypass : Screen("app_bypass")
    data object InterfaceSettings : Screen("interface_settings")
    data object UiDisplaySettings : Screen("ui_display_settings")
    data object TunnelSettings : Screen("tunnel_settings")
    data object CoreSettings : Screen("core_settings")
    /**
     * The {id} segment is a route argument, so callers must navigate with a concrete server id
     * substituted into it.
     */
    data object SpeedTest : Screen("speedtest/{id}")
}
