/*
 * Runs the driving-trip dashboard. Starting a trip builds a chain of receivers for OBD-II and
 * location data, asks for a Bluetooth device if none is chosen, starts OBDService with the
 * compound receiver, and polls a connection-test receiver before the trip time starts. A handler
 * then calls run() every second to refresh distance, speed, elapsed time and score. Trip state
 * (receivers, device, start time, start location, location provider) lives in static fields, so a
 * recreated fragment still sees a trip in progress; whether a trip is running is judged by whether
 * OBDService appears among the running services. Stopping ends the service, waits for an end
 * location, builds a TripData, posts it as JSON and shows a trip result fragment.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit.fragments;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.google.android.gms.location.LocationRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dk.jalbetix.cs.sw808f17.ecorabbit.ApiClient;
import dk.jalbetix.cs.sw808f17.ecorabbit.BluetoothDialogFragment;
import dk.jalbetix.cs.sw808f17.ecorabbit.OBDService;
import dk.jalbetix.cs.sw808f17.ecorabbit.R;
import dk.jalbetix.cs.sw808f17.ecorabbit.Score;
import dk.jalbetix.cs.sw808f17.ecorabbit.SimpleLocation;
import dk.jalbetix.cs.sw808f17.ecorabbit.TripData;
import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.DataReceiver;
import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers.AccelerationsReceiver;
import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers.AllAccelerationsReceiver;
import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers.AverageMAFReceiver;
import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers.AverageSpeedReceiver;
import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers.DecelerationReceiver;
import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers.DistanceReceiver;
import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers.FuelEfficiencyReceiver;
import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers.IdleTimesReceiver;
import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers.ModelingReceiver;
import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers.MovingAverageFilter;
import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers.SimpleCompoundReceiver;
import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers.SpeedReceiver;
import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers.TestObdConnectionReceiver;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Implements Runnable so the fragment itself can be posted to the handler as the once-a-second UI
 * refresh, and OnClickListener so the single dashboard button toggles between starting and
 * stopping a trip.
 */
public class DashboardFragment extends Fragment implements View.OnClickListener, Runnable {
    private static final String TAG = "DashboardFragment";
    /**
     * Request codes matched in onRequestPermissionsResult and onActivityResult; any other code is
     * passed to the superclass.
     */
    private static final short PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 2343;
    private static final short SELECT_BLUETOOTH_DEVICE = 6543;
    /**
     * Milliseconds between two run() refreshes, passed to postDelayed.
     */
    private static final int UPDATE_DELAY = 1000;
    /**
     * Milliseconds given to TransitionDrawable.startTransition when the score background changes.
     */
    private static final int TRANSITION_DURATION = 600;

    /**
     * Bound to the looper of the thread that creates the fragment; run() is posted here and sets
     * view text, so that must be the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Shared by the start and end location waits; an interval of 0 with high accuracy asks for
     * fixes as often as the provider can deliver them.
     */
    private final LocationRequest locationRequest = LocationRequest
            .create()
            .setInterval(0)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    // TextViews to display data
    private Button dashboardButton;
    private TextView scoreTextView, distanceTextView, speedTextView, timeTextView;

    /**
     * Null until the OBD stick is confirmed; run() skips every display update while it is null,
     * and finalizeScore uses it as the trip's start time.
     */
    private static Date startTime;
    /**
     * Set by the dialog callback or by onActivityResult, and reset to null when the stick is not
     * found, so the next press of the button shows the picker again.
     */
    private static BluetoothDevice bluetoothDevice;

    /**
     * Static so the receivers that OBDService feeds outlive this fragment instance;
     * initializeReceivers replaces all of them except the test receiver.
     */
    private static DataReceiver<ModelingReceiver.Data> modelingReceiver;
    private static DistanceReceiver distanceReceiver =  new DistanceReceiver();
    private static DataReceiver<Double> speedReceiver = new MovingAverageFilter<>(5, new SpeedReceiver());
    /**
     * Final and never replaced, so the compound receiver and the background poll in startTrip
     * always read the same instance across trips.
     */
    private static final TestObdConnectionReceiver testObdConnectionReceiver = new TestObdConnectionReceiver();

