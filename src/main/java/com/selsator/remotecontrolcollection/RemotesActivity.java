/*
 * Picks one remote fragment from the launching intent and installs it in the fragment container.
 * Clicks are then passed on to that fragment through typed forwarders, each of which assumes its
 * own fragment type is the one installed. The live remote calls back into this activity to dim or
 * restore the navigation bar and to go fullscreen. mContentFragment is the one piece of shared
 * state: onCreate sets it and every forwarder reads it.
 */
package com.selsator.remotecontrolcollection;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

/**
 * Hosts one remote, picked by the "remote" extra (a Remote.REMOTE_* name). Without the extra the
 * mouse remote is shown. Speech has no fragment: it opens DialogSpeech and closes this activity.
 */
public class RemotesActivity extends FragmentActivity {

	/**
	 * Set only in onCreate; it stays null on the speech path, which returns before any fragment is
	 * made.
	 */
	Fragment mContentFragment;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remotes_layout);

		String remote = getIntent().getStringExtra("remote");
		if (Remote.REMOTE_SPEECH.equals(remote)) {
			startActivity(new Intent(this, DialogSpeech.class));
			// finish plus return skips the fragment transaction, so no fragment is ever created
			// for speech and only the dialog remains on screen.
			finish();
			return;
		} else if (Remote.REMOTE_KEYBOARD.equals(remote)) {
			mContentFragment = new RemoteKeyboardFragment();
		} else if (Remote.REMOTE_MEDIA.equals(remote)) {
			mContentFragment = new RemoteMediaFragment();
		} else if (Remote.REMOTE_SCROLLING.equals(remote)) {
			mContentFragment = new RemoteScrollFragment();
		} else if (Remote.REMOTE_LIVE.equals(remote)) {
			mContentFragment = new RemoteLiveFragment();
		} else {
			mContentFragment = new RemoteMouseFragment();
		}

		// replace rather than add, so the container holds only this remote's fragment even when
		// onCreate runs again on recreation.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment_container, mContentFragment);
		transaction.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up closes the remote and returns to the screen that opened it.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Precondition: the current content fragment is a RemoteKeyboardFragment, or the cast throws
	 * ClassCastException. The other click forwarders below have the same rule for their own
	 * fragment type.
	 */
	public void onKeyboardClick(View v) {
		((RemoteKeyboardFragment) mContentFragment).onClick(v);
	}

	public void onMediaClick(View v) {
		((RemoteMediaFragment) mContentFragment).onClick(v);
	}

	public void onScrollClick(View v) {
		((RemoteScrollFragment) mContentFragment).onClick(v);
	}

	public void onLiveClick(View v) {
		((RemoteLiveFragment) mContentFragment).onClick(v);
	}

	// Dims the system navigation while the live screen is shown.
	public void minimizeNavigation() {
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}

	/**
	 * The visible flag clears the low-profile flag that minimizeNavigation set.
	 */
	public void maximizeNavigation() {
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	}

	// Hides the status bar; the live remote hides its own controls and the action bar.
	public void enterFullscreen() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
