/*
 * Checks the world and friends tabs of the rankings against trips posted to the stub server,
 * reading each grid's rows through its adapter. The world tab lists trips, so one driver can
 * appear twice. The friends tab keeps one best trip per driver. Other tests stop the server or add
 * a driver that no lookup knows, then check that dialogs close and the grid keeps what was
 * resolved.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit;

import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.login.widget.ProfilePictureView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dk.jalbetix.cs.sw808f17.ecorabbit.fragments.ProfileFragment;
import dk.jalbetix.cs.sw808f17.ecorabbit.fragments.RankingsFragment;
import dk.jalbetix.cs.sw808f17.ecorabbit.start.Launcher;
import dk.jalbetix.cs.sw808f17.ecorabbit.stubs.AndroidHost;
import dk.jalbetix.cs.sw808f17.ecorabbit.stubs.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 9 and 10: the world and friends tabs of the rankings. */
public class RankingsTest extends AppHarness {
    private NavigationDrawerActivity activity;

    @Before
    public void signIn() {
        activity = Launcher.launch();
    }

    private void postTrips() throws Exception {
        // The arguments are driver id, start time, score and distance in km. Driver 1001, the
        // signed-in driver, has two trips here, scoring 500 and 200.
        postTrip("1002", "2026-12-01T10:00:00", 700, 5);
        postTrip("1001", "2026-12-02T10:00:00", 500, 5);
        postTrip("1003", "2026-12-03T10:00:00", 300, 5);
        postTrip("1001", "2026-12-04T10:00:00", 200, 5);
    }

    private GridView openTab(int tab, int grid) {
        Launcher.select(activity, R.id.ranking_fragment);
        ((TabLayout) activity.findViewById(R.id.rankings_tabs)).getTabAt(tab).select();
        // Gives the tab switch time to run, then waits for the adapter, because the list arrives
        // from the server after the tab shows.
        AndroidHost.run(100);
        GridView view = activity.findViewById(grid);
        waitFor(() -> view.getAdapter() != null);
        return view;
    }

    /** Each row as "rank name score", rank order. */
    private static List<String> rows(GridView grid) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            rows.add(((TextView) row.findViewById(R.id.ranking_rank)).getText() + " "
                    + ((TextView) row.findViewById(R.id.ranking_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.ranking_score)).getText());
        }
        // Sorting the text puts the rows in rank order for the single-digit ranks these tests
        // produce, so no check depends on the grid's layout order.
        rows.sort(null);
        return rows;
    }

    @Test
    public void worldTabRanksTheTop25TripsByNameAndATapOpensTheDriversProfile() throws Exception {
        postTrips();
        GridView grid = openTab(0, R.id.world_highscore_listView);

        assertEquals(Arrays.asList("1 Bo Nielsen 700", "2 Anna Jensen 500", "3 Carl Hansen 300", "4 Anna Jensen 200"), rows(grid));
        for (int i = 0; i < grid.getCount(); i++) {
            // The rank-1 row is found by its item's rank rather than by its position. Its picture
            // carries driver 1002's id, and tapping it opens that driver's profile.
            if (((RankData) grid.getItemAtPosition(i)).rank == 1) {
                View row = grid.getAdapter().getView(i, null, grid);
                assertEquals("1002", ((ProfilePictureView) row.findViewById(R.id.ranking_image)).getProfileId());
                grid.performItemClick(row, i, 0);
            }
        }
        waitFor(() -> text(activity, R.id.name_text_view).equals("Bo Nielsen"));
        assertTrue(shown(activity) instanceof ProfileFragment);

        activity.onBackPressed();
        AndroidHost.run(100);
        assertTrue(shown(activity) instanceof RankingsFragment);
        assertEquals("Rankings", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void friendsTabRanksTheBestTripOfTheDriverAndEachFriend() throws Exception {
        postTrips();
        GridView grid = openTab(1, R.id.friends_highscore_listView);

        // Driver 1003's 300 trip is absent because it is not among this driver's friends. The
        // signed-in driver's 200 trip is dropped in favour of its best, 500.
        assertEquals(Arrays.asList("1 Bo Nielsen 700", "2 Anna Jensen 500"), rows(grid));
    }

    @Test
    public void failedLookupsCloseTheDialogsAndTheGridsShowTheRest() throws Exception {
        postTrips();
        // Neither the server nor the Facebook API knows 1004, Anna's friend.
        postTrip("1004", "2026-12-05T10:00:00", 600, 5);
        GridView world = openTab(0, R.id.world_highscore_listView);
        // The unknown driver's 600 trip holds rank 2, so its row is missing. Later rows keep the
        // server's ranks 3, 4 and 5 instead of closing up.
        assertEquals(Arrays.asList("1 Bo Nielsen 700", "3 Anna Jensen 500", "4 Carl Hansen 300", "5 Anna Jensen 200"), rows(world));

        GridView friends = openTab(1, R.id.friends_highscore_listView);
        // The same gap appears here: the signed-in driver's best trip keeps rank 3 behind the
        // missing rank 2.
        assertEquals(Arrays.asList("1 Bo Nielsen 700", "3 Anna Jensen 500"), rows(friends));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void failedTopListsCloseTheirDialogsAndAreFetchedOnTheNextVisit() throws Exception {
        server.stop();
        Launcher.select(activity, R.id.ranking_fragment);
        ((TabLayout) activity.findViewById(R.id.rankings_tabs)).getTabAt(1).select();
        AndroidHost.run(100);
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));

        // A new server, started on the hosts read from the app's string resources, replaces the
        // stopped one so that later posts and fetches reach it.
        server = ApiServer.start(application.getString(R.string.api_host), application.getString(R.string.facebook_api_host));
        postTrips();
        // Leaving for the dashboard makes the next rankings selection a fresh visit. That visit
        // must fetch the lists again rather than keep the failed, empty result.
        Launcher.select(activity, R.id.dashbord_activity);
        GridView world = openTab(0, R.id.world_highscore_listView);
        assertEquals(4, world.getCount());
    }

    @Test
    public void friendsTabWithNoTripsClosesItsDialog() {
        GridView grid = openTab(1, R.id.friends_highscore_listView);

        // With no trips, the friends list comes back empty, yet openTab still saw an adapter set.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog.isShowing());
        assertEquals(0, grid.getCount());
    }
}
