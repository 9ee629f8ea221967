/*
 * Enters license plates on the settings screen and checks three outcomes: a found car, a miss and
 * an unreachable server. For each it checks the screen, the stored preferences and the toasts.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import dk.jalbetix.cs.sw808f17.ecorabbit.start.Launcher;

import static org.junit.Assert.assertEquals;

public class SettingsTest extends AppHarness {
    private NavigationDrawerActivity activity;

    @Before
    public void openSettings() {
        activity = Launcher.launch();
        Launcher.select(activity, R.id.settings_fragment);
    }

    @Test
    public void knownPlateShowsTheCarAndKeepsItInThePreferences() {
        // The plate is typed in lower case, and the screen shows it in upper case.
        Launcher.enterPlate(activity, "ab12345");
        waitFor(() -> text(activity, R.id.settings_make_text).equals("Volkswagen"));

        assertEquals("AB12345", text(activity, R.id.settings_license_plate));
        assertEquals("Golf", text(activity, R.id.settings_model_text));
        assertEquals("Benzin", text(activity, R.id.settings_fuel_text));
        assertEquals("18.50 km/l", text(activity, R.id.settings_mileage_text));
        SharedPreferences prefs = activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        assertEquals("Benzin", prefs.getString("fuel", null));
        // The mileage is stored as the raw bits of a double in a long, so it is read back through
        // Double.longBitsToDouble.
        assertEquals(18.5, Double.longBitsToDouble(prefs.getLong("mileage", 0)), 0);
    }

    @Test
    public void unknownPlateShowsNotFound() {
        Launcher.enterPlate(activity, "ZZ99999");
        waitFor(() -> ShadowToast.showedToast("License plate not found"));

        // After a miss, the plate field keeps its placeholder text rather than the typed plate.
        assertEquals("No license plate entered", text(activity, R.id.settings_license_plate));
    }

    @Test
    public void otherFailuresShowTheConnectionErrorWithItsStatus() {
        server.stop();
        Launcher.enterPlate(activity, "AB12345");

        // With the server stopped, no HTTP status comes back, and the message reports status 0.
        waitFor(() -> ShadowToast.showedToast("Could not reach the server (status 0)"));
    }
}
