/*
 * Holds a city with its country and float latitude and longitude.
 */
package io.sellanor.sellanor.data

data class CityInfo(
    val city: String,
    val countryCode: String,
    val countryName: String,
    val latitude: Float,
    val longitude: Float
)
