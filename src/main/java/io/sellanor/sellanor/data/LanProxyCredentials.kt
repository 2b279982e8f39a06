/*
 * Pairs a username with a password, compared by value as a data class.
 */
package io.sellanor.sellanor.data

data class LanProxyCredentials(
    val username: String,
    val password: String
)
