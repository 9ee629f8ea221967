package dk.jalbetix.cs.sw808f17.ecorabbit.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.jalbetix.cs.sw808f17.ecorabbit.R;

/**
 * The rankings screen: a world tab and a friends tab. The tabs are hosted on the activity's
 * fragment manager, since they open a profile by replacing R.id.frame_container through it.
 */
public class RankingsFragment extends Fragment implements TabLayout.OnTabSelectedListener {
    private Fragment tab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_rankings, container, false);

        TabLayout tabLayout = rootView.findViewById(R.id.rankings_tabs);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.rankings_world));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.rankings_friends));
        tabLayout.addOnTabSelectedListener(this);
        showTab(new WorldTabFragment());

        return rootView;
    }

    private void showTab(Fragment fragment) {
        tab = fragment;
        getFragmentManager().beginTransaction()
                .replace(R.id.rankings_tab_container, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onTabSelected(TabLayout.Tab selected) {
        showTab(selected.getPosition() == 0 ? new WorldTabFragment() : new FriendsTabFragment());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab unselected) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab reselected) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The tab lives in this fragment's view, so it goes with it.
        getFragmentManager().beginTransaction().remove(tab).commitAllowingStateLoss();
    }
}
