/*
 * Shows the home dashboard: command count, app version, license, device IP, the three most used
 * remotes and the three most recently connected servers, plus an ad when PurchaseHelper allows
 * ads. onCreateView inflates the layout, fetches GlobalClass and sets up the ad, and each onResume
 * rebuilds every figure through updateInfo. The two ranking methods store their picks in the
 * server_* and remote_* fields, which onClick uses to connect to a server or open a remote. Taps
 * therefore act on exactly what was last displayed.
 */
package com.selsator.remotecontrolcollection;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.PurchaseHelper;

public class HomeFragment extends Fragment {
	// basic variables
	GlobalClass global;
	private View myFragmentView;

	/**
	 * Recent servers as last ranked by updateRecentConnections. A slot that no real server filled
	 * keeps a new placeholder Server.
	 */
	private Server server_first;
	private Server server_second;
	private Server server_third;

	/**
	 * Most used remotes as last ranked by updateFrequentlyUsed. A slot that no real remote filled
	 * keeps a placeholder Remote with count -1.
	 */
	private Remote remote_first;
	private Remote remote_second;
	private Remote remote_third;

	private AdView adView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// basic content
		myFragmentView = inflater.inflate(R.layout.home, container, false);
		global = (GlobalClass) getActivity().getApplicationContext();
		initAd();

