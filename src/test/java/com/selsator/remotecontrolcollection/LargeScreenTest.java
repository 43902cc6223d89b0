/*
 * Checks that under the large qualifier MainActivity runs in multi-pane mode and starts on the
 * home screen. Each navigation item swaps the content fragment and the activity title in place,
 * while settings opens a separate activity.
 */
package com.selsator.remotecontrolcollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class LargeScreenTest {

	@Test
	public void navigationLoadsEachScreenWithItsTitle() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.global.isMultiPane);
		assertTrue(activity.mContentFragment instanceof HomeFragment);

		// The three arrays are parallel: item i must load screens[i] with title titles[i]. Home
		// comes last, so the loop ends where it began.
		int[] items = {R.id.navigation_remotes, R.id.navigation_server, R.id.navigation_help, R.id.navigation_upgrade, R.id.navigation_home};
		int[] titles = {R.string.navigation_remotes, R.string.navigation_server, R.string.navigation_help, R.string.navigation_upgrade, R.string.app_name};
		Class<?>[] screens = {RemotesFragment.class, ServerFragment.class, HelpFragment.class, UpgradeFragment.class, HomeFragment.class};
		for (int i = 0; i < items.length; i++) {
			activity.onClick(activity.findViewById(items[i]));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(screens[i], activity.mContentFragment.getClass());
			// Being resumed after idling shows the fragment transaction was committed and ran.
			assertTrue(activity.mContentFragment.isResumed());
			assertEquals(activity.getString(titles[i]), activity.getTitle().toString());
		}

		// Clears intents started earlier, so the check below sees only the settings start.
		shadowOf(activity).clearNextStartedActivities();
		activity.onClick(activity.findViewById(R.id.navigation_settings));
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
