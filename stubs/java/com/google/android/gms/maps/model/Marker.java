// Stand-in for Google Maps' Marker: the app keeps none of its markers.
package com.google.android.gms.maps.model;

public final class Marker {
}