		return myFragmentView;
	}

	@Override
	public void onDestroy() {
		// adView exists only if initAd created one.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		updateInfo();
		super.onResume();
	}

	/**
	 * Picks the icon by comparing the remote's name with the Remote constants. A name that matches
	 * none of them leaves the ImageView unchanged.
	 */
	public void setRemoteDrawable(Remote pRemote, ImageView imgView) {
		if (pRemote.name.equals(Remote.REMOTE_MOUSE)) {
			imgView.setImageResource(R.drawable.remote_mouse);
		} else if (pRemote.name.equals(Remote.REMOTE_KEYBOARD)) {
			imgView.setImageResource(R.drawable.remote_keyboard);
		} else if (pRemote.name.equals(Remote.REMOTE_LIVE)) {
			imgView.setImageResource(R.drawable.remote_live);
		} else if (pRemote.name.equals(Remote.REMOTE_SCROLLING)) {
			imgView.setImageResource(R.drawable.remote_scroll);
		} else if (pRemote.name.equals(Remote.REMOTE_MEDIA)) {
			imgView.setImageResource(R.drawable.remote_media);
		} else if (pRemote.name.equals(Remote.REMOTE_SLIDESHOW)) {
			imgView.setImageResource(R.drawable.remote_slideshow);
		} else if (pRemote.name.equals(Remote.REMOTE_SPEECH)) {
			imgView.setImageResource(R.drawable.remote_speech);
		} else if (pRemote.name.equals(Remote.REMOTE_SHORTCUTS)) {
			imgView.setImageResource(R.drawable.remote_shortcuts);
		}
	}

	// looks all the buttons for an onClick event
	public void onClick(View v) {
		// The server_* and remote_* fields come from the last updateInfo, which runs on each
		// onResume.
		if (v == getView().findViewById(R.id.home_server_1)) {
			global.connectServer(server_first, true, true, null);
		} else if (v == getView().findViewById(R.id.home_server_2)) {
			global.connectServer(server_second, true, true, null);
		} else if (v == getView().findViewById(R.id.home_server_3)) {
			global.connectServer(server_third, true, true, null);
		} else if (v == getView().findViewById(R.id.frequently_icon_1)) {
			global.showRemote(remote_first, getActivity());
		} else if (v == getView().findViewById(R.id.frequently_icon_2)) {
			global.showRemote(remote_second, getActivity());
		} else if (v == getView().findViewById(R.id.frequently_icon_3)) {
			global.showRemote(remote_third, getActivity());
		}
	}

	public void initAd() {
		LinearLayout adSlot = (LinearLayout) myFragmentView.findViewById(R.id.layout_ad);
		if (PurchaseHelper.showAds() && adSlot != null){
			Log.d(getTag(),"loading ad");
			// A recreated view gets a new ad; the one of the old view is destroyed first.
			if (adView != null) {
				adView.destroy();
			}
			// Multi-pane layouts get the wider leaderboard ad and single-pane ones the standard
			// banner, each with its own unit id.
			if (global.isMultiPane) {
				adView = new AdView(getActivity(), AdSize.IAB_LEADERBOARD, GlobalClass.admobLargeBannerId);
			} else {
				adView = new AdView(getActivity(), AdSize.BANNER, GlobalClass.admobSmallBannerId);
			}
			adSlot.addView(adView);
			AdRequest adRequest = new AdRequest();
			adRequest.setGender(AdRequest.Gender.MALE);

			adView.loadAd(adRequest);
		}
	}

	/**
	 * Keeps a running top three by count in one pass, shifting lower entries down when a remote
	 * beats a higher slot. Placeholders start at -1, so any count of 0 or more can take a slot.
	 * For example, counts 5, 9, 3, 7 give 5, then 9 and 5, then 9, 5 and 3; finally 7 beats 3 and
	 * 5 but not 9, leaving 9, 7, 5. Comparisons are strict, so among equal counts the one earlier
	 * in global.remotes stays ahead.
	 */
	public void updateFrequentlyUsed() {
		remote_first = new Remote();
		remote_second = new Remote();
		remote_third = new Remote();
		remote_first.count = -1;
		remote_second.count = -1;
		remote_third.count = -1;

		for (int i = 0; i < global.remotes.size(); i++) {
			Remote actual_remote = global.remotes.get(i);

			if (actual_remote.count > remote_third.count) {
				if (actual_remote.count > remote_second.count) {
					if (actual_remote.count > remote_first.count) {
						remote_third = remote_second;
						remote_second = remote_first;
						remote_first = actual_remote;
					} else {
						remote_third = remote_second;
						remote_second = actual_remote;
					}

				} else {
					remote_third = actual_remote;
				}
			}
		}

		ImageView imgView = (ImageView) myFragmentView.findViewById(R.id.frequently_icon_1);
		setRemoteDrawable(remote_first, imgView);
		TextView txtView = (TextView) myFragmentView.findViewById(R.id.frequently_text_1);
		txtView.setText(String.valueOf(remote_first.getUsagePercent(global.remotes) + "%"));

		imgView = (ImageView) myFragmentView.findViewById(R.id.frequently_icon_2);
		setRemoteDrawable(remote_second, imgView);
		txtView = (TextView) myFragmentView.findViewById(R.id.frequently_text_2);
		txtView.setText(String.valueOf(remote_second.getUsagePercent(global.remotes) + "%"));

		imgView = (ImageView) myFragmentView.findViewById(R.id.frequently_icon_3);
		setRemoteDrawable(remote_third, imgView);
		txtView = (TextView) myFragmentView.findViewById(R.id.frequently_text_3);
		txtView.setText(String.valueOf(remote_third.getUsagePercent(global.remotes) + "%"));
	}

	// updates the view with the actual data
	public void updateInfo() {
		TextView txtView = (TextView) myFragmentView.findViewById(R.id.home_command_count);
		txtView.setText(String.valueOf(global.network.commands_sent));

		updateFrequentlyUsed();
		updateRecentConnections();

		txtView = (TextView) myFragmentView.findViewById(R.id.home_version);
		txtView.setText(String.valueOf(DataHelper.getAppVersion(getActivity().getApplication())));

		txtView = (TextView) myFragmentView.findViewById(R.id.home_license);
		txtView.setText(String.valueOf(global.purchases.getAppLicenseString(getActivity().getApplication())));

		txtView = (TextView) myFragmentView.findViewById(R.id.home_ip);
		txtView.setText(String.valueOf(global.network.app_ip));
	}

	/**
	 * Uses the same one-pass top three as updateFrequentlyUsed, ranked by lastConnection time.
	 * Placeholders are set to time 0, so only a server whose last connection is after the epoch
	 * can fill a slot; GuideActivity's addServer sets that time on connect. Ties keep list order.
	 */
	public void updateRecentConnections() {
		server_first = new Server();
		server_second = new Server();
		server_third = new Server();
		server_first.lastConnection.setTime(0);
		server_second.lastConnection.setTime(0);
		server_third.lastConnection.setTime(0);

		for (int i = 0; i < global.servers.size(); i++) {
			Server actual_server = global.servers.get(i);

			if (actual_server.lastConnection.getTime() > server_third.lastConnection.getTime()) {
				if (actual_server.lastConnection.getTime() > server_second.lastConnection.getTime()) {
					if (actual_server.lastConnection.getTime() > server_first.lastConnection.getTime()) {
						server_third = server_second;
						server_second = server_first;
						server_first = actual_server;
					} else {
						server_third = server_second;
						server_second = actual_server;
					}

				} else {
					server_third = actual_server;
				}
			}
		}

		TextView txtView = (TextView) myFragmentView.findViewById(R.id.home_server_1);
		// A slot whose server name is null is removed from the layout with GONE, so the remaining
		// entries close up.
		if (server_first.name != null) {
			txtView.setText(String.valueOf(server_first.name));
			txtView.setVisibility(View.VISIBLE);
		} else {
			txtView.setVisibility(View.GONE);
		}

		txtView = (TextView) myFragmentView.findViewById(R.id.home_server_2);
		if (server_second.name != null) {
			txtView.setText(String.valueOf(server_second.name));
			txtView.setVisibility(View.VISIBLE);
		} else {
			txtView.setVisibility(View.GONE);
		}

		txtView = (TextView) myFragmentView.findViewById(R.id.home_server_3);
		if (server_third.name != null) {
			txtView.setText(String.valueOf(server_third.name));
			txtView.setVisibility(View.VISIBLE);
		} else {
			txtView.setVisibility(View.GONE);
		}

		txtView = (TextView) myFragmentView.findViewById(R.id.home_server_connected);
		if (global.network.isConnected) {
			txtView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE, unlike the GONE above, keeps the indicator's space, so the layout does
			// not shift when the connection state changes.
			txtView.setVisibility(View.INVISIBLE);
		}
	}
}
