// Stand-in for Google Maps' GoogleMap: each marker shows as its title in the MapView. The camera
// is not drawn, so moving it does nothing.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
    private final MapView mapView;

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
    }
}
