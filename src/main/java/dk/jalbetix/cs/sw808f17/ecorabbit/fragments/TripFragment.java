/*
 * Shows one trip passed in through the fragment arguments: its distance, fuel efficiency, duration
 * and score breakdown, plus a map with markers when both the start and end location are known.
 * onCreateView reads the trip, fills the text views and calls initializeScoreBreakdown, which
 * computes penalties and bonuses with a Score built from a mileage kept in shared preferences. If
 * a license is stored, it also sends a car request; the success callback recomputes the
 * fuel-efficiency bonus and the bonus total from the returned mileage. The fragment forwards its
 * lifecycle to the MapView, which is null whenever no map is shown, and onMapReady places the
 * markers and fits the camera.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import dk.jalbetix.cs.sw808f17.ecorabbit.ApiClient;
import dk.jalbetix.cs.sw808f17.ecorabbit.R;
import dk.jalbetix.cs.sw808f17.ecorabbit.Score;
import dk.jalbetix.cs.sw808f17.ecorabbit.SimpleLocation;
import dk.jalbetix.cs.sw808f17.ecorabbit.TripData;
import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.Acceleration;
import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.IdleTime;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own map-ready callback and as the callback for the car request it starts, so both
 * results arrive on this instance and use its trip and rootView fields.
 */
public class TripFragment extends Fragment implements OnMapReadyCallback, ApiClient.ApiCallback {
    /**
     * Bundle key under which buildFragment stores the trip and onCreateView reads it back.
     */
    private static final String PARAM_TRIP = "trip";

    /**
     * Set in onCreateView and read by the score, map and network callbacks, all of which run after
     * it.
     */
    private TripData trip;

    /**
     * Null when the trip lacks a start or end location, which is why every lifecycle forwarder
     * checks it first.
     */
    private MapView mapView;
    /**
     * Kept so that success can find the bonus views after onCreateView has returned.
     */
    private View rootView;

    /**
     *
     * Builds a Fragment that shows information about a trip.
     *
     * @param trip The trip to display.
     * @return The built Fragment.
     */
    public static TripFragment buildFragment(TripData trip) {
        TripFragment fragment = new TripFragment();
        Bundle arguments = new Bundle();
        // The trip goes into the arguments rather than a field so the system can hand it back when
        // it recreates the fragment; putSerializable requires TripData to be Serializable.
        arguments.putSerializable(PARAM_TRIP, trip);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     *
     * Called when the view is created.
     *
     * @param inflater The layout inflater.
     * @param container The view groop that is the parent of the fragment.
     * @param savedInstanceState The saved instance state.
     * @return The view of the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Extract the trip from the arguments.
        trip = (TripData)getArguments().getSerializable(PARAM_TRIP);

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_trip, container, false);

        mapView = rootView.findViewById(R.id.trip_map);
        if(trip.getStartLocation() != null && trip.getEndLocation() != null) {
            // A MapView inside a fragment must receive the lifecycle calls itself. onCreate and
            // onResume start it here, and the onResume, onPause, onDestroy and onLowMemory
            // overrides keep forwarding afterwards.
            mapView.onCreate(savedInstanceState);
            mapView.onResume();
            // Initializes the maps library so that factories such as CameraUpdateFactory, used in
            // onMapReady, can be used.
            MapsInitializer.initialize(getContext());
            // onMapReady is called later with the map, and the map is only requested when both
            // endpoints exist.
            mapView.getMapAsync(this);
        }
        else {
            mapView.setVisibility(View.GONE);
            // Nulling the field turns the lifecycle forwarders into no-ops for a trip without a
            // map.
            mapView = null;
        }

        // A small bit of time formatting.
        long millis = trip.getEndTime().getTime() - trip.getStartTime().getTime();
        // For 3,725,000 ms, seconds is 3725 % 60 = 5, minutes is 62 % 60 = 2 and hours is 1, shown
        // as 01:02:05. Hours are not wrapped, so a 25-hour trip shows 25.
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        long hours = TimeUnit.MILLISECONDS.toHours(millis);

        // Init all the text fields.
        TextView distanceView = rootView.findViewById(R.id.trip_distance_num);
        // The default locale decides the decimal separator, so 12.345 km may show as 12.35 or
        // 12,35.
        distanceView.setText(String.format(Locale.getDefault(), "%.02f km", trip.getDistance()));

        TextView efficiencyView = rootView.findViewById(R.id.trip_fuel_efficiency_num);
        efficiencyView.setText(String.format(Locale.getDefault(), "%.02f km/l", trip.getFuelEfficiency()));

        TextView timeView = rootView.findViewById(R.id.trip_minutes_num);
        timeView.setText(String.format(Locale.getDefault(),
                "%02d:%02d:%02d", hours, minutes, seconds));

        // Init detail view.
        initializeScoreBreakdown(rootView);

