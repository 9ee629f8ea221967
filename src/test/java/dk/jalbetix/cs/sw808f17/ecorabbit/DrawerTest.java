/*
 * Drives the signed-in navigation drawer through its menu items, its header and the back key, and
 * checks which fragment is shown and what the toolbar title reads. Each test starts from the
 * activity that Launcher.launch returns. AndroidHost.run or waitFor gives posted or asynchronous
 * work time before the checks.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit;

import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;

import dk.jalbetix.cs.sw808f17.ecorabbit.fragments.AchievementsFragment;
import dk.jalbetix.cs.sw808f17.ecorabbit.fragments.DashboardFragment;
import dk.jalbetix.cs.sw808f17.ecorabbit.fragments.ProfileFragment;
import dk.jalbetix.cs.sw808f17.ecorabbit.fragments.RankingsFragment;
import dk.jalbetix.cs.sw808f17.ecorabbit.fragments.SettingsFragment;
import dk.jalbetix.cs.sw808f17.ecorabbit.fragments.TripsTabFragment;
import dk.jalbetix.cs.sw808f17.ecorabbit.start.Launcher;
import dk.jalbetix.cs.sw808f17.ecorabbit.stubs.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DrawerTest extends AppHarness {
    private NavigationDrawerActivity activity;

    @Before
    public void signIn() {
        activity = Launcher.launch();
    }

    private void select(int item) {
        Launcher.select(activity, item);
    }

    private CharSequence title() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle();
    }

    @Test
    public void eachItemOpensItsScreenWithItsTitle() {
        // The three arrays are parallel: index i holds a menu item, the title it must set and the
        // fragment class it must show. This is why the statistics item is expected to show
        // TripsTabFragment.
        int[] items = {R.id.ranking_fragment, R.id.statistics_fragment, R.id.achievement_fragment, R.id.settings_fragment, R.id.dashbord_activity};
        String[] titles = {"Rankings", "Statistics", "Achievements", "Settings", "Dashboard"};
        Class<?>[] screens = {RankingsFragment.class, TripsTabFragment.class, AchievementsFragment.class, SettingsFragment.class, DashboardFragment.class};
        for (int i = 0; i < items.length; i++) {
            select(items[i]);
            assertEquals(titles[i], title());
            assertEquals(screens[i], shown(activity).getClass());
        }
    }

    @Test
    public void headerOpensTheDriversOwnProfile() {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0).performClick();
        // The profile fills in its name asynchronously, so the title and the fragment are checked
        // only after the driver's name appears.
        waitFor(() -> text(activity, R.id.name_text_view).equals("Anna Jensen"));

        assertEquals("Profile", title());
        assertTrue(shown(activity) instanceof ProfileFragment);
    }

    @Test
    public void backGoesFromADrawerScreenToTheDashboardAndFromThereOut() {
        select(R.id.statistics_fragment);
        select(R.id.settings_fragment);

        // Two screens were opened before this, yet one back press lands on the dashboard, not on
        // statistics. Back from a drawer screen does not step through earlier screens.
        activity.onBackPressed();
        AndroidHost.run(100);
        assertTrue(shown(activity) instanceof DashboardFragment);
        assertEquals("Dashboard", title());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
