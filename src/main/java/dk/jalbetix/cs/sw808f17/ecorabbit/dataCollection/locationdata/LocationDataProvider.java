/*
 * Passes high-accuracy location updates from a ReactiveLocationProvider to a DataReceiver. The
 * constructor builds the update stream once, falling back to an empty stream if permission is
 * denied. fetchData subscribes and stop ends the subscription. A nested filter extrapolates motion
 * linearly from the last accepted fix and reports true only for fixes that stray from that
 * prediction.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.locationdata;

import android.location.Location;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;

import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.DataReceiver;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;

@SuppressWarnings("MissingPermission")
class LocationDataProvider {

    private final Observable<Location> observable;
    private Subscription subscription;
    private static final String TAG = "LocationDataProvider";

    /**
     * The first location only seeds last and is rejected. Every later location is compared against
     * position advanced by direction, which is in degrees per millisecond, for the time elapsed
     * since posTime.
     */
    private class PredictiveLocationFilter implements Func1<Location, Boolean> {
        Location last = null;
        long posTime = 0;
        Coordinate position = new Coordinate(0, 0);
        Coordinate direction = new Coordinate(0, 0);
        @Override
        public Boolean call(Location location) {

            if (last == null) {
                last = location;
                return false;
            }

            // Calculate where we predict our location for current time to be
            long timeDelta = location.getTime() - posTime;
            Coordinate predictionCoordinate = position.add(direction.scale(timeDelta));
            Location predictionLocation = new Location("prediction");
            predictionLocation.setLatitude(predictionCoordinate.latitude);
            predictionLocation.setLongitude(predictionCoordinate.longitude);

            // Only keep new location as base and direction if we have a significant deviance from prediction
            if (location.distanceTo(predictionLocation) > (direction.getMagnitude() * 5000 + 5)) {

                position = new Coordinate(location.getLatitude(), location.getLongitude());

                // The direction comes from the immediately preceding fix, not the previous base.
                // Both coordinates are in degrees, so the scale is degrees per millisecond.
                direction = position
                        .subtract(new Coordinate(last.getLatitude(), last.getLongitude()))
                        .scale(1 / (double) (location.getTime() - last.getTime()));
                posTime = location.getTime();

                last = location;

                Log.d(TAG, "call: " + location.distanceTo(predictionLocation) + " > " + (direction.getMagnitude() * 5000 + 5));
                return true;
            } else {
                Log.d(TAG, "call: skipped a location");
            }

            // last advances even for rejected fixes, so the next direction always spans a single
            // update interval.
            last = location;
            return false;
        }

        class Coordinate {
            final double latitude;
            final double longitude;

            Coordinate(double latitude, double longitude) {
                this.latitude = latitude;
                this.longitude = longitude;
            }

            /**
             * Euclidean length in raw degree units, not metres.
             */
            double getMagnitude() {
                return Math.sqrt(latitude*latitude + longitude*longitude);
            }

            Coordinate scale(double s) {
                return new Coordinate(latitude*s, longitude*s);
            }

            Coordinate add(Coordinate other) {
                return new Coordinate(latitude + other.latitude, longitude + other.longitude);
            }

            Coordinate subtract(Coordinate other) {
                return new Coordinate(latitude - other.latitude, longitude - other.longitude);
            }

            @Override
            public String toString() {
                return latitude + "," + longitude;
            }
        }

    }

    public LocationDataProvider(@NonNull ReactiveLocationProvider locationProvider) {
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        Observable<Location> obs;

        try {
            obs = locationProvider.getUpdatedLocation(request);
        } catch (SecurityException e){
            // When the request throws a SecurityException, this instance never has a location to
            // hand on.
            obs = Observable.empty();
            Log.e(TAG, e.getMessage());
        }

        observable = obs;
    }

    public void stop() {
        if (subscription != null)
            subscription.unsubscribe();
    }

    /**
     * Each call overwrites subscription, so stop only unsubscribes the most recent one.
     */
    public void fetchData(final DataReceiver dataReceiver) {

        subscription = observable
                .subscribe(new Action1<Location>() {
                    @Override
                    public void call(Location location) {
                        dataReceiver.receive(location);
                    }
                });
    }

}
