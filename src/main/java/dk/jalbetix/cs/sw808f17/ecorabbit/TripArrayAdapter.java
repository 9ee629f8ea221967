/*
 * Adapts TripData items into rows of R.layout.item_trips_tab, showing each trip's score, its
 * duration as h:mm:ss and its start date in the format from a string resource.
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

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TripArrayAdapter extends ArrayAdapter<TripData> {

    public TripArrayAdapter(@NonNull Context context, @NonNull TripData[] objects) {
        super(context, R.layout.item_trips_tab, objects);
    }

    public TripArrayAdapter(@NonNull Context context, @NonNull List<TripData> objects) {
        super(context, R.layout.item_trips_tab, objects);
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            // A recycled row is reused as it is; new rows are inflated with no parent, so the root
            // layout parameters from the layout file are not applied.
            view = layoutInflater.inflate(R.layout.item_trips_tab, null);
        }

        TripData trip = getItem(position);
        // A null item returns the row without setting any text.
        if (trip != null) {
            TextView scoreTextView = view.findViewById(R.id.trips_tab_score);
            TextView durationTextView = view.findViewById(R.id.trips_tab_duration);
            TextView dateTextView = view.findViewById(R.id.trips_tab_date);

            long difference = trip.getEndTime().getTime() - trip.getStartTime().getTime();

            // For example, a 3,725,000 ms trip gives hours 1, minutes 62 % 60 = 2 and seconds 3725
            // % 60 = 5, shown as 1:02:05; hours are not wrapped, so a trip longer than a day shows
            // 24 or more.
            long hours = TimeUnit.MILLISECONDS.toHours(difference);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(difference) % 60;
            long seconds = TimeUnit.MILLISECONDS.toSeconds(difference) % 60;

            scoreTextView.setText(String.valueOf(trip.getScore()));
            durationTextView.setText(String.format(Locale.getDefault(), "%d:%02d:%02d",
                    hours, minutes, seconds));
            // A new SimpleDateFormat in the device's default locale is built for each row from the
            // R.string.tripview_date_format pattern.
            dateTextView.setText(new SimpleDateFormat(getContext().getString(R.string.tripview_date_format),
                    Locale.getDefault()).format(trip.getStartTime()));

        }

        return view;
    }
}
