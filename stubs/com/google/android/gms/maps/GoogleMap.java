// Stand-in for Google Maps' GoogleMap: keeps the camera and the markers it is given
// (no tiles are drawn without Play services).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final List<MarkerOptions> markers = new ArrayList<>();
    private LatLng cameraTarget;
    private float zoom;

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        zoom = update.zoom;
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public void setMapType(int type) {
    }

    public void clear() {
        markers.clear();
    }
}
