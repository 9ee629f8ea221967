package dk.jalbetix.cs.sw808f17.ecorabbit.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.jalbetix.cs.sw808f17.ecorabbit.R;

/**
 * The rankings screen: a world tab and a friends tab. The tabs are hosted on the activity's
 * fragment manager, since they open a profile by replacing R.id.frame_container through it. A tab
 * is added when first selected and then only hidden and shown, so its lookups finish while the
 * other tab is shown.
 */
public class RankingsFragment extends Fragment implements TabLayout.OnTabSelectedListener {
    private Fragment[] tabs;
    private int current;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_rankings, container, false);

        TabLayout tabLayout = rootView.findViewById(R.id.rankings_tabs);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.rankings_world));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.rankings_friends));
        tabLayout.addOnTabSelectedListener(this);
        tabs = new Fragment[2];
        current = 0;
        showTab(0);

        return rootView;
    }

    private void showTab(int position) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (tabs[current] != null) {
            transaction.hide(tabs[current]);
        }
        if (tabs[position] == null) {
            tabs[position] = position == 0 ? new WorldTabFragment() : new FriendsTabFragment();
            transaction.add(R.id.rankings_tab_container, tabs[position]);
        } else {
            transaction.show(tabs[position]);
        }
        current = position;
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onTabSelected(TabLayout.Tab selected) {
        showTab(selected.getPosition());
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
        // The tabs live in this fragment's view, so they go with it.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        for (Fragment tab : tabs) {
            if (tab != null) {
                transaction.remove(tab);
            }
        }
        transaction.commitAllowingStateLoss();
    }
}
