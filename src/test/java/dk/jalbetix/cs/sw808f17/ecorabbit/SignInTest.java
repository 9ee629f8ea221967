/*
 * Checks the sign-in path between NavigationDrawerActivity and LoginActivity. The drawer requests
 * a login, and the result code of LoginActivity tells the drawer whether to carry on or finish.
 * startLogin plays the system's part by building LoginActivity from the drawer's pending request.
 * Results are handed back to the drawer by hand with receiveResult.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.facebook.login.widget.ProfilePictureView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import dk.jalbetix.cs.sw808f17.ecorabbit.fragments.DashboardFragment;
import dk.jalbetix.cs.sw808f17.ecorabbit.start.Launcher;
import dk.jalbetix.cs.sw808f17.ecorabbit.stubs.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppHarness {
    @Test
    public void loginButtonSignsInAndTheDrawerOpensOnTheDashboardWithTheDriver() {
        NavigationDrawerActivity activity = Launcher.launch();

        assertEquals("Dashboard", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertTrue(shown(activity) instanceof DashboardFragment);
        View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Anna Jensen", ((TextView) header.findViewById(R.id.profile_facebook_name)).getText());
        assertEquals("1001", ((ProfilePictureView) header.findViewById(R.id.profile_picture_facebook)).getProfileId());
    }

    @Test
    public void signedInDriverGetsNoLoginScreen() {
        // Launching signs the driver in, so the second drawer still requests a login, but
        // LoginActivity then finishes at once with RESULT_OK.
        Launcher.launch();

        Activity login = startLogin(Robolectric.buildActivity(NavigationDrawerActivity.class).setup().get());

        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void backOnTheLoginScreenClosesTheApp() {
        AndroidHost.bindAuthentication();
        NavigationDrawerActivity activity = Robolectric.buildActivity(NavigationDrawerActivity.class).setup().get();
        Activity login = startLogin(activity);
        assertFalse(login.isFinishing());

        login.onBackPressed();
        // Whatever result code the back press left is handed to the drawer, and the drawer must
        // finish on it.
        shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivity(), shadowOf(login).getResultCode(), null);

        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginHandsItsResultBackAndTheDrawerStartedAgainAsksForNoOtherLogin() {
        AndroidHost.bindAuthentication();
        ActivityController<NavigationDrawerActivity> drawer = Robolectric.buildActivity(NavigationDrawerActivity.class).setup();
        Activity login = startLogin(drawer.get());
        // Pausing and stopping matches the drawer being hidden behind the login screen. The next
        // line takes its request off the queue so that it can be answered later.
        drawer.pause().stop();
        Intent request = shadowOf(drawer.get()).getNextStartedActivityForResult().intent;
        // Clearing the started activities lets the later null checks see only starts made after
        // this point.
        shadowOf(application).clearNextStartedActivities();
        login.findViewById(R.id.login_facebook).performClick();
        AndroidHost.run(100);
        assertNull(shadowOf(login).getNextStartedActivity());

        // The system hands the drawer the result as it starts it again, before the binding answers.
        shadowOf(drawer.get()).receiveResult(request, shadowOf(login).getResultCode(), null);
        drawer.restart().resume();
        AndroidHost.run(100);

        assertTrue(shown(drawer.get()) instanceof DashboardFragment);
        // The result delivered before the restart is enough, so no second login request is queued.
        assertNull(shadowOf(drawer.get()).getNextStartedActivityForResult());
    }

    /** Follows the activity's login request into LoginActivity, as the system does. */
    private static Activity startLogin(NavigationDrawerActivity activity) {
        // Lets the drawer issue its login request first. Peeking leaves that request queued for
        // callers that read it again.
        AndroidHost.run(100);
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        Activity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        shadowOf(login).setCallingActivity(activity.getComponentName());
        AndroidHost.run(100);
        return login;
    }
}
