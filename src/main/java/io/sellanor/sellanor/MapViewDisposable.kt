/*
 * Tears down a MapLibre MapView when a Compose DisposableEffect is disposed: it detaches the
 * lifecycle observer, then steps the view through pause, stop, low-memory and destroy.
 */
package io.sellanor.sellanor

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import org.maplibre.android.maps.MapView

class MapViewDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        // Detached first so lifecycle events stop reaching the observer before the map is
        // destroyed.
        lifecycle.removeObserver(observer)
        mapView.onPause()
        mapView.onStop()
        mapView.onLowMemory()
        mapView.onDestroy()
    }
}
