// Stand-in for MapLibre's map-ready callback (the native renderer can't load under Robolectric).
package org.maplibre.android.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapLibreMap map);
}
