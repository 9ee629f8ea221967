/*
 * Serializable longitude/latitude pair, built from raw values or copied from an
 * android.location.Location.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit;

import android.location.Location;

import java.io.Serializable;

public class SimpleLocation implements Serializable {
    public final double longitude;
    public final double latitude;

    /**
     * Takes longitude first, the reverse of the usual latitude, longitude order.
     */
    public SimpleLocation(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }
    public SimpleLocation(Location location){
        this.longitude = location.getLongitude();
        this.latitude = location.getLatitude();
    }

}