    /**
     * Null means receivers have not been built yet; startTrip builds them only then and otherwise
     * reuses and clears them, so fuel constants chosen at the first build stay in use unless
     * onRequestPermissionsResult rebuilds them.
     */
    private static DataReceiver receiver = null;
    private static ReactiveLocationProvider locationProvider = null;
    /**
     * Held so stopTrip can cancel a start-location wait that has not yet received an accurate fix.
     */
    private static Subscription startLocationSubscription;

    /**
     * Replaced in onResume whenever a mileage value is stored in the preferences.
     */
    private Score score = new Score(30);
    /**
     * Static like the trip's other state, so a dashboard opened again during the trip ends it
     * with its start location.
     */
    private static SimpleLocation startLocation;

    /**
     * Initialize receivers.
     *
     * @param locationProvider provider for locations (may be null)
     * @param fuelDensity fuel density of the fuel type being used in g/L
     * @param idealAirFuelRatio the ideal air fuel ratio for the fuel type being used in g/g
     */
    private void initializeReceivers(@Nullable final ReactiveLocationProvider locationProvider, double fuelDensity, double idealAirFuelRatio) {
        Log.d(TAG, "initializeReceivers: " + locationProvider);
        // Fresh distance and speed receivers are made here because run() reads these same static
        // fields, so the dashboard shows the receivers that are actually inside the new compound
        // receiver.
        DashboardFragment.distanceReceiver = new DistanceReceiver();
        DashboardFragment.speedReceiver = new MovingAverageFilter<>(5, new SpeedReceiver());

        // The model output is smoothed over 5 results, and the model shares distanceReceiver with
        // the dashboard, so the shown distance is the one the score is computed from; a null
        // provider is passed on to the acceleration and idle receivers unchanged.
        DashboardFragment.modelingReceiver = new MovingAverageFilter<>(5, new ModelingReceiver(
                new FuelEfficiencyReceiver(new AverageSpeedReceiver(), new AverageMAFReceiver(), idealAirFuelRatio, fuelDensity),
                DashboardFragment.distanceReceiver,
                new AllAccelerationsReceiver(
                        new AccelerationsReceiver(2000, 1, locationProvider),
                        new DecelerationReceiver(2000, 1, locationProvider)),
                new IdleTimesReceiver(30000, 10000, locationProvider)
        ));

        // This compound receiver is the one handed to OBDService; it includes the test receiver
        // whose result startTrip polls to decide that the stick answers.
        DashboardFragment.receiver = new SimpleCompoundReceiver(
                DashboardFragment.modelingReceiver,
                DashboardFragment.testObdConnectionReceiver,
                DashboardFragment.speedReceiver
        );
    }

