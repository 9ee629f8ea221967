/*
 * Checks the statistics list, a trip's detail, the profile totals and the achievements grid
 * against trips posted to the stub server. open launches a signed-in drawer and selects one menu
 * item. Each test then waits for the server's answer to reach the views before it asserts. One
 * test instead holds the server back so that it leaves a screen before the answer comes.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit;

import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.login.widget.ProfilePictureView;

import org.junit.Test;

import dk.jalbetix.cs.sw808f17.ecorabbit.fragments.SettingsFragment;
import dk.jalbetix.cs.sw808f17.ecorabbit.fragments.TripFragment;
import dk.jalbetix.cs.sw808f17.ecorabbit.start.Launcher;
import dk.jalbetix.cs.sw808f17.ecorabbit.stubs.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 8, 11 and 12: statistics, profile and achievements, as the server holds them. */
public class ServerScreensTest extends AppHarness {
    private NavigationDrawerActivity activity;

    private void open(int item) {
        activity = Launcher.launch();
        Launcher.select(activity, item);
    }

    /**
     * Reads a text view inside a given row or item, alongside the harness's form that takes the
     * activity.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void statisticsListTheDriversTripsNewestFirstAndATapOpensOne() throws Exception {
        postTrip("1001", "2026-12-01T10:00:00", 300, 10);
        postTrip("1001", "2026-12-05T08:30:00", 400, 20);
        postTrip("1002", "2026-12-06T09:00:00", 700, 5);
        open(R.id.statistics_fragment);

        ListView list = activity.findViewById(R.id.trips_tab_listView);
        waitFor(() -> list.getAdapter() != null);
        // Only the two trips of driver 1001, the signed-in driver, are listed. The other driver's
        // trip is left out.
        assertEquals(2, list.getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("05/12/2026 08:30", text(newest, R.id.trips_tab_date));
        assertEquals("0:01:00", text(newest, R.id.trips_tab_duration));
        assertEquals("400", text(newest, R.id.trips_tab_score));
        // The older trip, scored 300, comes second, so the list runs newest first.
        assertEquals("300", text(list.getAdapter().getView(1, null, list), R.id.trips_tab_score));

        list.performItemClick(newest, 0, 0);
        AndroidHost.run(100);
        assertTrue(shown(activity) instanceof TripFragment);
        // The tapped trip was posted with 20 km, and it is shown with two decimals.
        assertEquals("20.00 km", text(activity, R.id.trip_distance_num));
    }

    @Test
    public void statisticsLeftBeforeTheServerAnswersKeepTheAppRunning() {
        activity = Launcher.launch();
        // Holding the server keeps its answer back until the list has been left.
        synchronized (server) {
            Launcher.select(activity, R.id.statistics_fragment);
            Launcher.select(activity, R.id.settings_fragment);
        }
        // After the monitor is released, a full second lets the late answer arrive while
        // SettingsFragment is shown. That fragment must still be shown.
        AndroidHost.run(1000);

        assertTrue(shown(activity) instanceof SettingsFragment);
    }

    @Test
    public void profileShowsTheDriversTotalsNameAndPicture() throws Exception {
        postTrip("1001", "2026-12-01T10:00:00", 300, 10);
        postTrip("1001", "2026-12-02T10:00:00", 500, 20);
        postTrip("1002", "2026-12-03T10:00:00", 700, 5);
        activity = Launcher.launch();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0).performClick();

        // The name and the totals can arrive separately, so the test waits for both before reading
        // any value.
        waitFor(() -> text(activity, R.id.name_text_view).equals("Anna Jensen") && !text(activity, R.id.total_trips_value).isEmpty());
        // Rank 2 follows from the other driver's 700 beating this driver's best, 500. The totals
        // cover only this driver: 10 + 20 = 30 km, two trips, and an average score of (300 + 500)
        // / 2 = 400.
        assertEquals("2", text(activity, R.id.world_rank_value));
        assertEquals("30.00 km", text(activity, R.id.total_distance_value));
        assertEquals("2", text(activity, R.id.total_trips_value));
        assertEquals("0:02:00", text(activity, R.id.total_time_value));
        assertEquals("15.00 km/l", text(activity, R.id.average_fuel_consumption_value));
        assertEquals("400.00", text(activity, R.id.average_score_value));
        assertEquals("1001", ((ProfilePictureView) activity.findViewById(R.id.profile_picture_facebook)).getProfileId());
    }

    @Test
    public void achievementsShowTheAchievedOnesFirst() throws Exception {
        // A first trip and 150 km, but no score above 500: the second of the three is not achieved.
        postTrip("1001", "2026-12-01T10:00:00", 100, 150);
        open(R.id.achievement_fragment);

        GridLayout grid = activity.findViewById(R.id.achievement_gridlayout);
        waitFor(() -> grid.getChildCount() == 3);
        String[] texts = {"First trip", "100 km driven", ""};
        for (int i = 0; i < 3; i++) {
            ViewGroup item = (ViewGroup) grid.getChildAt(i);
            assertEquals(texts[i], text(item, R.id.achievement_text));
            ImageView image = item.findViewById(R.id.achievement_image);
            // Achieved items come first and carry a picture. The one not achieved sits last, with
            // empty text and no drawable.
            if (i < 2) {
                assertNotNull(image.getDrawable());
            } else {
                assertNull(image.getDrawable());
            }
        }
    }
}