        // The car lookup answers with the mileage that success() rewrites the fuel bonus from.
        String license = getContext().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getString("license", null);
        // With no stored license no request is made, and the bonus values from
        // initializeScoreBreakdown stay as they are.
        if (license != null) {
            new ApiClient(this).execute(getString(R.string.api_host) + "/cars/" + license, "GET");
        }

        return rootView;
    }

    /**
     *
     * Initializes the detail view of the trip.
     *
     * @param rootView The trip view.
     */
    private void initializeScoreBreakdown(View rootView){
        // Display overall score
        TextView score_value = rootView.findViewById(R.id.score_value);
        score_value.setText(String.format(Locale.getDefault(), "%d", trip.getScore()));

        // Get mileage
        SharedPreferences prefs = getContext().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        // The mileage is stored as the raw bits of a double inside a long preference, so it is
        // decoded with longBitsToDouble. The default is the bits of the literal and is used when
        // no mileage was saved.
        double mileage = Double.longBitsToDouble(prefs.getLong("mileage", Double.doubleToLongBits(1.6843245E7)));

        // Display penalties
        Score scoreObject = new Score(mileage);

        ArrayList<Acceleration> accelerations = new ArrayList<>();
        ArrayList<Acceleration> decelerations = new ArrayList<>();
        // Splits by sign: values above zero count as accelerations and values of zero or below as
        // decelerations, so an exactly zero reading is scored as a deceleration.
        for(Acceleration a : trip.getAccelerations()) {
            if(a.acceleration > 0.00)
                accelerations.add(a);
            else
                decelerations.add(a);
        }

        // The same Score method scores both lists against the trip distance; only the list passed
        // in differs.
        double acceleration_score = scoreObject.getAcceleration(accelerations, trip.getDistance());
        double deceleration_score = scoreObject.getAcceleration(decelerations, trip.getDistance());
        double idle_times_score = scoreObject.getIdleTime(trip.getIdleTimes());

        TextView accelerations_value = rootView.findViewById(R.id.accelerations_value);
        // %.0f rounds to a whole number, so 12.6 shows as 13.
        accelerations_value.setText( String.format(Locale.getDefault(),"%.0f", acceleration_score));
        TextView decelerations_value = rootView.findViewById(R.id.decelerations_value);
        decelerations_value.setText(String.format(Locale.getDefault(), "%.0f", deceleration_score));
        TextView idle_times_value = rootView.findViewById(R.id.idle_times_value);
        idle_times_value.setText(String.format(Locale.getDefault(), "%.0f", idle_times_score));
        TextView total_penalty = rootView.findViewById(R.id.total_penalty);
        // The total is summed from the unrounded values, so it can differ by one from the sum of
        // the numbers shown.
        total_penalty.setText(String.format(Locale.getDefault(), "%.0f", acceleration_score + deceleration_score + idle_times_score));

        // Display bonuses
        double average_fuel_consumption = scoreObject.getAverageFuelConsumption(trip.getFuelEfficiency());
        // The distance bonus view is set only here. success recomputes the same bonus with the
        // server mileage but puts it only into the total.
        double distance_bonus = scoreObject.getDistanceBonus(trip.getDistance());
        TextView average_fuel_consumption_score = rootView.findViewById(R.id.average_fuel_efficiency_value);
        average_fuel_consumption_score.setText(String.format(Locale.getDefault(), "%.0f", average_fuel_consumption));
        TextView distance_bonus_score = rootView.findViewById(R.id.distance_bonus_value);
        distance_bonus_score.setText(String.format(Locale.getDefault(), "%.0f",distance_bonus));
        TextView total_bonuses = rootView.findViewById(R.id.total_bonuses);
        total_bonuses.setText(String.format(Locale.getDefault(), "%.0f", average_fuel_consumption + distance_bonus));
    }

    /**
     *
     * Called when the fragment is resumed.
     *
     */
    @Override
    public void onResume() {
        super.onResume();

        // Guarded because mapView is null when the trip has no map; onResume was already forwarded
        // once in onCreateView.
        if(mapView != null)
            mapView.onResume();
    }

    /**
     *
     * Called when the fragment is paused.
     *
     */
    @Override
    public void onPause() {
        super.onPause();

        if(mapView != null)
            mapView.onPause();
    }

    /**
     *
     * Called when the fragment is destroyed.
     *
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(mapView != null)
            mapView.onDestroy();
    }

    /**
     *
     * Called when warnings for low memory are fired.
     *
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if(mapView != null)
            mapView. onLowMemory();
    }

    /**
     *
     * Called when the map is ready.
     *
     * @param googleMap The map to place the trip markers on.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        SimpleLocation start = trip.getStartLocation();
        SimpleLocation end = trip.getEndLocation();

        // Checked again because this callback reads the trip's locations on its own, apart from
        // the check in onCreateView.
        if (start != null && end != null) {
            // Every marker position is added to the builder so the final camera move frames all of
            // them.
            final LatLngBounds.Builder builder = new LatLngBounds.Builder();

            final LatLng startCoords = new LatLng(start.latitude, start.longitude);
            final LatLng endCoords = new LatLng(end.latitude, end.longitude);

            googleMap.addMarker(new MarkerOptions().position(startCoords).title("Start"));
            googleMap.addMarker(new MarkerOptions().position(endCoords).title("End"));

            builder.include(startCoords);
            builder.include(endCoords);

            // Idle periods without a location are skipped, so they get no marker and are left out
            // of the bounds.
            for(IdleTime idleTime : trip.getIdleTimes()) {
                SimpleLocation location = idleTime.location;

                if(location != null) {
                    LatLng coordinates = new LatLng(location.latitude, location.longitude);

                    googleMap.addMarker(new MarkerOptions()
                            .position(coordinates)
                            .title("Idling for " + idleTime.durationInSeconds() + " seconds"));

                    builder.include(coordinates);
                }
            }

            for(Acceleration acceleration : trip.getAccelerations()) {
                SimpleLocation location = acceleration.location;

                if(location != null) {
                    LatLng coordinates = new LatLng(location.latitude, location.longitude);

                    String title;
                    // Picks the label of the first threshold the value falls below. For example,
                    // -1.7 is not below -2.0 but is below -1.5, giving hard_deceleration. A value
                    // of 0.0 fails every negative bound and gets weak_acceleration, and values of
                    // 2.0 and above get very_hard_acceleration.
                    if(acceleration.acceleration < -2.0) {
                        title = getString(R.string.very_hard_deceleration);
                    }
                    else if(acceleration.acceleration < -1.5) {
                        title = getString(R.string.hard_deceleration);
                    }
                    else if(acceleration.acceleration < -1.0) {
                        title = getString(R.string.deceleration);
                    }
                    else if(acceleration.acceleration < 0.0) {
                        title = getString(R.string.weak_deceleration);
                    }
                    else if(acceleration.acceleration < 1.0) {
                        title = getString(R.string.weak_acceleration);
                    }
                    else if(acceleration.acceleration < 1.5) {
                        title = getString(R.string.acceleration);
                    }
                    else if(acceleration.acceleration < 2.0) {
                        title = getString(R.string.hard_acceleration);
                    }
                    else {
                        title = getString(R.string.very_hard_acceleration);
                    }

                    // The chosen label string is used as a format pattern, with the acceleration
                    // value as its argument.
                    googleMap.addMarker(new MarkerOptions()
                            .position(coordinates)
                            .title(String.format(Locale.getDefault(), title, acceleration.acceleration)));

                    builder.include(coordinates);
                }
            }

            // Fits the camera to the bounds of all placed markers with 5 pixels of padding.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 5));
        }
    }

    /**
     *
     * Called when a successful connection was made.
     *
     * @param result The result of the connection attempt.
     */
    @Override
    public void success(String result) {
        try {
            // Fetch mileage that was returned from the callback.
            JSONObject jsonObject = new JSONObject(result);
            // getDouble throws JSONException when mileage is missing or not a number, which skips
            // all the view updates below.
            double mileage = jsonObject.getDouble("mileage");

            // Calculate score.
            double relative_fuel_efficiency = this.trip.getFuelEfficiency()-mileage;
            // A logistic curve scaled to the range 0 to 1000. A fuel efficiency equal to the
            // mileage gives 1/(1+1)*1000 = 500, and one 2 above gives 1/(e^-2+1)*1000 ≈ 881.
            // Values further above approach 1000, and values further below approach 0.
            double average_fuel_consumption = 1/(Math.exp(-(relative_fuel_efficiency))+1)*1000;

            TextView average_fuel_consumption_score = rootView.findViewById(R.id.average_fuel_efficiency_value);
            // Overwrites the value that initializeScoreBreakdown put in this view.
            average_fuel_consumption_score.setText(String.format(Locale.getDefault(), "%.0f",average_fuel_consumption));
            TextView total_bonuses = rootView.findViewById(R.id.total_bonuses);
            // This replaces the total set in initializeScoreBreakdown, with the distance bonus
            // added as there.
            double distance_bonus = new Score(mileage).getDistanceBonus(this.trip.getDistance());
            total_bonuses.setText(String.format(Locale.getDefault(), "%.0f", average_fuel_consumption + distance_bonus));

        } catch (JSONException e) {
            // A malformed answer is only logged, and the values based on preferences stay on
            // screen.
            Log.e("TripFragment", "run: ", e);
        }
    }

    /**
     *
     * Called when there was an error in the callback.
     *
     * @param status The status code of the error.
     */
    @Override
    public void fail(int status) {
        // The error string is a format pattern that receives the status code.
        Toast.makeText(getContext(), String.format(Locale.getDefault(), getString(R.string.error_failed_to_connect), status), Toast.LENGTH_SHORT).show();
    }
}
