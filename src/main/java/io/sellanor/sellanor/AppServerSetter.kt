/*
 * Passes a required string and a nullable string straight to ProfileViewModel.setAppServer.
 */
package io.sellanor.sellanor

internal class AppServerSetter(private val viewModel: ProfileViewModel) : (String, String?) -> Unit {
    override fun invoke(p1: String, p2: String?) {
        viewModel.setAppServer(p1, p2)
    }
}
