// Stand-in for MapLibre's MapView: a plain view holding one map controller, without the native
// renderer (it can't load under Robolectric). The map is handed out once the view has run a frame.
package org.maplibre.android.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final MapLibreMap map = new MapLibreMap();

    public MapView(Context context) {
        super(context);
        setBackgroundColor(0xFF0E1726);
    }

    public void getMapAsync(OnMapReadyCallback callback) { post(() -> callback.onMapReady(map)); }

    public void onCreate(Bundle savedInstanceState) {}
    public void onStart() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onLowMemory() {}
    public void onDestroy() {}
}
