/*
 * Lists TripData entries as ranking rows showing each trip's score, its user id in the name field
 * and a "?" placeholder rank. A row view handed back by the list is reused instead of inflating a
 * new one.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class FriendsArrayAdapter extends ArrayAdapter<TripData> {

    public FriendsArrayAdapter(@NonNull Context context, @NonNull List<TripData> tripList) {
        super(context, R.layout.item_world_tab, tripList);
    }


    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            v = inflater.inflate(R.layout.item_friends_tab, null);
        }

        TripData tripData = getItem(position);
        // A null item leaves the reused row showing its previous texts.
        if (tripData != null) {
            TextView score = v.findViewById(R.id.ranking_score);
            TextView userId = v.findViewById(R.id.ranking_name);
            TextView rank = v.findViewById(R.id.ranking_rank);

            // The score goes through String.valueOf because setText with an int would look it up
            // as a string resource id.
            score.setText(String.valueOf(tripData.getScore()));
            // TODO: Replace with actual user name.
            userId.setText(String.valueOf(tripData.getUserId()));
            // TODO: Get some rank.
            rank.setText("?");
        }

        return v;
    }
}
