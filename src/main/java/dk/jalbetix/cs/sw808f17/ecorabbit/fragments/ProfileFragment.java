/*
 * Shows one user's profile for the id passed to createFragment. onCreateView starts two
 * independent requests: one fetches profile totals from the api_host resource, which Gson maps
 * onto Profile and writes into six text views, and one fetches the name from the facebook_api_host
 * resource. The picture is set from the same id, and each part of the view fills in whenever its
 * response arrives.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.widget.ProfilePictureView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dk.jalbetix.cs.sw808f17.ecorabbit.ApiClient;
import dk.jalbetix.cs.sw808f17.ecorabbit.Profile;
import dk.jalbetix.cs.sw808f17.ecorabbit.R;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {

    /**
     * Read from the arguments Bundle, which the system hands back to a fragment that it recreates.
     */
    private String id;

    /**
     * Use this instead of the constructor; onCreateView reads back the "id" key it stores.
     */
    public static ProfileFragment createFragment(final String id) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle arguments = new Bundle();
        arguments.putString("id", id);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The system recreates fragments through a public no-argument constructor, so nothing can be
     * passed here.
     */
    public ProfileFragment() {
        super();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() is null for a fragment built without createFragment, so this line depends
        // on that factory.
        id = getArguments().getString("id");
        final View rootView = inflater.inflate(R.layout.fragment_tab_profile, container, false);

        // parse profiles totals
        new ApiClient(new ApiClient.ApiCallback() {
            @Override
            public void success(final String result) {
                // Deserialize JSON to Profile
                Gson gson = new GsonBuilder()
                        .create();

                // Gson fills Profile fields by name from the JSON; keys missing from the response
                // leave fields at their Java defaults.
                Profile profile = gson.fromJson(result, Profile.class);

                // Set text of GUI elements
                TextView worldRank = rootView.findViewById(R.id.world_rank_value);
                TextView totalDistance = rootView.findViewById(R.id.total_distance_value);
                TextView totalTrips = rootView.findViewById(R.id.total_trips_value);
                TextView totalTime = rootView.findViewById(R.id.total_time_value);
                TextView averageFuelConsumption = rootView.findViewById(R.id.average_fuel_consumption_value);
                TextView averageScore = rootView.findViewById(R.id.average_score_value);

                // add values to fields
                worldRank.setText(String.format(Locale.getDefault(), "%d", profile.rank));
                // %.02f keeps two decimals with the device locale's separator, for example 12.3
                // shows as "12.30 km" in an English locale.
                totalDistance.setText(String.format(Locale.getDefault(), "%.02f km", profile.totalDistance));
                totalTrips.setText(String.format(Locale.getDefault(), "%d", profile.totalTrips));
                totalTime.setText(profile.totalTime);
                averageFuelConsumption.setText(String.format(Locale.getDefault(), "%.02f km/l", profile.averageFuelConsumption));
                averageScore.setText(String.format(Locale.getDefault(), "%.02f", profile.averageScore));
            }

            @Override
            public void fail(int status) {
                // The HTTP status code is formatted into the error_failed_to_connect string.
                Toast.makeText(ProfileFragment.this.getContext(), String.format(Locale.getDefault(), getString(R.string.error_failed_to_connect), status), Toast.LENGTH_SHORT).show();
            }
        }).execute(getString(R.string.api_host) + "/profiles/" + id, "GET");

        new ApiClient(new ApiClient.ApiCallback() {
            @Override
            public void success(String result) {
                JSONObject o = null;
                try {
                    o = new JSONObject(result);

                    TextView nameTextView = rootView.findViewById(R.id.name_text_view);

                    // Find first and last names
                    String[] splitted = o.getString("name").split(" ");
                    // Keeps only the first and last words, so "A B C" shows as "A C"; a one-word
                    // name shows once.
                    String firstName = splitted[0];
                    String lastName = splitted[splitted.length - 1];

                    nameTextView.setText(splitted.length > 1 ? firstName + " " + lastName : firstName);

                } catch (JSONException e) {
                    // On a malformed response the name view keeps whatever text the layout gave
                    // it.
                    Log.e("ProfileFragment", "run: failed to interpret json message.", e);
                }
            }

            @Override
            public void fail(int status) {
                Toast.makeText(ProfileFragment.this.getContext(), String.format(Locale.getDefault(), getString(R.string.error_failed_to_connect), status), Toast.LENGTH_SHORT).show();
            }
        }).execute(getString(R.string.facebook_api_host) + "/" + id, "GET");

        ProfilePictureView profilePictureView = rootView.findViewById(R.id.profile_picture_facebook);
        // ProfilePictureView loads the picture for this id by itself, apart from the two requests
        // above.
        profilePictureView.setProfileId(id);

        return rootView;
    }


}
