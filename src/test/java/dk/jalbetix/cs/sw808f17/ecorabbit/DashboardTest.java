/*
 * Drives the dashboard end to end. Each test pairs the OBD device and a headset, signs in through
 * Launcher.launch, and then presses the dashboard button, picks a device and checks OBDService,
 * its notification, toasts, the trip view and the adapter's log of received commands. The fuel
 * type is set beforehand in shared preferences by storeFuel. Locations are fed through
 * Launcher.locate, and the posted trip is read back from the server as its driver.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.widget.Button;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import dk.jalbetix.cs.sw808f17.ecorabbit.fragments.TripFragment;
import dk.jalbetix.cs.sw808f17.ecorabbit.start.Launcher;
import dk.jalbetix.cs.sw808f17.ecorabbit.stubs.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 to 6: starting a trip, polling the adapter and ending the trip. */
public class DashboardTest extends AppHarness {
    private NavigationDrawerActivity activity;
    private Button button;
    private android.bluetooth.BluetoothDevice obd;

    @Before
    public void openDashboard() {
        obd = pairAdapter();
        // The tests use the dashboard button right after launch, without selecting the dashboard
        // in the drawer.
        activity = Launcher.launch();
        button = activity.findViewById(R.id.dashboard_button);
    }

    private void storeFuel(String fuel) {
        // apply() updates the in-memory preferences at once, so the next press already sees the
        // fuel type.
        activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit().putString("fuel", fuel).apply();
    }

