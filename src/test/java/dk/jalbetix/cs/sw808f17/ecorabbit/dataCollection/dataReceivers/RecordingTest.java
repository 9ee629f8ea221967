/*
 * Checks the three recording receivers. CSVStoringReceiver and JsonStoringReceiver write readings
 * to a file in the app's files directory and return its contents, and TripDataReceiver gathers the
 * readings of each second into one row. Results are read back and matched row by row, with times
 * matched by pattern where they come from the clock.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers;

import android.app.Application;
import android.location.Location;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Stack;

import dk.jalbetix.cs.sw808f17.ecorabbit.TripDataReceiver;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.MassAirFlowResponse;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.RPMResponse;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.VehicleSpeedResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 13: recording for a caller. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private final Application context = RuntimeEnvironment.getApplication();

    private static Location location(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // A fixed time of 1000, so the location's CSV row can be matched exactly.
        location.setTime(1000);
        return location;
    }

    @Test
    public void csvReceiverWritesAHeaderAndOneRowAReading() {
        CSVStoringReceiver receiver = new CSVStoringReceiver(context);
        receiver.clear();
        receiver.receive(new RPMResponse(800));
        receiver.receive(new VehicleSpeedResponse(50));
        receiver.receive(new MassAirFlowResponse(4.5));
        receiver.receive(location(57.05, 9.92));

        String[] lines = receiver.getResult().split("\n");
        assertTrue(new File(context.getFilesDir(), "data_file.csv").exists());
        assertEquals("Time, RPM, Speed, MAF, ThrottlePos, Longitude, Latitude", lines[0]);
        // Each reading is one row: its time, then its value in its own column, with no trailing
        // commas for the columns after it.
        assertTrue(lines[1].matches("\\d+,800"));
        assertTrue(lines[2].matches("\\d+,,50.0"));
        assertTrue(lines[3].matches("\\d+,,,4.5"));
        // The location's row takes its time from the Location, 1000, and puts longitude before
        // latitude, as the header orders them.
        assertEquals("1000,,,,,9.92,57.05", lines[4]);
    }

    @Test
    public void jsonReceiverReadsBackAsOneJsonArray() throws Exception {
        JsonStoringReceiver receiver = new JsonStoringReceiver(context);
        // With no readings yet, the result parses as an empty JSON array.
        assertEquals(0, new JSONArray(receiver.getResult()).length());
        receiver.receive(new VehicleSpeedResponse(50));
        receiver.receive(new RPMResponse(800));
        receiver.receive(new MassAirFlowResponse(4.5));

        JSONArray entries = new JSONArray(receiver.getResult());
        assertTrue(new File(context.getFilesDir(), "data_file.json").exists());
        assertEquals(3, entries.length());
        assertEquals(50.0, entries.getJSONObject(0).getDouble("speed"), 0);
        // Entries keep the order of receipt; the RPM value sits under the key data.
        assertEquals(800, entries.getJSONObject(1).getInt("data"));
        assertEquals(4.5, entries.getJSONObject(2).getDouble("airflow"), 0);
    }

    @Test
    public void tripDataReceiverKeepsOneCsvRowASecond() throws Exception {
        TripDataReceiver receiver = new TripDataReceiver();
        // Starts just after a second begins, so that the first readings share it.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000 + 20);
        receiver.receive(new RPMResponse(800));
        receiver.receive(new VehicleSpeedResponse(50));
        // The RPM 900 replaces 800 in the same second's row.
        receiver.receive(new RPMResponse(900));
        Thread.sleep(1000);
        receiver.receive(location(57.05, 9.92));

        Stack<TripDataReceiver.Data> rows = receiver.getResult();
        assertEquals(2, rows.size());
        String first = rows.get(0).getCsvFormat();
        String second = rows.get(1).getCsvFormat();
        // These rows put latitude before longitude, unlike the CSVStoringReceiver rows above, and
        // each row ends in a newline.
        assertTrue(first, first.matches("\\d+,900,50.0,,,,,,\n"));
        assertTrue(second, second.matches("\\d+,,,,,,57.05,9.92,\n"));
        // The second row's time is one more than the first's, so a row's time counts whole
        // seconds.
        assertEquals(Long.parseLong(first.split(",")[0]) + 1, Long.parseLong(second.split(",")[0]));
    }
}
