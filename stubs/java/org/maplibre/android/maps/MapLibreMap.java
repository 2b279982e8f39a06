// Stand-in for MapLibre's map controller (the native renderer can't load under Robolectric): it keeps
// the style and the camera, and tells the camera listeners when the camera moves.
package org.maplibre.android.maps;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.maplibre.android.camera.CameraPosition;

public class MapLibreMap {
    public interface OnCameraMoveStartedListener { void onCameraMoveStarted(int reason); }
    public interface OnCameraIdleListener { void onCameraIdle(); }

    private final List<OnCameraMoveStartedListener> moveStarted = new CopyOnWriteArrayList<>();
    private final List<OnCameraIdleListener> idle = new CopyOnWriteArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition.Builder().build();
    private String styleUri;

    /**
     * Only records the URI: nothing is fetched or parsed and no style callback follows, whereas
     * MapLibre's setStyle loads the style asynchronously.
     */
    public void setStyle(String uri) { styleUri = uri; }
    public String getStyleUri() { return styleUri; }
    public final CameraPosition getCameraPosition() { return cameraPosition; }

    public void setCameraPosition(CameraPosition position) {
        for (OnCameraMoveStartedListener l : moveStarted) l.onCameraMoveStarted(2);
        cameraPosition = position;
        for (OnCameraIdleListener l : idle) l.onCameraIdle();
    }

    public void addOnCameraMoveStartedListener(OnCameraMoveStartedListener l) { moveStarted.add(l); }
    public void removeOnCameraMoveStartedListener(OnCameraMoveStartedListener l) { moveStarted.remove(l); }
    public void addOnCameraIdleListener(OnCameraIdleListener l) { idle.add(l); }
    public void removeOnCameraIdleListener(OnCameraIdleListener l) { idle.remove(l); }
}
