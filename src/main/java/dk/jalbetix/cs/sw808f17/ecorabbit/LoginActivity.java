/*
 * Login screen: each onStart binds AuthenticationService, and once the binding connects login()
 * either finishes at once with RESULT_OK for an existing session or shows the Facebook login
 * button. The login reply arrives through onActivityResult into callbackManager, whose callback
 * ends the activity: success waits for the profile if it is not loaded yet, opens
 * NavigationDrawerActivity unless the activity was started for a result, and returns RESULT_OK,
 * while cancel or error returns RESULT_CANCELED. Location permission is asked for when the screen
 * is set up and again after login, and onStop unbinds so the next start binds anew.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit;

import android.Manifest;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

/**
 * A login screen that offers login via facebook.
 */

public class LoginActivity extends AppCompatActivity {
    private static final short PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 2343;
    private static final String TAG = "LoginActivity";
    /**
     * Results with this request code are also handed to callbackManager so the Facebook callback
     * below runs; all others only go to the superclass.
     */
    private static final int REQUEST_FACEBOOK_LOGIN = 64206;


    private AuthenticationService authenticationService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; onStop only unbinds
     * while it is true.
     */
    private boolean authenticationBound = false;

    private CallbackManager callbackManager;

    private ProfileTracker mProfileTracker;

    private void requestPermission() {
        // Nothing happens when the permission is already granted. The request is asynchronous and
        // its outcome is not awaited, so the login flow goes on whatever the user answers.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Contextual explanation of request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                Toast.makeText(this, R.string.login_locations_required, Toast.LENGTH_SHORT).show();
            }

            // Asynchronous request
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
        }
    }



    /**
     * onServiceConnected runs on the main thread some time after bindService in onStart, so
     * login() starts only once the service is available.
     */
    private final ServiceConnection authenticationConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AuthenticationService.LocalBinder binder = (AuthenticationService.LocalBinder) service;
            LoginActivity.this.authenticationService = binder.getService();
            LoginActivity.this.authenticationBound = true;

            // After bind: login
            login();
        }


        @Override
        public void onServiceDisconnected(ComponentName className) {
            LoginActivity.this.authenticationBound = false;
        }
    };



    /**
     * Runs on every bind, so the layout and the Facebook callback are set up again each time the
     * activity starts, unless an existing session ends it first.
     */
    private void login() {
        if (authenticationBound) {
            // An existing session ends the screen before any layout is set.
            if (this.authenticationService.isLoggedIn()) {
                setResult(RESULT_OK);
                finish();
                return;
            }
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }

        setContentView(R.layout.activity_login);
        requestPermission();

        final LoginButton facebookLogin = findViewById(R.id.login_facebook);

        // A new CallbackManager is made on each call, and onActivityResult forwards to the most
        // recent one.
        callbackManager = CallbackManager.Factory.create();

        facebookLogin.setReadPermissions("public_profile", "user_friends");

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Wait for the profile to be loaded before continuing.
                        if (Profile.getCurrentProfile() == null) {
                            // A ProfileTracker starts listening as soon as it is built; it is
                            // stopped in its own callback after the first change, so later profile
                            // changes do not start the drawer again.
                            mProfileTracker = new ProfileTracker() {
                                @Override
                                protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                                    requestPermission();
                                    Log.v("facebook - profile", currentProfile.getFirstName());
                                    mProfileTracker.stopTracking();
                                    Intent intent = new Intent(LoginActivity.this, NavigationDrawerActivity.class);
                                    // A drawer that asked for this login gets the result instead.
                                    if (getCallingActivity() == null) startActivity(intent);
                                    //Start navigation drawer aktivet
                                    setResult(RESULT_OK);
                                    //Returnere at aktiviteten blev udført
                                    finish();
                                    //Finish aktiviteten
                                }
                            };
                        } else {
                            //Kaldes hvis profilen allerede eksisterer
                            requestPermission();
                            Log.d(TAG, "onSuccess: " + loginResult);
                            Intent intent = new Intent(LoginActivity.this, NavigationDrawerActivity.class);
                            // A drawer that asked for this login gets the result instead.
                            if (getCallingActivity() == null) startActivity(intent);
                            //Start navigation drawer aktivet
                            setResult(RESULT_OK);
                            //Returnere at aktiviteten blev udført
                            finish();
                            //Finish aktiviteten
                        }
                    }

                    @Override
                    public void onCancel() {
                        Log.d(TAG, "onCancel");
                        // Cancelling the login closes the screen too, with RESULT_CANCELED for an
                        // activity that started it for a result.
                        setResult(RESULT_CANCELED);
                        finish();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.e(TAG, "onError", exception);
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_FACEBOOK_LOGIN:
                super.onActivityResult(requestCode, resultCode, data);
                callbackManager.onActivityResult(requestCode, resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }



    @Override
    protected void onStart() {
        super.onStart();
        //Live på authenticationservice, siger åben den og forbind den
        Intent intent = new Intent(this, AuthenticationService.class);
        // BIND_AUTO_CREATE creates the service if it is not running yet; the connection callback
        // arrives later.
        bindService(intent, authenticationConnection, Context.BIND_AUTO_CREATE);
    }



    @Override
    protected void onStop() {
        super.onStop();

        if (authenticationBound) {
            unbindService(authenticationConnection);
            // Reset here because unbinding does not call onServiceDisconnected.
            authenticationBound = false;
        }
    }



    @Override
    public void onBackPressed() {
        // Only fragments on the framework FragmentManager's back stack are popped here; with none,
        // back closes the activity as usual.
        FragmentManager fm = getFragmentManager();
        int backCount = fm.getBackStackEntryCount();

        if (backCount == 0) {
            super.onBackPressed();
        } else {
            fm.popBackStack();
        }
    }
}
