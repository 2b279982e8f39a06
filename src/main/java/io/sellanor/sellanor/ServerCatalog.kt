/*
 * Singleton whose featured server list is always empty.
 */
package io.sellanor.sellanor

object ServerCatalog {
    val featuredServers: List<Server> = emptyList()

    /**
     * The JvmName keeps this from clashing with the property's own JVM getter.
     */
    @JvmName("featuredServerList")
    fun getFeaturedServers(): List<Server> = featuredServers
}
