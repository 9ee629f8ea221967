package dk.jalbetix.cs.sw808f17.ecorabbit.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import dk.jalbetix.cs.sw808f17.ecorabbit.ApiClient;
import dk.jalbetix.cs.sw808f17.ecorabbit.R;
import dk.jalbetix.cs.sw808f17.ecorabbit.TripArrayAdapter;
import dk.jalbetix.cs.sw808f17.ecorabbit.TripData;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Fetches the trip list from the API and opens a TripFragment for the trip that is tapped.
 */
public class TripsTabFragment extends Fragment implements AdapterView.OnItemClickListener, ApiClient.ApiCallback {
    private static final String TAG = "TripsTabFragment";
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView() called with: inflater = [" + inflater + "], container = [" + container + "], savedInstanceState = [" + savedInstanceState + "]");
        ApiClient apiGetTrips = new ApiClient(this);
        // The request starts before the layout is inflated, and success() later looks up the list
        // inside that layout.
        apiGetTrips.execute(getString(R.string.api_host) + "/trips", "GET");

        view = inflater.inflate(R.layout.fragment_tab_trips, container, false);

        return view;
    }

    @Override
    public void success(String result) {
        // A tab that was left before the answer came has no list to fill.
        if (getContext() == null) return;
        // Parse the result into a list of trips.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();

        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds TripData
        // objects, not maps.
        Type listType = new TypeToken<ArrayList<TripData>>(){}.getType();
        ArrayList<TripData> trips = gson.fromJson(result, listType);

        // Sorting happens before the adapter is built, so the list shows the comparator's order.
        Collections.sort(trips, new TripDataComparator());

        ArrayAdapter<TripData> tripArrayAdapter = new TripArrayAdapter(getContext(),trips);

        ListView listView = view.findViewById(R.id.trips_tab_listView);

        listView.setAdapter(tripArrayAdapter);
        // Clicks are handled by this fragment's onItemClick.
        listView.setOnItemClickListener(this);
    }

    @Override
    public void fail(int status) {
        Toast.makeText(getContext(), String.format(Locale.getDefault(), getString(R.string.error_failed_to_connect), status), Toast.LENGTH_SHORT).show();
    }

    /**
     *
     * Called when an item in the list is clicked.
     *
     * @param parent The list.
     * @param view The view of the clicked entry.
     * @param position The position of the entry within the list.
     * @param id The row ID of the entry.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // Find the trip.
        TripData trip = (TripData)parent.getItemAtPosition(position);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        // Fragment with graph w./details.
        fragmentTransaction.replace(R.id.frame_container, TripFragment.buildFragment(trip));
        // Putting the transaction on the back stack lets Back return to this list.
        fragmentTransaction.addToBackStack(null);
        // This commits even after state was saved. The transaction can be lost if the activity is
        // then restored.
        fragmentTransaction.commitAllowingStateLoss();
    }
}