    /**
     * Start a trip (if possible).
     *
     * This involves connecting to a Bluetooth device, and setting up receivers from location data and OBD-II data.
     *
     */
    private void startTrip() {
        // Receivers and the location provider are created only on the first start; later starts
        // skip this block.
        if (receiver == null) {
            // register receivers
            locationProvider = new ReactiveLocationProvider(getContext());

            // Upper-casing the stored value lets "diesel" or "Diesel" match the "DIESEL" case.
            String fuelType = getContext()
                    .getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
                    .getString("fuel", null);

            if (fuelType != null) {
                fuelType = fuelType.toUpperCase();
                switch (fuelType) {
                    case "BENZIN":
                        // Passed as fuel density 726 g/L and ideal air-fuel ratio 14.7 g/g, in the
                        // order initializeReceivers documents.
                        initializeReceivers(locationProvider, 726, 14.7);
                        break;

                    case "DIESEL":
                        initializeReceivers(locationProvider, 832, 14.5);
                        break;

                    // An unsupported fuel type returns before receivers are built, so receiver
                    // stays null, no trip starts, and the next press tries again.
                    default:
                        Toast.makeText(
                                getContext(),
                                String.format(Locale.getDefault(),
                                    getString(R.string.error_fuel_type_not_supported),
                                    fuelType
                                ),
                                Toast.LENGTH_SHORT
                        ).show();
                        return;
                }
            } else {
                // A missing fuel type only warns, then falls back to the same constants as BENZIN
                // and goes on.
                Toast.makeText(getContext(), R.string.error_no_fuel_type_found, Toast.LENGTH_SHORT).show();
                initializeReceivers(locationProvider, 726, 14.7);
            }

        }

        // With no device, the press only opens the picker; the callback just stores the device, so
        // the user must press again, and that press reaches the else branch because the service is
        // still not running and receiver is already built.
        if (bluetoothDevice == null) {
            Toast.makeText(getContext(), getContext().getString(R.string.activity_select_bluetooth_device), Toast.LENGTH_SHORT).show();
            FragmentManager fm = getActivity().getFragmentManager();
            BluetoothDialogFragment bluetoothDialog = new BluetoothDialogFragment();
            bluetoothDialog.callback = new Action1<BluetoothDevice>() {
                @Override
                public void call(BluetoothDevice bluetoothDevice) {
                    DashboardFragment.bluetoothDevice = bluetoothDevice;
                }
            };
            bluetoothDialog.show(fm, "BLUETOOTH_FRAGMENT");
        } else {
            Log.d(TAG, "startTrip: Starting a trip with " + (locationProvider == null ? "no" : "a") + " location provider");
            // Clearing the reused receivers keeps data from the previous trip out of this one.
            receiver.clear();
            startLocation = null;

            // get the start location from the location provider so it can be saved with the trip
            if (locationProvider != null) {
                try {
                    // Only the first fix with accuracy under 10 m is kept; the subscription is
                    // saved so stopTrip can cancel the wait.
                    startLocationSubscription = locationProvider.getUpdatedLocation(locationRequest)
                        .filter(new Func1<Location, Boolean>() {
                            @Override
                            public Boolean call(Location location) {
                                Log.d(TAG, "call() called with: location = [" + location + "]");
                                // There is no timeout here, so startLocation stays null until a
                                // fix under 10 m accuracy arrives, and a trip ended before that is
                                // saved without a start location; the end of the trip stops the
                                // wait.
                                return location.getAccuracy() < 10;
                            }
                        })
                        .first()
                        .subscribe(new Action1<Location>() {
                            @Override
                            public void call(Location location) {
                                startLocation = new SimpleLocation(location);
                            }
                        });
                } catch (SecurityException e) {
                    // Unlike stopTrip, which falls back to no location, a missing permission here
                    // becomes an unchecked exception that leaves startTrip.
                    throw new RuntimeException("Location permissions revoked.", e);
                }
            }

            // start data collection service
            OBDService.start(getContext(), bluetoothDevice, receiver);

            // Waits off the UI thread for the test receiver to report a connection while a spinner
            // is shown; the result decides whether the trip clock starts.
            new AsyncTask<Void, Void, Boolean>() {

                final ProgressDialog progressDialog = new ProgressDialog(getContext());

                @Override
                protected void onPreExecute() {
                    progressDialog.setIndeterminate(true);
                    progressDialog.setMessage(getContext().getString(R.string.looking_for_obd_stick));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.show();
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    progressDialog.dismiss();
                    if (!result) {
                        // On failure the service is stopped and the device forgotten; because
                        // run() reschedules itself only while the service runs, the refresh loop
                        // posted by startTrip also ends.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), getContext().getString(R.string.activity_could_not_find_obd_stick), Toast.LENGTH_SHORT).show();
                                getContext().stopService(new Intent(getContext(), OBDService.class));
                                bluetoothDevice = null;
                            }
                        });
                    } else {
                        // stick was found, proceed
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The trip time starts only here, once the stick answered, so
                                // setup time is not counted and run() starts showing values from
                                // its next tick.
                                startTime = GregorianCalendar.getInstance().getTime();
                                dashboardButton.setText(R.string.dashboard_end_trip_text);
                            }
                        });
                    }
                }

                @Override
                protected Boolean doInBackground(Void[] params) {
                    // The result is checked before each sleep; with count going from 50 down to 1
                    // that is up to 50 sleeps of 200 ms, about 10 seconds, before count reaches 0
                    // and the task returns false. An interruption or any other exception also
                    // gives false.
                    for (int count = 50; !testObdConnectionReceiver.getResult(); count--) {
                        try {
                            if (count > 0) {
                                Thread.sleep(200);
                            } else {
                                return false;
                            }
                        } catch (Exception e) {
                            return false;
                        }
                    }

                    // Reached as soon as the test receiver reports true, which may be before the
                    // first sleep.
                    return true;
                }
            }.execute();

            // schedule first update
            handler.postDelayed(DashboardFragment.this, UPDATE_DELAY);

            // keep the screen on during the trip
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }
    }

    /**
     * Called when the UI for the dashboard needs to be generated. The UI will include the score and some numbers.
     *
     * This will setup the UI, and also the refreshing of the UI.
     *
     * @param inflater LayoutInflater
     * @param container Container for the fragment
     * @param savedInstanceState (unused)
     * @return The view of the results dashboard
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);

        scoreTextView = rootView.findViewById(R.id.dashboard_score);
        distanceTextView = rootView.findViewById(R.id.dashboard_num_distancet);
        speedTextView = rootView.findViewById(R.id.dashboard_num_speed);
        timeTextView = rootView.findViewById(R.id.dashboard_num_time);
        dashboardButton = rootView.findViewById(R.id.dashboard_button);

        dashboardButton.setOnClickListener(this);

        // If the service is still running, as when the fragment is recreated mid-trip, the static
        // state still holds the trip, so the screen is kept on, the refresh loop starts at once
        // and the button offers to end the trip.
        if (serviceIsRunning(OBDService.class.getName())) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            handler.post(DashboardFragment.this);
            dashboardButton.setText(R.string.dashboard_end_trip_text);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = getContext().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        // The mileage is stored as the long bits of a double and decoded back; the default is
        // compared on return to tell that nothing was stored, keeping Score(30). For example, a
        // stored Double.doubleToLongBits(5.5) decodes to 5.5 and gives new Score(5.5).
        double mileage = Double.longBitsToDouble(prefs.getLong("mileage", Double.doubleToLongBits(16843245)));
        if (mileage != 16843245) {
            score = new Score(mileage);
        }
    }

    /**
     * The drawable must be a TransitionDrawable, otherwise the cast on the background fails with a
     * ClassCastException.
     */
    private void scoreTransition(Drawable drawable) {
        scoreTextView.setBackground(drawable);
        ((TransitionDrawable) scoreTextView.getBackground()).startTransition(TRANSITION_DURATION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");
        // A device is taken from the "btDevice" extra only when the result is RESULT_OK; a
        // cancelled selection leaves the current device as it was.
        switch (requestCode) {
            case SELECT_BLUETOOTH_DEVICE:
                if (resultCode == Activity.RESULT_OK) {
                    bluetoothDevice = data.getParcelableExtra("btDevice");
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Calculate final score of the trip and send trip data to the server.
     *
     * @param data data received
     * @param endLocation end location of the trip
     */
    private TripData finalizeScore(ModelingReceiver.Data data, SimpleLocation endLocation) {
        // Scores the final model data, then builds the TripData from the current Facebook user id,
        // the static start time and start location, the current time as end time and the given end
        // location, which may be null.
        Log.d(TAG, "finalizeScore: " + locationProvider);
        score.calculateScore(data);

        final TripData tripData = new TripData(
                AccessToken.getCurrentAccessToken().getUserId(),
                data,
                DashboardFragment.startTime,
                GregorianCalendar.getInstance().getTime(),
                score.getScore(),
                startLocation,
                endLocation
        );
        // send trip data to server
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();
        // Dates in the JSON use the pattern set on the builder above, year-month-day, a literal T,
        // then hours, minutes and seconds, with no time zone; the body goes to the "/trips" path
        // under the configured api_host string.
        new ApiClient(null).execute(getString(R.string.api_host) + "/trips", "POST", gson.toJson(tripData));

        return tripData;
    }

    /**
     * Stops all sensors and data collection.
     */
    private void stopTrip() {
        // The spinner stays up until finalizeScore and displayTripFragment have run, either at
        // once or after an end location arrives.
        final ProgressDialog dialog = new ProgressDialog(getContext());

        dialog.setMessage(getContext().getString(R.string.dashboard_finalizing_trip));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(true);
        dialog.show();

        Log.d(TAG, "stopTrip() called. locationProvider is " + (locationProvider == null ? "" : "not ") + "null.");

        // Stopping the service first also ends the refresh loop, since run() reposts itself only
        // while the service runs.
        getContext().stopService(new Intent(getContext(), OBDService.class));
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Cancels a start-location wait that never got a fix under 10 m, leaving startLocation
        // null for this trip.
        if (startLocationSubscription != null) startLocationSubscription.unsubscribe();

        // The model data is read once here, before the end-location wait, and that snapshot is
        // what gets scored and sent.
        final ModelingReceiver.Data data = modelingReceiver.getResult();

        if (locationProvider != null) {
            try {
                // Marks when the wait began; the filter below accepts any fix once more than 10000
                // ms have passed, so a 25 m fix after 3 s is rejected but the same fix after 12 s
                // is accepted.
                final Date timeout = GregorianCalendar.getInstance().getTime();
                locationProvider.getUpdatedLocation(locationRequest)
                        .filter(new Func1<Location, Boolean>() {
                            @Override
                            public Boolean call(Location location) {
                                Log.d(TAG, "call() called with: location = [" + location + "]");
                                Log.d(TAG, "call() returned: " + (location.getAccuracy() < 10));
                                // after 10 seconds any location is accepted
                                return GregorianCalendar.getInstance().getTime().getTime() - timeout.getTime() > 10000
                                        || location.getAccuracy() < 10;
                            }
                        })
                        .first()
                        .subscribe(new Action1<Location>() {
                            @Override
                            public void call(Location location) {
                                // Finalizing inside the subscriber means the trip is only sent and
                                // shown once a fix passes the filter.
                                TripData trip = finalizeScore(data, new SimpleLocation(location));
                                dialog.dismiss();
                                displayTripFragment(trip);
                            }
                        });
            } catch (SecurityException e) {
                Log.e(TAG, "Tried to access locations without permission", e);
                // Clearing the static provider sends this stop down the no-location path below;
                // since startTrip recreates the provider only when receiver is null, later trips
                // also run without locations.
                locationProvider = null;
            }
        }
        // Without a provider, or without the permission, the trip ends with no end location.
        if (locationProvider == null) {
            // Ends the trip with a null end location; startLocation is whatever the start wait
            // produced, possibly null.
            TripData trip = finalizeScore(data, null);
            dialog.dismiss();
            displayTripFragment(trip);
        }

    }

    /**
     * Displays a trip result fragment.
     *
     * @param trip the trip whose results should be displayed.
     */
    private void displayTripFragment(TripData trip) {
        // The result fragment replaces the dashboard in frame_container and is added to the back
        // stack, so Back returns to the dashboard.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.addToBackStack(null);

        transaction.replace(R.id.frame_container, TripFragment.buildFragment(trip));

        // Committing while allowing state loss lets this run from the location callback even after
        // the activity's state has been saved.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Handle clicks on the start/stop button
     *
     * @param v View of the button
     */
    @Override
    public void onClick(View v) {
        // Whether the service is running, not any field of this fragment, decides if the press
        // starts or ends a trip.
        switch (v.getId()) {
            case R.id.dashboard_button:
                if (!serviceIsRunning(OBDService.class.getName())) {
                    startTrip();
                } else {
                    stopTrip();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_ACCESS_FINE_LOCATION:
                // A denied permission rebuilds the receivers with no location provider using the
                // same fuel-type rules as startTrip; an unsupported type returns before startTrip,
                // while a grant or an empty result goes straight to startTrip.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    String fuelType = getContext()
                            .getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
                            .getString("fuel", null);

                    if (fuelType != null) {
                        fuelType = fuelType.toUpperCase();
                        switch (fuelType) {
                            case "BENZIN":
                                initializeReceivers(null, 726, 14.7);
                                break;

                            case "DIESEL":
                                initializeReceivers(null, 832, 14.5);
                                break;

                            default:
                                Toast.makeText(
                                        getContext(),
                                        String.format(Locale.getDefault(),
                                                getString(R.string.error_fuel_type_not_supported),
                                                fuelType
                                        ),
                                        Toast.LENGTH_SHORT
                                ).show();
                                return;
                        }
                    } else {
                        Toast.makeText(getContext(), R.string.error_no_fuel_type_found, Toast.LENGTH_SHORT).show();
                        initializeReceivers(null, 726, 14.7);
                    }
                }
                // Reached after a grant, an empty result, or a denial with a known or missing fuel
                // type.
                startTrip();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private boolean serviceIsRunning(String name) {
        // Scans every running service, with no cap on the count, and compares class names, so any
        // running service of that class counts as a running trip.
        ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (name.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the refresh loop so run() no longer touches the destroyed view; the trip itself
        // keeps running in the service, and onCreateView restarts the loop and the screen flag.
        handler.removeCallbacks(this);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Calculates the total score from all the data collected.
     *
     */
    private void calculateScore() {
        // Uses the smoothed model output, so the live score follows the moving average rather than
        // single readings.
        ModelingReceiver.Data data = modelingReceiver.getResult();

        score.calculateScore(data);
    }

    /**
     * Updates the UI with the latest data and calculations.
     */
    @Override
    public void run() {
        // The direction is read before recalculating so it can be compared with the direction
        // after this tick.
        Score.Change lastChange = score.getChange();

        if (startTime != null) {
            distanceTextView.setText(String.format(Locale.getDefault(), "%.2f", distanceReceiver.getResult()));

            speedTextView.setText(String.format(Locale.getDefault(), "%.0f", speedReceiver.getResult()));

            // Elapsed time is split into hours and minute and second remainders; 3,725,000 ms
            // gives 1, 2, 5 and shows "1:02:05", while 125,000 ms gives 0 hours and shows "2:05".
            long difference = GregorianCalendar.getInstance().getTimeInMillis() - startTime.getTime();
            long hours = TimeUnit.MILLISECONDS.toHours(difference);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(difference) % 60;
            long seconds = TimeUnit.MILLISECONDS.toSeconds(difference) % 60;

            if (hours == 0) {
                timeTextView.setText(String.format(Locale.getDefault(), "%d:%02d", minutes, seconds));
            } else {
                timeTextView.setText(String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds));
            }

            calculateScore();
            Score.Change newChange = score.getChange();

            scoreTextView.setText(String.format(Locale.getDefault(), "%d", score.getScore()));

            // The background animates only when the direction changes to Falling or Rising; any
            // other value leaves the current background in place.
            if (newChange != lastChange) {
                switch (newChange) {
                    case Falling:
                        scoreTransition(getResources().getDrawable(R.drawable.transition_circle_minus, null));
                        break;
                    case Rising:
                        scoreTransition(getResources().getDrawable(R.drawable.transition_circle_plus, null));
                        break;
                }
            }
        }

        // Rescheduling only while the service runs makes stopping the service, in stopTrip or on a
        // failed connection, the way the refresh loop ends.
        if (serviceIsRunning(OBDService.class.getName())) {
            handler.postDelayed(DashboardFragment.this, UPDATE_DELAY);
        }
    }
}
