// Replacement for ReactiveLocationProvider (not served): location updates from Android's
// LocationManager, GPS provider, as RxJava 1 Observables.
package pl.charmas.android.reactivelocation;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

public class ReactiveLocationProvider {
    private final Context context;

    public ReactiveLocationProvider(Context context) {
        this.context = context;
    }

    /**
     * Updates at the request's interval, asked for on subscribe and given up on unsubscribe.
     *
     * @throws SecurityException without the fine location permission
     */
    public Observable<Location> getUpdatedLocation(final LocationRequest request) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("ACCESS_FINE_LOCATION not granted");
        }
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        return Observable.create(new Observable.OnSubscribe<Location>() {
            @Override
            public void call(final Subscriber<? super Location> subscriber) {
                final LocationListener listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        subscriber.onNext(location);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };
                // Asks only the GPS provider and passes only the request's interval, with no
                // minimum distance; the library uses the fused provider of Google Play services
                // with the whole request, priority and smallest displacement included.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        request.getInterval(), 0, listener, Looper.getMainLooper());
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        locationManager.removeUpdates(listener);
                    }
                }));
            }
        });
    }
}
