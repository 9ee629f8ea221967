// Stand-in for Google Maps' GoogleMap: each marker shows as its title in the MapView, and the
// camera keeps the bounds it is moved to.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
    private final MapView mapView;
    private LatLngBounds cameraBounds;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    public Marker addMarker(MarkerOptions options) {
        TextView title = new TextView(mapView.getContext());
        title.setText(options.getTitle());
        mapView.addView(title);
        return new Marker();
    }

    public void moveCamera(CameraUpdate update) {
        cameraBounds = update.bounds;
    }
}
