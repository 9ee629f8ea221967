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

/**
 * Shows the top trips as a grid of profiles, one profile lookup per trip, and opens a profile when
 * an entry is tapped.
 */
public class WorldTabFragment extends Fragment {
    private View view;
    /**
     * The list is static, so it outlives fragment instances. Once it is non-null, later views
     * reuse it and never fetch again, unless the top-25 request failed.
     */
    private static ArrayList<RankData> rankData = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_tab_world, container, false);

        // The first view fetches the data. Later views show the cached list directly, even a list
        // still being filled.
        if(rankData == null)
            refreshData();
        else
            updateGrid();

        return view;
    }

    private void updateGrid() {
        // A tab that was left before the lookups ended shows the list when opened again.
        if (getContext() == null) return;
        ArrayAdapter<RankData> rankDataArrayAdapter = new WorldArrayAdapter(getContext(), rankData);

        GridView gridView = view.findViewById(R.id.world_highscore_listView);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            /**
             *
             * Called when an item in the grid is clicked.
             *
             * @param parent The grid.
             * @param view The view of the clicked entry.
             * @param position The position of the entry within the grid.
             * @param id The row ID of the entry.
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                RankData profile = (RankData)parent.getItemAtPosition(position);

                Fragment fragment = ProfileFragment.createFragment(profile.id);

                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, fragment);
                // The back stack entry is named "profile", so it can be popped by that name.
                fragmentTransaction.addToBackStack("profile");
                fragmentTransaction.commitAllowingStateLoss();
            }
        });
        gridView.setAdapter(rankDataArrayAdapter);
    }

    private void refreshData() {
        final ProgressDialog dialog = new ProgressDialog(WorldTabFragment.this.getContext());
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage(getContext().getString(R.string.generic_fetching_data));
        dialog.show();

        // Assigning the list before the request keeps a recreated fragment from starting a second
        // fetch.
        rankData = new ArrayList<>();

        new ApiClient(new ApiClient.ApiCallback() {

            @Override
            public void success(String result) {
                // Parse the result into a list of trips.
                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                        .create();

                // The top-25 response is parsed as trips. Each trip's position gives its rank, and
                // its user id drives a profile lookup.
                Type listType = new TypeToken<ArrayList<TripData>>(){}.getType();
                ArrayList<TripData> trips = gson.fromJson(result, listType);

                // The progress counts finished profile lookups, with one step per trip.
                dialog.setMax(trips.size());
                dialog.setProgress(0);
                dialog.setIndeterminate(false);

                // Nothing to fetch, so no callback will close the dialog.
                if(trips.isEmpty()) {
                    dialog.dismiss();
                    updateGrid();
                }

                for (final TripData trip : trips) {
                    // Ranks are 1-based positions in the server's order. indexOf returns the first
                    // equal element.
                    final int rank = trips.indexOf(trip) + 1;

                    new ApiClient(new ApiClient.ApiCallback() {
                        @Override
                        public void success(String result) {
                            try {
                                JSONObject jsonObj = new JSONObject(result);
                                // Entries are added as responses arrive, and each one carries its
                                // own rank.
                                rankData.add(new RankData(jsonObj.getString("id"), rank, jsonObj.getString("name"), trip.getScore()));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            lookupFinished(dialog);
                        }

                        @Override
                        public void fail(int status) {
                            Toast.makeText(getContext(), String.format(Locale.getDefault(), getString(R.string.error_failed_to_connect), status), Toast.LENGTH_SHORT).show();
                            lookupFinished(dialog);
                        }
                    }).execute(getContext().getString(R.string.facebook_api_host) + "/" + trip.getUserId(), "GET");
                }
            }

            @Override
            public void fail(int status) {
                Toast.makeText(getContext(), String.format(Locale.getDefault(), getString(R.string.error_failed_to_connect), status), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                // Nothing came, so the next view fetches again.
                rankData = null;
            }
        }).execute(getString(R.string.api_host) + "/trips/top25", "GET");
    }

    /**
     * Counts one finished profile lookup, failed or not. The last one closes the dialog and builds
     * the grid from the entries that came.
     */
    private void lookupFinished(ProgressDialog dialog) {
        dialog.setProgress(dialog.getProgress() + 1);
        if(dialog.getProgress() == dialog.getMax()) {
            dialog.dismiss();
            updateGrid();
        }
    }
}
