/*
 * Covers MainActivity on a normal screen for a user with no purchases. It checks the start screen,
 * the ad and the guide launch, the no-Wi-Fi notice, back and up navigation, and what closing the
 * activity sends and saves. freeUser resets every purchase flag before each test, because they are
 * set through static calls on PurchaseHelper and would otherwise carry over from a previous test.
 */
package com.selsator.remotecontrolcollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;

import com.google.ads.AdView;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.PurchaseHelper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void freeUser() {
		PurchaseHelper.setPurchasedPro(false);
		PurchaseHelper.setPurchasedLive(false);
		PurchaseHelper.setPurchasedMedia(false);
		PurchaseHelper.setPurchasedSlideshow(false);
	}

	@Test
	public void startShowsTilesAdGuideAndNoWifiInfo() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(activity.mContentFragment instanceof StartFragment);
		assertNotNull(activity.findViewById(R.id.navigation_remotes));
		assertNotNull(activity.findViewById(R.id.navigation_upgrade));
		LinearLayout ad = (LinearLayout) activity.findViewById(R.id.layout_ad);
		assertTrue(ad.getChildAt(0) instanceof AdView);
		// No saved server, so the guide is started at once.
		assertEquals(GuideActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// The no-Wi-Fi notice appears after a delay, so 200 ms of virtual time must pass first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(activity.getString(R.string.detail_nowifi), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void backAndUpReturnToStartThenClose() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		activity.onStartClick(activity.findViewById(R.id.navigation_help));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.mContentFragment instanceof HelpFragment);
		// Back from a screen returns to the start screen instead of closing.
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.mContentFragment instanceof StartFragment);

		activity.onStartClick(activity.findViewById(R.id.navigation_upgrade));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.mContentFragment instanceof UpgradeFragment);
		// The home menu item acts as up and also returns to the start screen.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.mContentFragment instanceof StartFragment);
		assertTrue(!activity.isFinishing());

		// From the start screen, back closes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void closingDisconnectsAndSaves() throws Exception {
		PcListener pc = new PcListener();
		try {
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			GlobalClass global = (GlobalClass) RuntimeEnvironment.getApplication();
			// Sets the connection state directly instead of connecting, so closing has something
			// to disconnect and save.
			global.network.server_ip = "127.0.0.1";
			global.network.commands_sent = 41;
			global.servers.add(new Server("Desk", "127.0.0.1"));
			global.getRemoteByName(Remote.REMOTE_MEDIA).count = 7;
			global.network.isConnected = true;

			// turning the device keeps the connection
			controller.recreate();
			assertNull(pc.await("udp 80 0b", 500));
			assertTrue(global.network.isConnected);

			controller.pause().stop().destroy();

			// Destroying the activity sends the UDP message that recreate must not send.
			assertNotNull(pc.await("udp 80 0b", 2000));
			// 41 was set and 42 is expected, so the message sent on close adds one to the count
			// before it is saved.
			assertEquals("42", DataHelper.getPreference("commands_sent", global));
			SqlHelper sql = new SqlHelper(global);
			assertEquals("Desk", sql.getServers().get(0).name);
			int count = -1;
			for (Remote r : sql.getRemotes()) {
				if (r.name.equals(Remote.REMOTE_MEDIA)) count = r.count;
			}
			assertEquals(7, count);
		} finally {
			pc.close();
		}
	}
}
