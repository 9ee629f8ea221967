// Stand-in for Google Maps' LatLngBounds: the stand-in map has no camera, so no bounds are kept.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public static final class Builder {
        public Builder include(LatLng point) {
            return this;
        }

        public LatLngBounds build() {
            return new LatLngBounds();
        }
    }
}
