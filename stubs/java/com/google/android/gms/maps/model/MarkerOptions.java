// Stand-in for Google Maps' MarkerOptions: the stand-in map shows a marker's title only.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private String title;

    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }
}
