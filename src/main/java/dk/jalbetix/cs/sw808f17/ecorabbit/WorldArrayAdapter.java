/*
 * Fills list rows from RankData items using the item_world_tab layout. For each row it reuses a
 * recycled view when one is given and otherwise inflates the layout. It then sets the profile
 * picture id, name, score and rank from the item at that position.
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

import com.facebook.login.widget.ProfilePictureView;

import java.util.ArrayList;

public class WorldArrayAdapter extends ArrayAdapter<RankData> {

    public WorldArrayAdapter(@NonNull Context context, @NonNull ArrayList<RankData> objects) {
        super(context, R.layout.item_world_tab, objects);


    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        View viewItem = convertView;
        if (viewItem == null)
            viewItem = LayoutInflater.from(getContext()).inflate(R.layout.item_world_tab, null);

        // Get the rank data at this position
        RankData data = getItem(position);

        // Only fill in the view when there is data for this position
        if (data != null) {
            // All four views are looked up on every call; no holder caches them.
            TextView scoreTextView = viewItem.findViewById(R.id.ranking_score),
                    nameTextView = viewItem.findViewById(R.id.ranking_name),
                    rankTextView = viewItem.findViewById(R.id.ranking_rank);


            ProfilePictureView profilePictureView = viewItem.findViewById(R.id.ranking_image);

            profilePictureView.setProfileId(data.id);
            // Score and rank are converted to strings because TextView.setText(int) treats an int
            // as a string resource id.
            scoreTextView.setText(String.valueOf(data.score));
            nameTextView.setText(data.name);
            rankTextView.setText(String.valueOf(data.rank));


        }

        // When data is null, a recycled view is returned with whatever content it already showed.
        return viewItem;
    }
}
