/*
 * Start screen whose onClick turns taps on navigation tiles into screen changes, and which shows a
 * banner ad when the purchase state allows ads. Most tiles set the title and navigation index on
 * the hosting MainActivity and then load a new fragment into it. The settings tile starts a
 * separate activity instead. onCreateView fetches the application-wide GlobalClass and then builds
 * the ad, and onDestroy releases the ad.
 */
package com.selsator.remotecontrolcollection;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class StartFragment extends Fragment {

    GlobalClass globalClass;
    private View myFragmentView;
    private AdView adView;

    public StartFragment(){
    }

    /**
     * Each branch compares the clicked view by identity with a view looked up by id in this
     * fragment's current view, so getView() must be non-null, and only views from this layout can
     * match. A view matching no branch does nothing. The indices set are info 0, remotes 1, server
     * 2, help 3 and upgrade 4.
     */
    public void onClick(View view) {
        if (view == getView().findViewById(R.id.navigation_remotes)) {
            // The cast assumes the host activity is MainActivity and throws ClassCastException
            // otherwise.
            MainActivity parent = (MainActivity) getActivity();
            // Title and navigation index are set on the parent before the new fragment is loaded.
            parent.setTitle(R.string.navigation_remotes);
            parent.mNavigationItemIndex = 1;
            RemotesFragment nextFrag = new RemotesFragment();
            parent.loadFragment(nextFrag);
        } else if (view == getView().findViewById(R.id.navigation_server)) {
            MainActivity parent = (MainActivity) getActivity();
            parent.setTitle(R.string.navigation_server);
            parent.mNavigationItemIndex = 2;
            ServerFragment nextFrag = new ServerFragment();
            parent.loadFragment(nextFrag);
        } else if (view == getView().findViewById(R.id.navigation_info)) {
            MainActivity parent = (MainActivity) getActivity();
            parent.setTitle(R.string.navigation_info);
            parent.mNavigationItemIndex = 0;
            HomeFragment nextFrag = new HomeFragment();
            parent.loadFragment(nextFrag);
        } else if (view == getView().findViewById(R.id.navigation_help)) {
            MainActivity parent = (MainActivity) getActivity();
            parent.setTitle(R.string.navigation_help);
            parent.mNavigationItemIndex = 3;
            HelpFragment nextFrag = new HelpFragment();
            parent.loadFragment(nextFrag);
        }
        else if (view == getView().findViewById(R.id.navigation_settings)) {
            // Settings opens its own activity instead of swapping fragments, so the title and
            // navigation index stay as they were.
            Intent i = new Intent(getActivity(), SettingsActivity.class);
            startActivity(i);
        }
        else if (view == getView().findViewById(R.id.navigation_upgrade)) {
            MainActivity parent = (MainActivity) getActivity();
            parent.setTitle(R.string.navigation_upgrade);
            parent.mNavigationItemIndex = 4;
            UpgradeFragment nextFrag = new UpgradeFragment();
            parent.loadFragment(nextFrag);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myFragmentView = inflater.inflate(R.layout.start, container, false);
        // initAd reads this field, so it must be assigned before the ad is set up.
        globalClass = (GlobalClass) getActivity().getApplicationContext();

        initAd();

        return myFragmentView;
    }

    @Override
    public void onDestroy() {
        // adView stays null when ads were never shown, so the check skips destroy in that case.
        if (adView != null) adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * An ad is built only when purchases allow ads and the layout has the ad container; otherwise
     * nothing happens and adView keeps its old value. Multi-pane layouts get a leaderboard-sized
     * ad with the large banner id; single-pane ones get a standard banner with the small id.
     */
    public void initAd() {
        LinearLayout layoutAd = (LinearLayout) myFragmentView.findViewById(R.id.layout_ad);
        if (globalClass.purchases.showAds() && layoutAd != null) {
            Log.d(getTag(), "loading ad");
            // A recreated view gets a new ad; the one of the old view is destroyed first.
            if (adView != null) adView.destroy();
            if (globalClass.isMultiPane){
                adView = new AdView(getActivity(), AdSize.IAB_LEADERBOARD, globalClass.admobLargeBannerId);
            } else {
                adView = new AdView(getActivity(), AdSize.BANNER, globalClass.admobSmallBannerId);
            }
            // The ad view is attached to the container before the request is loaded into it.
            layoutAd.addView(adView);

            AdRequest adRequest = new AdRequest();
            adRequest.setGender(AdRequest.Gender.MALE);
            adView.loadAd(adRequest);

        }
    }

}
