/*
 * Shows the friends highscore list in a grid and opens a profile when a row is tapped. The first
 * time a view is built, refreshData fetches the top friends' trips, then looks up each trip
 * owner's name with one request per trip. Each finished lookup, failed or not, advances a progress
 * dialog, and the last one builds the grid. The list lives in a static field shared by every
 * instance, so later views reuse it without new requests.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import dk.jalbetix.cs.sw808f17.ecorabbit.ApiClient;
import dk.jalbetix.cs.sw808f17.ecorabbit.R;
import dk.jalbetix.cs.sw808f17.ecorabbit.RankData;
import dk.jalbetix.cs.sw808f17.ecorabbit.TripData;
import dk.jalbetix.cs.sw808f17.ecorabbit.WorldArrayAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsTabFragment extends Fragment {

    private View view;
    /**
     * Static, so it outlives this fragment and its views; it stays null until the first trips
     * response arrives and is never set back to null in this class.
     */
    private static ArrayList<RankData> rankData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_tab_friends,container,false);

        // Only a view built before any trips response fetches; later views redraw from the cached
        // list.
        if (rankData == null) {
            refreshData();
        } else {
            updateGrid();
        }

        return view;
    }

    private void updateGrid() {
        // A tab that was left before the lookups ended shows the list when opened again.
        if (getContext() == null) return;
        ArrayAdapter<RankData> adapter = new WorldArrayAdapter(getContext(),rankData);
        GridView listView = view.findViewById(R.id.friends_highscore_listView);
        // Tapping a row swaps the frame_container content for that person's ProfileFragment and
        // puts the change on the back stack, so Back returns to this list.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                RankData profile =  (RankData) parent.getItemAtPosition(position);
                Fragment fragment = ProfileFragment.createFragment(profile.id);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.frame_container, fragment);
                transaction.addToBackStack("profile");
                // Allows the commit even after the activity has saved its state, where commit()
                // would throw.
                transaction.commitAllowingStateLoss();

            }
        });
        listView.setAdapter(adapter);
    }

    private void refreshData() {
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage(getContext().getString(R.string.generic_fetching_data));
        dialog.show();

        new ApiClient(new ApiClient.ApiCallback() {
            @Override
            public void success(String result) {
                // Replaced with an empty list before parsing, so entries from any earlier fetch
                // are dropped.
                rankData = new ArrayList<>();

                // The pattern has no time-zone part, so date strings in the trips are read in the
                // device's default time zone.
                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                        .create();

                // A TypeToken is needed because a generic type such as ArrayList<TripData> has no
                // class literal for Gson to use.
                Type listType = new TypeToken<ArrayList<TripData>>(){}.getType();

                final ArrayList<TripData> trips = gson.fromJson(result,listType);

                // Progress counts finished name lookups, with one step per trip.
                dialog.setMax(trips.size());
                dialog.setProgress(0);
                dialog.setIndeterminate(false);

                // Nothing to look up, so no lookup will close the dialog.
                if (trips.isEmpty()) {
                    dialog.dismiss();
                    updateGrid();
                }
                for (final TripData trip :
                        trips) {
                    // indexOf plus one, so the first trip in the server's list gets rank 1.
                    final int rank = trips.indexOf(trip) + 1;
                    // Each lookup asks the facebook_api_host resource for the trip's user id and
                    // reports back through lookupFinished.
                    new ApiClient(new ApiClient.ApiCallback() {
                        @Override
                        public void success(String result) {

                            try {
                                JSONObject object = new JSONObject(result);
                                // Pairs the looked-up id and name with this trip's rank and score;
                                // a response missing either key is logged and adds no entry.
                                rankData.add(new RankData(
                                        object.getString("id"),
                                        rank,
                                        object.getString("name"),
                                        trip.getScore()
                                ));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            lookupFinished(dialog);
                        }

                        @Override
                        public void fail(int status) {
                            Toast.makeText(
                                    getContext(),
                                    String.format(
                                            Locale.getDefault(),
                                            getString(R.string.error_failed_to_connect),
                                            status),
                                    Toast.LENGTH_SHORT).
                                    show();
                            lookupFinished(dialog);
                        }
                    }).execute(getContext().getString(R.string.facebook_api_host)+"/"+trip.getUserId(),"GET");
                }

            }

            @Override
            public void fail(int status) {
                // If the trips request fails no lookups start, so the dialog is closed here and
                // the grid is not rebuilt.
                Toast.makeText(
                        getContext(),
                        String.format(Locale.getDefault(),
                                getString(R.string.error_failed_to_connect),
                                status),
                        Toast.LENGTH_SHORT).
                        show();
                dialog.dismiss();
            }
        }).execute(getString(R.string.api_host)+"/trips/topfriends", "GET");
    }

    /**
     * Counts one finished name lookup, failed or not. The last one closes the dialog and builds
     * the grid from the entries that came.
     */
    private void lookupFinished(ProgressDialog dialog) {
        // Example: with 3 trips the max is 3; the third callback lifts progress from 2 to 3,
        // matches the max, and closes the dialog.
        dialog.setProgress(dialog.getProgress() + 1);
        if (dialog.getProgress() == dialog.getMax()) {
            dialog.dismiss();
            updateGrid();
        }
    }
}
