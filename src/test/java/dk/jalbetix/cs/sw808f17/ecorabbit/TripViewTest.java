/*
 * Checks the trip fragment against one built trip. signIn makes the trip and launches the
 * activity. show puts a TripFragment for the current trip into the frame container and lets the
 * main looper run, and each test then reads the views. The trip's values come from fixed receivers
 * passed through ModelingReceiver, so every expected number follows from the inputs in trip; one
 * test stores a license and mileage first, and one round-trips the fragment's arguments through a
 * Parcel.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.Acceleration;
import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.IdleTime;
import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers.ModelingReceiver;
import dk.jalbetix.cs.sw808f17.ecorabbit.fragments.TripFragment;
import dk.jalbetix.cs.sw808f17.ecorabbit.start.Launcher;
import dk.jalbetix.cs.sw808f17.ecorabbit.stubs.AndroidHost;

import static org.junit.Assert.assertEquals;

/** Job 7: the trip view. */
public class TripViewTest extends AppHarness {
    /**
     * A fixed epoch time in milliseconds, so every date of the trip, and the 20-minute duration
     * shown, is the same on each run.
     */
    private static final long START = 1_765_000_000_000L;
    private NavigationDrawerActivity activity;
    private TripData trip;

    @Before
    public void signIn() {
        // Each test starts from a located trip; tripWithoutAStartLocationShowsNoMap replaces it
        // before calling show.
        trip = trip(new SimpleLocation(9.92, 57.04));
        activity = Launcher.launch();
    }

    /**
     * 12 km in 20 minutes at 17.5 km/l from the given start, idling a minute at one place, a
     * located hard acceleration of 1.8 m/s² and an unlocated deceleration of -2.5 m/s².
     */
    private static TripData trip(SimpleLocation start) {
        SimpleLocation place = new SimpleLocation(9.93, 57.05);
        // 0 to 32.4 km/h in 5 s is 9 m/s over 5 s, the 1.8 m/s² of the marker; 36 to 18 km/h in 2
        // s is 10 to 5 m/s, the -2.5 m/s². Only the first has a place, so only it can get a map
        // marker.
        List<Acceleration> accelerations = Arrays.asList(
                new Acceleration(new Date(START), new Date(START + 5000), 0, 32.4, place),
                new Acceleration(new Date(START), new Date(START + 2000), 36, 18, null));
        // One idle time of 60000 ms, which the marker shows as 60 seconds.
        List<IdleTime> idleTimes = Collections.singletonList(new IdleTime(new Date(START), new Date(START + 60000), place));
        ModelingReceiver.Data data = new ModelingReceiver(new FixedReceiver<>(17.5), new FixedReceiver<>(12.0),
                new FixedReceiver<Collection<Acceleration>>(accelerations), new FixedReceiver<Collection<IdleTime>>(idleTimes)).getResult();
        // 321 is the score that score_value is expected to show unchanged.
        return new TripData("1001", data, new Date(START), new Date(START + 20 * 60000), 321,
                start, new SimpleLocation(9.94, 57.06));
    }

    private void show() {
        // commitNow runs the transaction at once, so the fragment is in place before run(100)
        // steps the main looper for 100 ms of real time.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, TripFragment.buildFragment(trip)).commitNow();
        AndroidHost.run(100);
    }

    @Test
    public void showsTheBreakdownAndTheMapsMarkers() {
        show();

        assertEquals("12.00 km", text(activity, R.id.trip_distance_num));
        assertEquals("17.50 km/l", text(activity, R.id.trip_fuel_efficiency_num));
        assertEquals("00:20:00", text(activity, R.id.trip_minutes_num));
        assertEquals("321", text(activity, R.id.score_value));
        assertEquals("11", text(activity, R.id.accelerations_value));
        assertEquals("21", text(activity, R.id.decelerations_value));
        assertEquals("200", text(activity, R.id.idle_times_value));
        // 11 + 21 + 200 = 232, the sum of the three penalties above.
        assertEquals("232", text(activity, R.id.total_penalty));
        assertEquals("0", text(activity, R.id.average_fuel_efficiency_value));
        assertEquals("47", text(activity, R.id.distance_bonus_value));
        // With no stored car the fuel bonus is 0, so the bonuses total the distance bonus alone: 0
        // + 47 = 47.
        assertEquals("47", text(activity, R.id.total_bonuses));
        // Markers come in this order: start, end, the idle time, the located acceleration; the
        // deceleration has no place and gets none.
        assertEquals(Arrays.asList("Start", "End", "Idling for 60 seconds", "Hard acceleration: 1.80 m/s²"), markers(activity));
    }

    @Test
    public void tripWithoutAStartLocationShowsNoMap() {
        trip = trip(null);
        show();

        // Without a start location the map view is GONE, yet the score still shows.
        assertEquals(View.GONE, activity.findViewById(R.id.trip_map).getVisibility());
        assertEquals("321", text(activity, R.id.score_value));
    }

    @Test
    public void fuelBonusIsRewrittenFromTheStoredCarsMileage() {
        // Puts a license and a mileage of 18.5 into the preferences before show; the mileage goes
        // in as a long holding the double's raw bits.
        activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit()
                .putString("license", "AB12345")
                .putLong("mileage", Double.doubleToRawLongBits(18.5))
                .apply();
        show();

        // The fuel bonus changes after show returns, so the test polls until it reads 269; the
        // total is then 269 + 47 = 316.
        waitFor(() -> text(activity, R.id.average_fuel_efficiency_value).equals("269"));
        assertEquals("316", text(activity, R.id.total_bonuses));
    }

    @Test
    public void argumentsWithLocatedIdleTimesAndAccelerationsWriteToAParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(TripFragment.buildFragment(trip).getArguments());
        // Rewinds to the start so readBundle reads what writeBundle just wrote.
        parcel.setDataPosition(0);
        // Passes the test's class loader for reading the bundle's values back.
        Bundle read = parcel.readBundle(getClass().getClassLoader());

        TripData back = (TripData) read.getSerializable("trip");
        // The idle place's latitude and the acceleration's value must survive the round trip; the
        // acceleration is compared within 1e-9 because it is computed from the speeds.
        assertEquals(57.05, back.getIdleTimes().get(0).location.latitude, 0);
        assertEquals(1.8, back.getAccelerations().get(0).acceleration, 1e-9);
    }
}
