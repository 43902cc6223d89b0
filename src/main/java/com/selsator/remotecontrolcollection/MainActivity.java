/*
 * Hosts the app's navigation and content fragments and routes between them. onCreate decides
 * between multi-pane and single-pane from whether the navigation view exists. In multi-pane, a
 * selection goes through NavigationFragment.showItemByIndex, which calls back into
 * loadFragment(Fragment); in single-pane, loadFragment(int) maps the index directly.
 * mContentFragment and mStartFragment record what was last loaded so that layout click handlers,
 * back and up navigation can act on it. Heavier initialisation runs 200 ms after creation, and
 * purchaseFinishedListener updates the shared purchase state once billing finishes.
 */
package com.selsator.remotecontrolcollection;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.NetworkHelper;
import com.selsator.remotecontrolcollection.helper.UiHelper;
import com.selsator.remotecontrolcollection.util.IabHelper;
import com.selsator.remotecontrolcollection.util.IabResult;
import com.selsator.remotecontrolcollection.util.Purchase;

public class MainActivity extends FragmentActivity implements View.OnClickListener, NavigationFragment.OnNavigationItemSelectedListener {

	/**
	 * Selected navigation index, 0 to 5. It is saved and restored under the "navigationItemIndex"
	 * key, the same key read from the launching intent.
	 */
	int mNavigationItemIndex = 0;
	/**
	 * Null when the current layout has no navigation fragment, since findFragmentById then finds
	 * nothing.
	 */
	NavigationFragment mNavigationFragment;
	FrameLayout mFragmentContainer;
	GlobalClass global;
	/**
	 * The home fragment built by getHomeFragment; back and up compare mContentFragment against it
	 * to decide whether to finish.
	 */
	Fragment mStartFragment;
	/**
	 * Last fragment passed to loadFragment(Fragment); the on*Click handlers cast it to their own
	 * fragment type.
	 */
	Fragment mContentFragment;

	Handler initDelayedHandler;
	Runnable initDelayedRunnable;

	public void onClick(View view) {
		mNavigationFragment.onClick(view);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);

		// The application object must be a GlobalClass, or this cast throws.
		global = (GlobalClass) getApplicationContext();

		mNavigationFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.navigation);
		mFragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);

		resetFragments();

		if (findViewById(R.id.navigation) != null) {
			// The navigation is in multi-pane layout
			global.isMultiPane = true;
		} else {
			// The phone only shows a single pane
			global.isMultiPane = false;
		}

		// Initialisation and the launch event run only while global.isInitialized is false.
		if (!global.isInitialized) {
			global.initApp(this);
			if (global.isMultiPane) {
				global.trackEvent("ui_action", "launch", "multi_pane", null);
			} else {
				global.trackEvent("ui_action", "launch", "single_pane", null);
			}
		}

		// Set up the action bar.
		setUpActionBar();

		Intent intent = getIntent();
		if (intent != null) {
			// Defaults to 0, the home item, when the extra is absent.
			mNavigationItemIndex = intent.getIntExtra("navigationItemIndex", 0);

			if (global.isMultiPane) {
				onNavigationItemSelected(mNavigationItemIndex);
			} else {
				onNavigationItemSelected(mNavigationItemIndex);
			}
		} else if (savedInstanceState != null) {
			// restore last selected Item index
			restoreSelection(savedInstanceState);
		} else {
			loadHomeFragment();
		}

		// With no saved servers the setup guide is shown.
		if (global.servers.size() == 0) {
			global.showSetupGuide();
		}

		// Posted with a 200 ms delay so that onCreate returns first. If WiFi is missing a dialog
		// is shown; otherwise it connects automatically only when pref_autoconnect is set, which
		// defaults to false.
		initDelayedRunnable = new Runnable() {
			@Override
			public void run() {
				global.initAppAsync(MainActivity.this);
				if (!NetworkHelper.isConnectedToWiFi(global)) {
					UiHelper.showDialog(getString(R.string.dialog_info), getString(R.string.detail_nowifi), MainActivity.this);
				} else if (DataHelper.getSetting("pref_autoconnect", false, global)) {
					global.autoConnectServer(true, false, true, Remote.REMOTE_MOUSE, MainActivity.this);
				}
			}
		};
		initDelayedHandler = new Handler();
		initDelayedHandler.postDelayed(initDelayedRunnable, 200L);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater();
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The server is disconnected and settings are saved before global.destroy() runs, unless the
	 * activity is only recreated for a configuration change such as a rotation.
	 */
	protected void onDestroy() {
		// Removes the pending runnable so it cannot run after this activity is gone.
		initDelayedHandler.removeCallbacks(initDelayedRunnable);
		if (!isChangingConfigurations()) {
			global.disconnectServer();
			global.saveSettings();
			global.destroy();
		}
		super.onDestroy();
	}

	public void onDetailClick(View v) {
		// Compares against views found in the current layout; a view matching none of the three
		// does nothing.
		if (v == findViewById(R.id.detail_commandcount)) {
			UiHelper.showDialog(getString(R.string.dialog_info), getString(R.string.detail_commandcount), this);
		} else if (v == findViewById(R.id.detail_frequently_used)) {
			UiHelper.showDialog(getString(R.string.dialog_info), getString(R.string.detail_frequently_used), this);
		} else if (v == findViewById(R.id.detail_recent_connections)) {
			UiHelper.showDialog(getString(R.string.dialog_info), getString(R.string.detail_recent_connections), this);
		}
	}

	/**
	 * Only valid while a HelpFragment is the content fragment, otherwise the cast throws; the
	 * other fragment click handlers follow the same rule.
	 */
	public void onHelpClick(View v) {
		((HelpFragment) mContentFragment).onClick(v);
	}

	public void onHomeClick(View v) {
		((HomeFragment) mContentFragment).onClick(v);
	}

	@Override
	public void onNavigationItemSelected(int itemId) {
		mNavigationItemIndex = itemId;

		// In multi-pane the navigation fragment highlights the item and loads the fragment itself;
		// in single-pane the index is mapped here.
		if (global.isMultiPane) {
			mNavigationFragment.showItemByIndex(mNavigationItemIndex);
		} else {
			loadFragment(itemId);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				if (global.isMultiPane) {
					finish();
				} else {
					// In single-pane, up returns to the start fragment first and finishes only
					// once it is already showing.
					if (mContentFragment != mStartFragment) {
						loadHomeFragment();
					} else {
						finish();
					}
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onRemoteClick(View v) {
		((RemotesFragment) mContentFragment).onClick(v);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		restoreSelection(savedInstanceState);
	}

	protected void onResume() {
		super.onResume();

		if (!DataHelper.checkPreference("pref_has_seen_welcome", getApplication())) {
		}
	}

	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("navigationItemIndex", mNavigationItemIndex);
		super.onSaveInstanceState(outState);
	}

	public void onServerClick(View v) {
		((ServerFragment) mContentFragment).onClick(v);
	}

	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(getApplicationContext()).activityStart(this);
	}

	/**
	 * Casts mStartFragment rather than mContentFragment, so it works while StartFragment is shown
	 * even if other content was loaded since.
	 */
	public void onStartClick(View v) {
		((StartFragment) mStartFragment).onClick(v);
	}

	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(getApplicationContext()).activityStop(this);
	}

	public void onUpgradeClick(View v) {
		((UpgradeFragment) mContentFragment).onClick(v);
	}

	/**
	 * A bundle without the key selects index 0.
	 */
	void restoreSelection(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			onNavigationItemSelected(savedInstanceState.getInt("navigationItemIndex", 0));
		}
	}

	/**
	 * Sets up the action bar.
	 */
	public void setUpActionBar() {
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	public Fragment getHomeFragment() {
		// Also stores the new fragment in mStartFragment so back and up can recognise it later.
		if (global.isMultiPane) {
			mStartFragment = new HomeFragment();
			return mStartFragment;
		} else {
			mStartFragment = new StartFragment();
			return mStartFragment;
		}
	}

	public void loadFragment(int itemId) {
		// Index 5 leaves the content unchanged; any index outside 0 to 5 falls back to home.
		switch (itemId) {
			case 0:
				loadHomeFragment();
				break;
			case 1:
				loadFragment(new RemotesFragment());
				break;
			case 2:
				loadFragment(new ServerFragment());
				break;
			case 3:
				loadFragment(new HelpFragment());
				break;
			case 4:
				loadFragment(new UpgradeFragment());
				break;
			case 5:
				break;
			default:
				loadHomeFragment();
				break;
		}
	}

	public void loadFragment(Fragment fragment) {
		mContentFragment = fragment;

		// Create new fragment and transaction
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		// Replace whatever is in the fragment_container view with this fragment,
		// and add the transaction to the back stack
		transaction.replace(R.id.fragment_container, fragment);
		// History is kept only in single-pane, so in multi-pane back does not step through earlier
		// content.
		if (!global.isMultiPane) {
			transaction.addToBackStack(null);
		}

		// Commit the transaction
		transaction.commit();
	}

	public void loadHomeFragment() {
		// The order matters: clear the back stack, load the home fragment, then reset the index to
		// 0.
		resetFragments();
		loadFragment(getHomeFragment());
		mNavigationItemIndex = 0;
	}

	public void resetFragments() {
		try {
			// popBackStack is asynchronous, so the count stays the same during the loop and one
			// pop is queued for each entry.
			for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
				getSupportFragmentManager().popBackStack();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("rcc", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		if (global.purchases.purchase_helper.handleActivityResult(requestCode, resultCode, data)) {
			Log.d("rcc", "onActivityResult handled by IABUtil.");

		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// With fewer than 3 back-stack entries, back reloads home and clears the stack. For
		// example, at 2 entries home is loaded; at 3 or more the default pop runs.
		if (mContentFragment == mStartFragment) {
			finish();
		} else if (getSupportFragmentManager().getBackStackEntryCount() < 3) {
			loadHomeFragment();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Notifies the completion of the purchase process.
	 */
	IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// A failed result or a payload that does not verify shows an error and returns before any
		// purchase flag is set. A media, slideshow or mouse SKU sets license 3 and an event value
		// of 150; pro sets license 2 and 300. Any other SKU sets nothing but still shows the
		// thanks dialog. updateInfo runs only when an UpgradeFragment is the content; the cast
		// failure for any other fragment is swallowed.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(GlobalClass.TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				UiHelper.showDialog(getString(R.string.dialog_error), getString(R.string.f_upgrade_error), MainActivity.this);
				global.trackEvent("purchase", "purchase_finished", "error: " + result, null);
				return;
			}
			if (!global.purchases.verifyDeveloperPayload(purchase)) {
				UiHelper.showDialog(getString(R.string.dialog_error), getString(R.string.f_upgrade_payload_failed), MainActivity.this);
				global.trackEvent("purchase", "purchase_finished", "payload_invalid", null);
				return;
			}

			Log.d("rcc", "Purchase successful.");
			if (purchase.getSku().equals("media")) {
				global.purchases.setPurchasedMedia(true);
				global.purchases.setAppLicense(3);
				global.trackEvent("purchase", "purchase_finished", "purchased_media", 150L);
			} else if (purchase.getSku().equals("slideshow")) {
				global.purchases.setPurchasedSlideshow(true);
				global.purchases.setAppLicense(3);
				global.trackEvent("purchase", "purchase_finished", "purchased_slideshow", 150L);
			} else if (purchase.getSku().equals("mouse")) {
				global.purchases.setPurchasedLive(true);
				global.purchases.setAppLicense(3);
				global.trackEvent("purchase", "purchase_finished", "purchased_live", 150L);
			} else if (purchase.getSku().equals("pro")) {
				global.purchases.setPurchasedPro(true);
				global.purchases.setAppLicense(2);
				global.trackEvent("purchase", "purchase_finished", "purchased_pro", 300L);
			}

			UiHelper.showDialog(getString(R.string.dialog_success), getString(R.string.f_upgrade_thanks), MainActivity.this);
			try {
				((UpgradeFragment) mContentFragment).updateInfo();
			} catch (Exception exx) {
			}
		}
	};

}
