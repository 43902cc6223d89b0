/*
 * Inflates the grid of remote tiles and maps a clicked tile to its Remote name. It hands that name
 * to GlobalClass.showRemote together with the hosting activity, which decides whether to connect
 * first. global is fetched in onCreateView, so onClick works only once the view exists.
 */
package com.selsator.remotecontrolcollection;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A tile per remote that has a screen. A tap opens the remote, connecting first when needed.
 */
public class RemotesFragment extends Fragment {
	GlobalClass global;
	private View myFragmentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		myFragmentView = inflater.inflate(R.layout.remotes, container, false);
		global = (GlobalClass) getActivity().getApplicationContext();

		return myFragmentView;
	}

	// looks all the tiles for an onClick event
	public void onClick(View v) {
		// Each tile is matched by identity against the view found in this fragment's layout. A
		// click from any other view falls through every branch and does nothing, and no tile maps
		// to the slideshow remote.
		if (v == getView().findViewById(R.id.remotes_mouse)) {
			global.showRemote(Remote.REMOTE_MOUSE, getActivity());
		} else if (v == getView().findViewById(R.id.remotes_keyboard)) {
			global.showRemote(Remote.REMOTE_KEYBOARD, getActivity());
		} else if (v == getView().findViewById(R.id.remotes_media)) {
			global.showRemote(Remote.REMOTE_MEDIA, getActivity());
		} else if (v == getView().findViewById(R.id.remotes_speech)) {
			global.showRemote(Remote.REMOTE_SPEECH, getActivity());
		} else if (v == getView().findViewById(R.id.remotes_live)) {
			global.showRemote(Remote.REMOTE_LIVE, getActivity());
		} else if (v == getView().findViewById(R.id.remotes_scroll)) {
			global.showRemote(Remote.REMOTE_SCROLLING, getActivity());
		}
	}
}
