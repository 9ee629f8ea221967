/*
 * Hosts the app's main screen. Each start binds the authentication service, whose connection
 * callback asks for a login, and a successful login result builds the toolbar, drawer, Facebook
 * header and dashboard fragment. Drawer items and the header click each clear the fragment back
 * stack and swap one new fragment into the frame container, setting a matching toolbar title. Back
 * closes an open drawer, finishes when nothing is stacked, or pops the top entry, with a "profile"
 * entry replaced by rankings instead. Results from the login screen, the Bluetooth device picker
 * and the drive screen update the shared bluetoothDevice state.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.facebook.login.widget.ProfilePictureView;

import dk.jalbetix.cs.sw808f17.ecorabbit.fragments.AchievementsFragment;
import dk.jalbetix.cs.sw808f17.ecorabbit.fragments.DashboardFragment;
import dk.jalbetix.cs.sw808f17.ecorabbit.fragments.ProfileFragment;
import dk.jalbetix.cs.sw808f17.ecorabbit.fragments.RankingsFragment;
import dk.jalbetix.cs.sw808f17.ecorabbit.fragments.SettingsFragment;
import dk.jalbetix.cs.sw808f17.ecorabbit.fragments.TripsTabFragment;

public class NavigationDrawerActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {
    private static final String TAG = "NavigationActivity";

    /**
     * Request codes are matched against requestCode in onActivityResult to tell which screen
     * answered.
     */
    private static final int REQUEST_LAUNCH_MAIN = 13523;
    private static final int REQUEST_BLUETOOTH_DEVICE = 0x10;

    /**
     * Result codes from the drive screen, each picking a branch of the REQUEST_LAUNCH_MAIN case;
     * they must differ from Activity.RESULT_OK (-1) and RESULT_CANCELED (0), which these positive
     * values do.
     */
    private static final int RESULT_BLUETOOTH_DEVICE_NOT_FOUND = 0x3c45;
    private static final int RESULT_DRIVE_STARTED = 0x4d70;
    private static final int RESULT_DRIVE_STOPPED = 0x4d6f;
    @SuppressWarnings("FieldCanBeLocal")
    private static final short PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 2343;

    /**
     * Sent by requestLogin and checked first in onActivityResult.
     */
    private static final int LOGIN_REQUEST = 0x3084;

    /**
     * Set in onServiceConnected; authenticationBound records whether onStop has a binding to
     * release.
     */
    private AuthenticationService authenticationService;
    /**
     * A single holder for the whole activity life; onActivityResult moves it between OBDSelected
     * and Running and stores the picked adapter address in it.
     */
    private final BluetoothDevice bluetoothDevice = new BluetoothDevice();
    private boolean authenticationBound = false;

    /**
     * Must run after setContentView(R.layout.navigation_drawer), since every findViewById here
     * looks for views in that layout; it is called only from a successful login result.
     */
    private void drawerWork() {
        Toolbar toolbar = findViewById(R.id.toolbar);


        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.dashboard_fragment);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setCheckedItem(R.id.dashbord_activity);
        // The header is inflated in code and given this activity as its click listener, so a tap
        // on it reaches onClick, which opens the profile fragment.
        View headerLayout = navigationView.inflateHeaderView(R.layout.nav_header_main);
        headerLayout.setOnClickListener(this);
        //Facebook

        com.facebook.Profile profile = com.facebook.Profile.getCurrentProfile();

        // Needs a current Facebook profile after login: its id drives the picture view and its
        // name fills the header text.
        ProfilePictureView profilePictureView = headerLayout.findViewById(R.id.profile_picture_facebook);
        profilePictureView.setProfileId(profile.getId());
        TextView profileName = headerLayout.findViewById(R.id.profile_facebook_name);
        profileName.setText(profile.getName());

        // The dashboard goes in without addToBackStack, so the stack stays empty and Back from it
        // finishes the activity; commitAllowingStateLoss lets the commit go through even when
        // state was already saved before onActivityResult ran.
        Fragment fragment = new DashboardFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frame_container, fragment)
                .commitAllowingStateLoss();

    }

    /**
     * Dispatches on the request code. For example, a drive screen answering
     * RESULT_BLUETOOTH_DEVICE_NOT_FOUND opens the device picker under REQUEST_BLUETOOTH_DEVICE,
     * and the picker's RESULT_OK then lands in the second branch, which stores the chosen address
     * with state OBDSelected.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("NavDrawActivity", "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");


        if (requestCode == LOGIN_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "onActivityResult: RESULT_OK");
                // Swapping in the drawer layout replaces the login layout; drawerWork depends on
                // the views it contains.
                setContentView(R.layout.navigation_drawer);
                drawerWork();
            } else {
                // With no drawer built, onBackPressed reaches finish() whenever the back stack is
                // empty, so a login that does not return RESULT_OK ends this activity; the login
                // layout is still set in the meantime.
                onBackPressed();
                Log.d(TAG, "onActivityResult: NOT RESULT_OK");
                setContentView(R.layout.activity_login);
            }
        } else if (requestCode == REQUEST_BLUETOOTH_DEVICE) {
            if (resultCode == Activity.RESULT_OK) {
                // data is read only under RESULT_OK. The picker returns a platform
                // android.bluetooth.BluetoothDevice in the "btDevice" extra, and only its address
                // is copied into the app's own BluetoothDevice holder.
                final android.bluetooth.BluetoothDevice btDevice = data.getParcelableExtra("btDevice");
                bluetoothDevice.setObdAddress(btDevice.getAddress());
                bluetoothDevice.setState(BluetoothDevice.State.OBDSelected);
            }
        } else if (requestCode == REQUEST_LAUNCH_MAIN) {
            // Drive start and stop toggle the holder between Running and OBDSelected; any other
            // code, RESULT_CANCELED included, leaves it unchanged.
            switch (resultCode) {
                case RESULT_DRIVE_STARTED:
                    bluetoothDevice.setState(BluetoothDevice.State.Running);
                    break;
                case RESULT_DRIVE_STOPPED:
                    bluetoothDevice.setState(BluetoothDevice.State.OBDSelected);
                    break;
                case RESULT_BLUETOOTH_DEVICE_NOT_FOUND:
                    Intent intent = new Intent(this, SelectBluetoothDeviceActivity.class);
                    startActivityForResult(intent, REQUEST_BLUETOOTH_DEVICE);
                    break;
                default:
                    break;
            }
        } else {
            // The superclass routes results of requests that fragments started back to those
            // fragments.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }



    /**
     * Order matters: an open drawer is closed first, so a Back press never changes fragments while
     * the drawer is showing.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // With no drawer yet (a cancelled login), Back does what it does with the drawer closed.
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        } else {
            FragmentManager fragmentManager =  getSupportFragmentManager();
            FragmentManager.BackStackEntry topEntry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);

            //Updates the Toolbar title; going back from the profile returns to the ranking fragment
            if(topEntry.getName()==null){
                Toolbar toolbar = findViewById(R.id.toolbar);

                toolbar.setTitle(R.string.dashboard_fragment);
                NavigationView navigationView = findViewById(R.id.nav_view);
                navigationView.setCheckedItem(R.id.dashbord_activity);
            }
            else {
                // For example, a stack whose top is "profile" ends up holding one unnamed rankings
                // entry, so a second Back pops it and shows the dashboard.
                if (topEntry.getName().equals("profile")) {
                    Fragment fragment = new RankingsFragment();
                    Toolbar toolbar = findViewById(R.id.toolbar);
                    toolbar.setTitle(R.string.ranking_fragment);
                    drawer.closeDrawer(GravityCompat.START);
                    // A null name with the inclusive flag pops every entry, so the stack never
                    // holds more than one.
                    fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    fragmentManager.beginTransaction()
                            .replace(R.id.frame_container, fragment)
                            .addToBackStack(null)
                            .commitAllowingStateLoss();
                    // Returning skips the plain pop below, which would otherwise undo the rankings
                    // entry just added.
                    return;
                }
            }

            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Maps each drawer item id to a new fragment and toolbar title. An id outside the five cases
     * leaves fragment null, so nothing is swapped, and returning false tells NavigationView not to
     * show that item as selected.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Fragment fragment = null;
        Toolbar toolbar = findViewById(R.id.toolbar);
        switch (id) {
            case R.id.dashbord_activity:
                fragment = new DashboardFragment();
                toolbar.setTitle(R.string.dashboard_fragment);
                break;
            case R.id.ranking_fragment:
                fragment = new RankingsFragment();
                toolbar.setTitle(R.string.ranking_fragment);
                break;
            case R.id.statistics_fragment:
                fragment = new TripsTabFragment();
                toolbar.setTitle(R.string.statistics_fragment);
                break;
            case R.id.achievement_fragment:
                fragment = new AchievementsFragment();
                toolbar.setTitle(R.string.achievements_fragment);
                break;
            case R.id.settings_fragment:
                fragment = new SettingsFragment();
                toolbar.setTitle(R.string.settings_fragment);
                break;
        }

        if (fragment != null) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Clearing the stack first means Back from any drawer page goes straight to the
            // dashboard rather than through earlier pages.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.beginTransaction()
                    .replace(R.id.frame_container, fragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();

            return true;
        }

        return false;
    }

    /**
     * LoginActivity's answer comes back to onActivityResult under LOGIN_REQUEST.
     */
    private void requestLogin() {
        Intent requestLoginIntent = new Intent(this, LoginActivity.class);
        startActivityForResult(requestLoginIntent, LOGIN_REQUEST);
    }

    /**
     * A binding asks for login while the drawer is not built yet. Bindings come on every onStart,
     * also on the return from the login screen or the device picker.
     */
    private final ServiceConnection authenticationConnection = new ServiceConnection() {
        // The cast requires AuthenticationService's onBind to return its LocalBinder; the service
        // reference is kept in authenticationService.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to AuthenticationService, cast the IBinder and get the service instance
            AuthenticationService.LocalBinder binder = (AuthenticationService.LocalBinder) service;
            authenticationService = binder.getService();
            authenticationBound = true;

            // Request that the user be asked to login.
            if (findViewById(R.id.drawer_layout) == null) {
                requestLogin();
            }

        }

        // Android calls this only when the connection is lost unexpectedly, not on unbindService;
        // clearing the flag makes onStop skip the unbind.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            authenticationBound = false;
        }
    };


    @Override
    protected void onStart() {
        super.onStart();
        // Bind to AuthenticationService
        Intent intent = new Intent(this, AuthenticationService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; onStop undoes the binding, so
        // each start/stop cycle holds at most one binding.
        bindService(intent, authenticationConnection, Context.BIND_AUTO_CREATE);
    }


    @Override
    protected void onStop() {
        super.onStop();

        // Unbind from the services used by the Activity
        if (authenticationBound) {
            // The flag ensures unbindService runs only after a connection was reported, and at
            // most once per binding.
            unbindService(authenticationConnection);
            authenticationBound = false;
        }
    }


    /**
     * The transaction is built before popBackStack, but both are queued and the pop is queued
     * first, so it runs before the replace. The entry is unnamed, so Back from this profile goes
     * to the dashboard and not through the "profile" branch of onBackPressed.
     */
    @Override
    public void onClick(View v) {
        com.facebook.Profile profile = com.facebook.Profile.getCurrentProfile();

        Fragment fragment = ProfileFragment.createFragment(profile.getId());
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        transaction
                .replace(R.id.frame_container, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }

        final Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setTitle(R.string.nav_drawer_profile);
    }
}
