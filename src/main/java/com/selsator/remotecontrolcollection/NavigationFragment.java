/*
 * Side panel of navigation items that drives MainActivity's content in multi-pane layouts. onClick
 * clears every item highlight and highlights the clicked view. It then sets the activity title,
 * writes the index into MainActivity.mNavigationItemIndex and loads a fresh fragment. The settings
 * item starts SettingsActivity instead. showItemByIndex turns an index back into its view and
 * replays onClick, which is how MainActivity selects items by number. The host activity must be a
 * MainActivity, because onClick casts to it.
 */
package com.selsator.remotecontrolcollection;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class NavigationFragment extends Fragment {

	private String TAG = "rcc";

	/**
	 * Requires the fragment's view to exist, since each branch compares against views found in it.
	 * A view matching no item only gets its highlight changed.
	 */
	public void onClick(View v) {
		resetItemBackgrounds();
		setItemBackground(v);
		if (v == getView().findViewById(R.id.navigation_home)) {
			MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.setTitle(R.string.app_name);
			mainActivity.mNavigationItemIndex = 0;
			mainActivity.loadFragment(new HomeFragment());
		} else if (v == getView().findViewById(R.id.navigation_remotes)) {
			MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.setTitle(R.string.navigation_remotes);
			mainActivity.mNavigationItemIndex = 1;
			mainActivity.loadFragment(new RemotesFragment());
		} else if (v == getView().findViewById(R.id.navigation_server)) {
			MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.setTitle(R.string.navigation_server);
			mainActivity.mNavigationItemIndex = 2;
			mainActivity.loadFragment(new ServerFragment());
		} else if (v == getView().findViewById(R.id.navigation_help)) {
			MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.setTitle(R.string.navigation_help);
			mainActivity.mNavigationItemIndex = 3;
			mainActivity.loadFragment(new HelpFragment());
		} else if (v == getView().findViewById(R.id.navigation_upgrade)) {
			MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.setTitle(R.string.navigation_upgrade);
			mainActivity.mNavigationItemIndex = 4;
			mainActivity.loadFragment(new UpgradeFragment());
		} else if (v == getView().findViewById(R.id.navigation_settings)) {
			// Settings opens a separate activity and leaves the content fragment and index
			// untouched.
			Intent intent = new Intent(getActivity(), SettingsActivity.class);
			startActivity(intent);
		}
	}

	public interface OnNavigationItemSelectedListener {
		public void onNavigationItemSelected(int itemId);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.navigation, container, false);
	}

	public void onStart() {
		super.onStart();
	}

	/**
	 * Clears all six items so that only the one set by setItemBackground stays highlighted.
	 */
	public void resetItemBackgrounds() {
		getView().findViewById(R.id.navigation_home).setBackgroundResource(android.R.color.transparent);
		getView().findViewById(R.id.navigation_remotes).setBackgroundResource(android.R.color.transparent);
		getView().findViewById(R.id.navigation_server).setBackgroundResource(android.R.color.transparent);
		getView().findViewById(R.id.navigation_help).setBackgroundResource(android.R.color.transparent);
		getView().findViewById(R.id.navigation_upgrade).setBackgroundResource(android.R.color.transparent);
		getView().findViewById(R.id.navigation_settings).setBackgroundResource(android.R.color.transparent);
	}

	public void setItemBackground(View v) {
		v.setBackgroundResource(R.color.holo_blue_light);
	}

	/**
	 * Index 5 opens settings, and an unknown index selects home. Exceptions are swallowed, so a
	 * call before the view exists, when getView returns null, does nothing.
	 */
	public void showItemByIndex(int itemIndex) {
		try {
			switch (itemIndex) {
				case 0:
					onClick(getView().findViewById(R.id.navigation_home));
					break;
				case 1:
					onClick(getView().findViewById(R.id.navigation_remotes));
					break;
				case 2:
					onClick(getView().findViewById(R.id.navigation_server));
					break;
				case 3:
					onClick(getView().findViewById(R.id.navigation_help));
					break;
				case 4:
					onClick(getView().findViewById(R.id.navigation_upgrade));
					break;
				case 5:
					onClick(getView().findViewById(R.id.navigation_settings));
					break;
				default:
					onClick(getView().findViewById(R.id.navigation_home));
					break;
			}
		} catch (Exception exc) {
		}
	}
}
