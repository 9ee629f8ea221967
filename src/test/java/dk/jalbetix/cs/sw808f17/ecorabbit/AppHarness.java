/*
 * Base class for the app's Robolectric tests. Before each test it starts ApiServer on the API and
 * Facebook API hosts read from the app's resources, and it grants fine location. After each test
 * it closes any paired adapter, stops services through AndroidHost, stops the server, clears the
 * sign-in and profile, and nulls static fields of the dashboard and ranking tabs by reflection.
 * Subclasses call pairAdapter() when they need a device. The helpers wait on the host, read views,
 * and talk to the server directly as a given driver.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.Profile;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import dk.jalbetix.cs.sw808f17.ecorabbit.fragments.DashboardFragment;
import dk.jalbetix.cs.sw808f17.ecorabbit.fragments.FriendsTabFragment;
import dk.jalbetix.cs.sw808f17.ecorabbit.fragments.WorldTabFragment;
import dk.jalbetix.cs.sw808f17.ecorabbit.stubs.AndroidHost;
import dk.jalbetix.cs.sw808f17.ecorabbit.stubs.ApiServer;
import dk.jalbetix.cs.sw808f17.ecorabbit.stubs.Elm327Adapter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against the server stand-in, with location granted, and leaves no service,
 * sign-in or cached screen state behind.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected Application application;
    protected ApiServer server;
    /**
     * Null unless pairAdapter() ran, and stopAll() closes it only in that case.
     */
    protected Elm327Adapter adapter;

    @Before
    public void startServer() throws IOException {
        application = RuntimeEnvironment.getApplication();
        server = ApiServer.start(application.getString(R.string.api_host), application.getString(R.string.facebook_api_host));
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopAll() throws ReflectiveOperationException {
        // Closed before the host stops, so no adapter connection outlives the test.
        if (adapter != null) {
            adapter.close();
        }
        AndroidHost.stopAll();
        server.stop();
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        // The app keeps these for the process's life; each test is a new process.
        clear(DashboardFragment.class, "receiver", "bluetoothDevice", "startTime", "locationProvider", "startLocation");
        clear(WorldTabFragment.class, "rankData");
        clear(FriendsTabFragment.class, "rankData");
    }

    /**
     * The null receiver in set() works because these fields are static. A name that no longer
     * exists throws NoSuchFieldException and fails the teardown.
     */
    private static void clear(Class<?> owner, String... names) throws ReflectiveOperationException {
        for (String name : names) {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Pairs an adapter stand-in, "OBDII", that drives at a steady 50 km/h, and a headset after it. */
    protected android.bluetooth.BluetoothDevice pairAdapter() {
        android.bluetooth.BluetoothDevice obd = ShadowBluetoothDevice.newInstance("00:1D:A5:68:98:8B");
        shadowOf(obd).setName("OBDII");
        android.bluetooth.BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(headset).setName("Headset");
        // LinkedHashSet keeps the OBD device ahead of the headset in iteration order, and tests
        // that tap the first row rely on that.
        Set<android.bluetooth.BluetoothDevice> devices = new LinkedHashSet<>();
        devices.add(obd);
        devices.add(headset);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
        // The Drive callbacks receive the elapsed seconds. Both return constants here, so every
        // poll reports the same speed and rpm.
        adapter = new Elm327Adapter(obd, new Elm327Adapter.Drive() {
            @Override
            public double speed(double seconds) {
                return 50;
            }

            @Override
            public double rpm(double seconds) {
                return 2000;
            }
        });
        return obd;
    }

    /** Runs the host until the condition holds, failing after 15 s. */
    protected static void waitFor(BooleanSupplier condition) {
        // runUntil returns false on timeout, which becomes an assertion failure.
        assertTrue(AndroidHost.runUntil(condition, 15000));
    }

    /** The text of the view with that id, or "" while there is none. */
    protected static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // A missing view gives "" rather than null, so callers can compare or match text at once.
        return view == null ? "" : view.getText().toString();
    }

    protected static Fragment shown(AppCompatActivity activity) {
        // The fragment currently in R.id.frame_container, or null when none is there.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** The titles of the markers on the trip view's map. */
    protected static List<String> markers(Activity activity) {
        List<String> titles = new ArrayList<>();
        ViewGroup map = activity.findViewById(R.id.trip_map);
        // A missing map gives an empty list. Each child is cast to TextView, so a child of another
        // type throws ClassCastException.
        for (int i = 0; map != null && i < map.getChildCount(); i++) {
            titles.add(((TextView) map.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** The body of a GET from the app's server as that driver. */
    protected String get(String path, String driver) throws IOException {
        // Uses the same host string the server was started on in startServer().
        HttpURLConnection connection = (HttpURLConnection) new URL(application.getString(R.string.api_host) + path).openConnection();
        // The token is a fixed prefix followed by the driver id, so each call acts as exactly that
        // driver.
        connection.setRequestProperty("Authorization", "OAuth stand-in-token-" + driver);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Posts a trip of that driver, of a minute's length from start, as the app does. */
    protected void postTrip(String driver, String start, int score, double distance) throws IOException {
        // Reads characters 14 and 15 of start as a two-digit number and adds one. For example, a
        // start whose minutes read 15 gets an end reading 16. Starts must therefore have minutes
        // of 58 or less for the result to stay two digits.
        String end = start.substring(0, 14) + String.format("%02d", Integer.parseInt(start.substring(14, 16)) + 1) + start.substring(16);
        // fuelEfficiency is fixed at 15.0, and idle times and accelerations are sent empty.
        String trip = "{\"userid\":\"" + driver + "\",\"startTime\":\"" + start + "\",\"endTime\":\"" + end
                + "\",\"score\":" + score + ",\"distance\":" + distance + ",\"fuelEfficiency\":15.0,"
                + "\"idleTimes\":[],\"accelerations\":[]}";
        HttpURLConnection connection = (HttpURLConnection) new URL(application.getString(R.string.api_host) + "/trips").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "OAuth stand-in-token-" + driver);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(trip.getBytes(StandardCharsets.UTF_8));
        }
        // The server must answer 201, and any other code fails the test.
        assertTrue(connection.getResponseCode() == 201);
    }
}
