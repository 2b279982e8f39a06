/*
 * Binds one AppInfo to a toggle callback, giving a no-argument action that calls it.
 */
package io.sellanor.sellanor

internal class AppToggleAction(
    private val targetToggle: (AppInfo) -> Unit,
    private val app: AppInfo
) : () -> Unit {
    override fun invoke() {
        targetToggle(app)
    }
}
