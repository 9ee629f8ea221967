/*
 * Checks that LocationDataProvider passes each location fix to the receiver given to fetchData
 * until stop is called, and passes none without the fine location permission. Fixes are set with
 * Launcher.locate, and idling the main looper an hour at a time delivers each one.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.locationdata;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers.IgnoringDataReceiver;
import dk.jalbetix.cs.sw808f17.ecorabbit.start.Launcher;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: LocationDataProvider feeds a receiver the locations until stopped. */
@RunWith(RobolectricTestRunner.class)
public class LocationDataProviderTest {
    @Test
    public void feedsLocationsToTheReceiverUntilStopped() {
        Application context = RuntimeEnvironment.getApplication();
        // The permission is granted before fetchData; the second test shows that without it
        // nothing is fed.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final List<Location> received = new ArrayList<>();
        LocationDataProvider provider = new LocationDataProvider(new ReactiveLocationProvider(context));

        provider.fetchData(collecting(received));
        // The provider asks for the request's default interval, an hour.
        Launcher.locate(context, 57.05, 9.92);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        Launcher.locate(context, 57.06, 9.93);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        // After stop, the third fix must not reach the receiver.
        provider.stop();
        Launcher.locate(context, 57.07, 9.94);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));

        assertEquals(2, received.size());
        // Two fixes arrived, and the later one is second.
        assertEquals(57.06, received.get(1).getLatitude(), 0);
    }

    @Test
    public void withoutThePermissionFeedsNothing() {
        Application context = RuntimeEnvironment.getApplication();
        List<Location> received = new ArrayList<>();
        LocationDataProvider provider = new LocationDataProvider(new ReactiveLocationProvider(context));

        // Without the permission granted, fetchData and stop must still run without throwing.
        provider.fetchData(collecting(received));
        Launcher.locate(context, 57.05, 9.92);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        provider.stop();

        assertEquals(0, received.size());
    }

    /**
     * A receiver that only records each Location it is given; its result is null and clear does
     * nothing.
     */
    private static IgnoringDataReceiver<Void> collecting(final List<Location> received) {
        return new IgnoringDataReceiver<Void>() {
            @Override
            public Void getResult() {
                return null;
            }

            @Override
            public void clear() {
            }

            @Override
            public void receive(Location location) {
                received.add(location);
            }
        };
    }
}
