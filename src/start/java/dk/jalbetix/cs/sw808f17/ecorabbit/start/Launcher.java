package dk.jalbetix.cs.sw808f17.ecorabbit.start;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

import dk.jalbetix.cs.sw808f17.ecorabbit.LoginActivity;
import dk.jalbetix.cs.sw808f17.ecorabbit.NavigationDrawerActivity;
import dk.jalbetix.cs.sw808f17.ecorabbit.R;
import dk.jalbetix.cs.sw808f17.ecorabbit.stubs.AndroidHost;
import dk.jalbetix.cs.sw808f17.ecorabbit.stubs.ApiServer;
import dk.jalbetix.cs.sw808f17.ecorabbit.stubs.Elm327Adapter;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start. Robolectric hosts the app, so this does the host's part: it starts the server
 * stand-in, pairs the stand-in OBD-II adapter, launches NavigationDrawerActivity, follows its login
 * request into LoginActivity, presses the login button, hands the result back and saves the screen
 * it ends on as target/start.png. Each name in the system property "screens" is then opened in
 * turn and saved as target/start-NAME.png: a drawer item (dashboard, rankings, statistics,
 * achievements, settings), "profile" (the drawer's header), "trip" (a short drive from the
 * dashboard to its trip view) or "plate=PLATE" (that plate entered in the settings).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private NavigationDrawerActivity activity;

    /**
     * Launches NavigationDrawerActivity with AuthenticationService bound, follows its login
     * request into LoginActivity as the system does, signs in there unless already signed in, and hands the result
     * back.
     */
    public static NavigationDrawerActivity launch() {
        AndroidHost.bindAuthentication();
        NavigationDrawerActivity activity = Robolectric.buildActivity(NavigationDrawerActivity.class).setup().get();
        AndroidHost.run(100);
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        shadowOf(loginActivity).setCallingActivity(activity.getComponentName());
        AndroidHost.run(100);
        if (!loginActivity.isFinishing()) {
            loginActivity.findViewById(R.id.login_facebook).performClick();
            AndroidHost.run(100);
        }
        ShadowActivity loginShadow = shadowOf(loginActivity);
        shadowOf(activity).receiveResult(login, loginShadow.getResultCode(), loginShadow.getResultIntent());
        AndroidHost.run(300);
        return activity;
    }

    /** Opens the drawer item with that id. */
    public static void select(Activity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        AndroidHost.run(100);
    }

    /** On the dashboard: presses the button, picks the first paired device, and presses again. */
    public static void startTrip(Activity activity) {
        activity.findViewById(R.id.dashboard_button).performClick();
        AndroidHost.run(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        activity.findViewById(R.id.dashboard_button).performClick();
        AndroidHost.run(100);
    }

    /** Enters the plate in the settings' dialog. */
    public static void enterPlate(Activity activity, String plate) {
        activity.findViewById(R.id.settings_licence_change).performClick();
        AndroidHost.run(200);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup custom = dialog.findViewById(android.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(plate);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** A GPS fix, 5 m accurate, at the given place. */
    public static void locate(Context context, double latitude, double longitude) {
        locate(context, latitude, longitude, 5);
    }

    /** A GPS fix, as accurate as given in metres, at the given place. */
    public static void locate(Context context, double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    @Test
    public void start() throws IOException {
        Application application = RuntimeEnvironment.getApplication();
        ApiServer server = ApiServer.start(application.getString(R.string.api_host), application.getString(R.string.facebook_api_host));

        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:1D:A5:68:98:8B");
        shadowOf(device).setName("OBDII");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        Elm327Adapter adapter = new Elm327Adapter(device, new Elm327Adapter.Drive() {
            @Override
            public double speed(double seconds) {
                return Math.min(60, seconds * 12);
            }

            @Override
            public double rpm(double seconds) {
                return 800 + Math.min(1700, seconds * 340);
            }
        });
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = launch();
        save("start");

        for (String screen : System.getProperty("screens", "").split(",")) {
            if (screen.isEmpty()) {
                continue;
            }
            open(screen);
            AndroidHost.run(1000);
            save("start-" + screen);
        }
        adapter.close();
        AndroidHost.stopAll();
        server.stop();
    }

    private void open(String screen) {
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        switch (screen) {
            case "profile":
                navigation.getHeaderView(0).performClick();
                return;
            case "trip":
                drive();
                return;
        }
        if (screen.startsWith("plate=")) {
            open("settings");
            enterPlate(activity, screen.substring("plate=".length()));
            return;
        }
        Menu menu = navigation.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equalsIgnoreCase(screen)) {
                select(activity, menu.getItem(i).getItemId());
            }
        }
    }

    /** Picks the adapter, drives for a few seconds with located ends, and ends the trip. */
    private void drive() {
        open("dashboard");
        startTrip(activity);
        final Button button = activity.findViewById(R.id.dashboard_button);
        AndroidHost.runUntil(() -> button.getText().toString().equals(activity.getString(R.string.dashboard_end_trip_text)), 15000);
        locate(activity, 57.0488, 9.9217);
        AndroidHost.run(5000);
        button.performClick();
        AndroidHost.run(200);
        locate(activity, 57.0530, 9.9120);
    }

    private void save(String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