    private void press() {
        button.performClick();
        // Runs the host for 100 ms so the work posted by the click, such as showing the dialog,
        // happens.
        AndroidHost.run(100);
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Picks the adapter in the dialog and starts the trip. */
    private void start() {
        Launcher.startTrip(activity);
    }

    private void waitForAnswer() {
        // The button switches to End trip once the trip is running with the adapter answering.
        waitFor(() -> button.getText().toString().equals("End trip"));
    }

    /** Waits until the adapter has received the command after the given number of commands. */
    private void waitForCommand(int after, String command) {
        waitFor(() -> {
            // A copy is taken so the sublist is cut from one fixed snapshot of the log.
            List<String> commands = new ArrayList<>(adapter.commands());
            // Only commands logged at index after or later count. For example, with after = 12 and
            // 15 logged, entries 12 to 14 are searched. Math.min keeps the start in range when the
            // log is shorter.
            return commands.subList(Math.min(after, commands.size()), commands.size()).contains(command);
        });
    }

    @Test
    public void noStoredFuelTypeWarnsAndGoesOnWithPetrol() {
        press();

        // The press still goes on to open the device dialog, so petrol is assumed rather than the
        // trip refused.
        assertTrue(ShadowToast.showedToast("No fuel type set: using petrol. Enter your plate in the settings."));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unknownFuelTypeWarnsAndStartsNoTrip() {
        storeFuel("Electric");
        press();

        // The stored value appears upper-cased in the message: Electric is shown as ELECTRIC.
        assertTrue(ShadowToast.showedToast("Fuel type ELECTRIC is not supported"));
        // No dialog at all means the device picker was never opened.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void dialogListsThePairedDevicesAndTheChoiceStartsTheTrip() {
        storeFuel("Benzin");
        press();
        Dialog devices = ShadowDialog.getLatestDialog();
        ListView list = ((AlertDialog) devices).getListView();
        // Both paired devices are listed, the OBD device and the headset.
        assertEquals(2, list.getCount());
        // Picking a device alone starts no service. The second press starts it.
        assertFalse(AndroidHost.isRunning(OBDService.class));

        list.performItemClick(null, 0, 0);
        assertFalse(devices.isShowing());
        press();

        assertTrue(AndroidHost.isRunning(OBDService.class));
        assertEquals("Recording your trip", shadowOf(shadowOf(notifications()).getAllNotifications().get(0)).getContentText());
        waitForAnswer();
        // 2.5 s of polling lets speed, distance and the clock update, and the clock then reads
        // between 0:01 and 0:03.
        AndroidHost.run(2500);
        assertEquals("50", text(activity, R.id.dashboard_num_speed));
        assertTrue(Double.parseDouble(text(activity, R.id.dashboard_num_distancet)) > 0);
        assertTrue(text(activity, R.id.dashboard_num_time).matches("0:0[123]"));
        // The score rose from nothing: its circle turns to the rising colours.
        assertTrue(activity.findViewById(R.id.dashboard_score).getBackground() instanceof TransitionDrawable);
        List<String> commands = adapter.commands();
        // The first nine commands received are, in order, the adapter setup commands followed by
        // the first three polls.
        assertEquals(List.of("ATZ", "ATL0", "ATE0", "ATH0", "ATS0", "ATSP0", "010C", "010D", "0110"), commands.subList(0, 9));
    }

    @Test
    public void silentAdapterForTenSecondsStopsTheServiceAndIsForgotten() {
        storeFuel("Diesel");
        // A silent adapter answers nothing, and waitFor's 15 s leaves room for the service to give
        // up on it.
        adapter.setSilent(true);
        start();

        waitFor(() -> ShadowToast.showedToast("Could not find the OBD-II adapter"));
        AndroidHost.run(100);
        assertFalse(AndroidHost.isRunning(OBDService.class));
        assertEquals(0, shadowOf(notifications()).size());

        // Reset so the check below sees only a new dialog. A dialog on the next press shows the
        // chosen device was forgotten rather than reused.
        ShadowDialog.reset();
        press();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noDataReconnectsWithAFreshCommandQueue() {
        storeFuel("Benzin");
        start();
        waitForAnswer();
        waitForCommand(0, "010D");

        // Counting from here makes waitForCommand ignore the commands of the first connection.
        int before = adapter.commands().size();
        adapter.answerNoData();
        waitForCommand(before, "ATZ");
        waitForCommand(before, "ATSP0");
        waitForCommand(before, "010C");
        // The service is still running after the reset, so the trip goes on.
        assertTrue(AndroidHost.isRunning(OBDService.class));
        // The reset closed the old connection on purpose: no loss is shown.
        assertFalse(ShadowToast.showedToast("Connection to the OBD-II adapter lost"));
    }

    @Test
    public void lostConnectionShowsAMessageAndReconnects() {
        storeFuel("Benzin");
        start();
        waitForAnswer();

        adapter.dropConnection();
        waitFor(() -> ShadowToast.showedToast("Connection to the OBD-II adapter lost"));
        // The adapter took a new connection: the old one ended with the drop.
        waitForCommand(adapter.commands().size(), "010C");
        assertTrue(AndroidHost.isRunning(OBDService.class));
    }

    @Test
    public void failedConnectionStopsTheService() throws Exception {
        storeFuel("Benzin");
        // Closing the adapter first stops it answering, and closing the device's socket next makes
        // the connect fail.
        adapter.close();
        // A closed socket fails to connect.
        obd.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")).close();
        start();

        waitFor(() -> shadowOf(notifications()).size() == 0);
        // No command was logged because no connection was ever made.
        assertTrue(adapter.commands().isEmpty());
    }

    @Test
    public void startRedeliveredToANewProcessConnectsToNothing() throws Exception {
        // With the static receiver null, as in a process started only to redeliver the intent, the
        // service must not connect to the adapter.
        Field receiver = OBDService.class.getDeclaredField("receiver");
        receiver.setAccessible(true);
        receiver.set(null, null);
        Intent redelivered = new Intent(activity, OBDService.class).putExtra("dk.jalbetix.cs.sw808f17.ecorabbit.extra.BluetoothDevice", obd);

        // START_FLAG_REDELIVERY marks the intent as one redelivered after the process ended. The
        // service is created, started and destroyed in one chain.
        Robolectric.buildService(OBDService.class, redelivered).create().startCommand(Service.START_FLAG_REDELIVERY, 1).destroy();
        AndroidHost.run(500);

        assertTrue(adapter.commands().isEmpty());
    }

    @Test
    public void tripEndedWithoutTheLocationPermissionOpensItsView() {
        storeFuel("Benzin");
        start();
        waitForAnswer();
        // Denied after the trip started, so only the ending path runs without the permission.
        shadowOf(application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        press();

        waitFor(() -> shown(activity) instanceof TripFragment);
        // The trip view opens, and no dialog is left waiting for a location.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void dashboardOpenedAgainDuringATripEndsItWithItsStartLocation() {
        storeFuel("Benzin");
        start();
        waitForAnswer();
        // The start fix arrives while the dashboard is shown. Leaving it for settings and coming
        // back must keep that start location for the Start marker.
        Launcher.locate(activity, 57.0488, 9.9217);
        AndroidHost.run(500);
        Launcher.select(activity, R.id.settings_fragment);
        Launcher.select(activity, R.id.dashbord_activity);

        // The button is looked up again, because the stored reference belongs to the dashboard
        // view that was left.
        activity.findViewById(R.id.dashboard_button).performClick();
        AndroidHost.run(100);
        Launcher.locate(activity, 57.0530, 9.9120);
        waitFor(() -> markers(activity).size() >= 2);
        assertEquals(List.of("Start", "End"), markers(activity).subList(0, 2));
    }

    @Test
    public void endingATripWaitsForAFixPostsTheTripAndOpensItsView() throws Exception {
        storeFuel("Benzin");
        start();
        waitForAnswer();
        Launcher.locate(activity, 57.0488, 9.9217);
        AndroidHost.run(2000);

        press();
        // Pressing end stops OBDService at once, and the trip then waits for an end fix behind the
        // progress dialog.
        assertFalse(AndroidHost.isRunning(OBDService.class));
        ProgressDialog finalizing = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Finalizing trip…", shadowOf(finalizing).getMessage());
        // A poor fix is taken only 10 s after the end.
        Launcher.locate(activity, 57.0, 9.9, 50);
        // 9 s after the end, the poor fix has still not been taken, so the dialog stays up.
        AndroidHost.run(9000);
        assertTrue(finalizing.isShowing());
        AndroidHost.run(1500);

        // Past the 10 s mark, this 50 m fix is taken. The end latitude checked below shows it was
        // this fix, not the earlier one.
        Launcher.locate(activity, 57.0530, 9.9120, 50);
        waitFor(() -> shown(activity) instanceof TripFragment);
        assertFalse(finalizing.isShowing());
        waitFor(() -> markers(activity).size() >= 2);
        assertEquals(List.of("Start", "End"), markers(activity).subList(0, 2));
        // The trip was posted once, under the signed-in driver's id, with the last fix as its end
        // location.
        JSONArray trips = new JSONArray(get("/trips", "1001"));
        assertEquals(1, trips.length());
        assertEquals("1001", trips.getJSONObject(0).getString("userid"));
        assertEquals(57.0530, trips.getJSONObject(0).getJSONObject("endLocation").getDouble("latitude"), 1e-9);
    }
}
