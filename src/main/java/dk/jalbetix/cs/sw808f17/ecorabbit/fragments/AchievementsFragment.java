package dk.jalbetix.cs.sw808f17.ecorabbit.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Profile;

import dk.jalbetix.cs.sw808f17.ecorabbit.Achievement;
import dk.jalbetix.cs.sw808f17.ecorabbit.ApiClient;
import dk.jalbetix.cs.sw808f17.ecorabbit.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The {@link android.support.v4.app.Fragment} which displays a grid layout
 * containing the achievements of the user. Achievements which the
 * user has earned are shown first. Fetches the achievements from
 * the API.
 */
public class AchievementsFragment extends Fragment {

    private JSONArray jsonArray;
    private JSONObject obj;
    private ArrayList<Achievement> achievementsList;
    private View rootView;

    public AchievementsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_achievements, container, false);

        // A current Facebook profile is required, because its id selects the user in the request
        // URL.
        Profile profile = Profile.getCurrentProfile();

        new ApiClient(new ApiClient.ApiCallback() {
            @Override
            public void success(String result) {
                try {
                    jsonArray = new JSONArray(result);
                    achievementsList = new ArrayList<>();

                    // Every element must carry id, name, code, image and achieved. A missing key
                    // or a wrong type throws, and then nothing is shown at all.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        obj =  jsonArray.getJSONObject(i);
                        Achievement achievement = new Achievement(
                                obj.getInt("id"),
                                obj.getString("name"),
                                obj.getString("code"),
                                obj.getString("image"),
                                obj.getBoolean("achieved")
                        );
                        achievementsList.add(achievement);
                    }

                    // Use fetched data
                    achievementsCheck(achievementsList);

                }
                catch (Throwable t) {
                    // On any failure the grid stays empty and only the raw response is logged.
                    Log.e("Achievements", "Could not parse malformed JSON: \"" + result + "\"");
                }
            }
            @Override
            public void fail(int statusCode) {
                // The HTTP status code is formatted into the localized error message.
                Toast.makeText(getContext(), String.format(Locale.getDefault(), getString(R.string.error_failed_to_connect), statusCode), Toast.LENGTH_SHORT).show();
            }
        }).execute(getString(R.string.api_host) + "/achievements/" + profile.getId(), "GET");

        return rootView;
    }


    /**
     * Splits the achievements into two separate lists,
     * one containing the achieved achievements, the
     * other containing the non achieved achievements.
     *
     * Adds the achieved achievements to the GridLayout
     * views first, followed by the non achieved achievements.
     * @param aList the achievements to split and add
     */
    private void achievementsCheck(ArrayList<Achievement> aList) {

        ArrayList<Achievement> achievedAchievements = new ArrayList<>();
        ArrayList<Achievement> nonAchievedAchievements = new ArrayList<>();


        // Split the achieved and unachieved into separate lists
        for (int i = 0; i < aList.size(); i++) {
            if (aList.get(i).isAchieved()) {
                achievedAchievements.add(aList.get(i));
            } else {
                nonAchievedAchievements.add(aList.get(i));
            }
        }

        // Add the achieved achievements first
        for (int i = 0; i < achievedAchievements.size(); i++) {
            // The view is inflated without a parent so that the GridLayout supplies its layout
            // params when it is added.
            View achievementLayout = LayoutInflater.from(getContext()).inflate(R.layout.item_achievement, null);

            TextView textView = achievementLayout.findViewById(R.id.achievement_text);
            // The image name is reused as the key of a string resource, so both a string and a
            // drawable must exist under that name.
            textView.setText(getResources().getIdentifier(achievedAchievements.get(i).getImage(), "string", "dk.jalbetix.cs.sw808f17.ecorabbit"));
            ImageView iv = achievementLayout.findViewById(R.id.achievement_image);
            iv.setImageResource(getResources().getIdentifier(achievedAchievements.get(i).getImage(), "drawable", "dk.jalbetix.cs.sw808f17.ecorabbit"));

            achievementsAdd(achievementLayout);
        }

        // Add the non-achieved achievements
        for (int i = 0; i < nonAchievedAchievements.size(); i++) {
            // Unachieved entries get a bare item layout with no text or image set.
            View achievementLayout = LayoutInflater.from(getContext()).inflate(R.layout.item_achievement, null);
            achievementsAdd(achievementLayout);
        }
    }

    /**
     * Adds the given achievement view to the grid layout container.
     * @param v the view to insert into the container/add to the grid
     */
    private void achievementsAdd(View v) {
        // Views are appended in call order, which is what places achieved items before unachieved
        // ones.
        GridLayout gridLayout = rootView.findViewById(R.id.achievement_gridlayout);
        gridLayout.addView(v);

    }

}
