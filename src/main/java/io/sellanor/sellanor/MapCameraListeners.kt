/*
 * Keeps a MapLibre camera move-started listener and idle listener together as one value.
 */
package io.sellanor.sellanor

import org.maplibre.android.maps.MapLibreMap

internal data class MapCameraListeners(
    val moveStartedListener: MapLibreMap.OnCameraMoveStartedListener,
    val idleListener: MapLibreMap.OnCameraIdleListener
)
