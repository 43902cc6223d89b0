/*
 * Exercises the screens outside the remotes: the server list form, settings, statistics reset,
 * help links, the dialog activities and the start tiles. Each activity is built with Robolectric
 * and the main looper is run until idle, so posted work finishes before any assertion. Started
 * activities are only recorded, so next pulls the wanted intent from that record and drops the
 * others. start builds that intent's activity when the screen itself must be checked.
 */
package com.selsator.remotecontrolcollection;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsator.remotecontrolcollection.helper.DataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same application object, cast to reach its servers, remotes, network and sql.
	 */
	GlobalClass global = (GlobalClass) app;

	MainActivity main(int index) {
		return start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("navigationItemIndex", index));
	}

	<T extends Activity> T start(Class<T> c, Intent intent) {
		// Runs the posted work after setup, so views filled later are ready when the test reads
		// them.
		T a = Robolectric.buildActivity(c, intent).setup().get();
		idle();
		return a;
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The next started activity of class c; others before it are dropped
	Intent next(Class<?> c) {
		// Unlike RemotesTest's version this does not wait: it reads only what is already recorded
		// and fails at once if the class was not started.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) return i;
		}
		throw new AssertionError(c.getSimpleName() + " not started");
	}

	String text(LinearLayout list, int row) {
		// Reads the name shown in a row of the server list.
		return ((TextView) list.getChildAt(row).findViewById(R.id.server_item_name)).getText().toString();
	}

	void add(Activity a, String name, String ip) {
		((EditText) a.findViewById(R.id.server_name)).setText(name);
		((EditText) a.findViewById(R.id.server_ip)).setText(ip);
		// The form is read only when the add button is clicked, so both fields must be set first.
		a.findViewById(R.id.btn_server_add).performClick();
	}

	@Test
	public void serverListAddsConnectsAndRemoves() throws Exception {
		MainActivity a = main(2);
		add(a, "Office", "127.0.0.1");
		add(a, "Den", "127.0.0.9");
		LinearLayout list = a.findViewById(R.id.server_list);
		assertEquals("Office", text(list, 0));
		assertEquals("Den", text(list, 1));

		// An empty IP is refused with the invalid-server dialog, and both the list and the servers
		// stay at 2.
		add(a, "Attic", "");
		assertEquals(a.getString(R.string.server_invalid_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(2, list.getChildCount());
		assertEquals(2, global.servers.size());

		PcListener pc = new PcListener();
		try {
			// Tapping a server's name connects to it and then starts RemotesActivity.
			list.getChildAt(0).findViewById(R.id.server_item_name).performClick();
			assertNotNull(pc.await("tcp 80 0a", 3000));
			next(RemotesActivity.class);
		} finally {
			pc.close();
		}

		// Removing the first row deletes it from the view and from the database, leaving Den alone
		// in both.
		list.getChildAt(0).findViewById(R.id.server_item_remove).performClick();
		assertEquals(1, list.getChildCount());
		assertEquals("Den", text(list, 0));
		List<Server> saved = new SqlHelper(app).getServers();
		assertEquals(1, saved.size());
		assertEquals("Den", saved.get(0).name);
	}

	SettingsActivity settings(MainActivity a) {
		// The settings tile only records a start, so the SettingsActivity is built from that
		// intent.
		a.findViewById(R.id.navigation_settings).performClick();
		return start(SettingsActivity.class, next(SettingsActivity.class));
	}

	@Test
	public void settingsTurnOnAutoConnectAndLowTraffic() throws Exception {
		PcListener.wifiOn(app, "127.0.0.1");
		MainActivity a = main(0);
		// Auto connect needs a saved server at the Wi-Fi address set above.
		global.addServer("PC", "127.0.0.1");
		SettingsActivity s = settings(a);
		// Items are clicked by position: 0 and 1 turn on auto connect and low traffic.
		s.getListView().performItemClick(null, 0, 0);
		s.getListView().performItemClick(null, 1, 0);

		PcListener pc = new PcListener();
		try {
			// MainActivity's delayed start scans on its own thread and connects on the main looper
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			// Waits up to 5 s of real time for the scan thread, running the looper after each
			// pause so the connect it posts can finish.
			for (int t = 0; t < 50 && !global.network.isConnected; t++) {
				Thread.sleep(100);
				idle();
			}
			Intent remotes = next(RemotesActivity.class);
			assertEquals(Remote.REMOTE_MOUSE, remotes.getStringExtra("remote"));
			RemotesActivity r = start(RemotesActivity.class, remotes);
			// Low traffic sets a 50 ms refresh interval on the mouse remote.
			assertEquals(50, ((RemoteMouseFragment) r.mContentFragment).refreshinterval);
		} finally {
			pc.close();
		}
	}

	@Test
	public void clearingStatisticsZeroesCounts() {
		MainActivity a = main(0);
		// Stores a nonzero count and a sent total of 9, so the clear has something to zero.
		global.remotes.get(0).count = 5;
		global.sql.saveRemotes(global.remotes);
		global.network.commands_sent = 9;
		// Item 2 clears the statistics.
		settings(a).getListView().performItemClick(null, 2, 0);
		assertEquals(a.getString(R.string.pref_clear_stats_done), ShadowToast.getTextOfLatestToast());
		for (Remote r : global.remotes) {
			assertEquals(0, r.count);
		}
		a.findViewById(R.id.navigation_info).performClick();
		idle();
		// The home screen's command count reads 0, so the sent total was cleared as well.
		assertEquals("0", ((TextView) a.findViewById(R.id.home_command_count)).getText().toString());
	}

	@Test
	public void helpOpensGuideUrlsAndMail() {
		MainActivity a = main(3);
		// Drops the activities started during setup, so each getNextStartedActivity below sees
		// only its own click.
		shadowOf(app).clearNextStartedActivities();
		a.findViewById(R.id.help_card_setup).performClick();
		next(GuideActivity.class);
		a.findViewById(R.id.help_card_troubleshooting).performClick();
		assertEquals(a.getString(R.string.url_troubleshooting), shadowOf(app).getNextStartedActivity().getDataString());
		a.findViewById(R.id.help_card_faq).performClick();
		assertEquals(a.getString(R.string.url_faq), shadowOf(app).getNextStartedActivity().getDataString());
		// Feedback and support both open a mail chooser whose text names the app and its version.
		for (int button : new int[]{R.id.btn_help_feedback, R.id.btn_help_support}) {
			a.findViewById(button).performClick();
			Intent chooser = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(a.getString(R.string.app_name) + " version " + DataHelper.getAppVersion(app)));
		}
	}

	// Taps the button and checks that the dialog closes and MainActivity opens with screen
	void opensMain(Activity dialog, int button, Class<?> screen) {
		dialog.findViewById(button).performClick();
		assertTrue(dialog.isFinishing());
		// The dialog starts MainActivity; building it shows which screen that intent selects.
		assertEquals(screen, main(next(MainActivity.class)).mContentFragment.getClass());
	}

	MainActivity main(Intent intent) {
		return start(MainActivity.class, intent);
	}

	@Test
	public void dialogsOpenScreensAndClose() {
		main(0);
		// Connecting to index 5 is expected to fail and start DialogConnectError.
		global.connectServer(5);
		opensMain(start(DialogConnectError.class, next(DialogConnectError.class)), R.id.btn_dialog_help, HelpFragment.class);
		global.showNetworkError();
		opensMain(start(DialogNetworktError.class, next(DialogNetworktError.class)), R.id.btn_dialog_help, HelpFragment.class);
		for (Class<? extends Activity> c : new Class[]{DialogConnectError.class, DialogNetworktError.class}) {
			for (boolean finish : new boolean[]{false, true}) {
				// The back button finishes the dialog only when the intent's finish extra is true.
				Activity d = start(c, new Intent(app, c).putExtra("finish", finish));
				d.findViewById(R.id.btn_dialog_back).performClick();
				assertEquals(finish, d.isFinishing());
			}
		}
		// In the upgrade dialog, OK leads to the upgrade screen and cancel leads to the remotes
		// list.
		opensMain(start(DialogUpgrade.class, new Intent(app, DialogUpgrade.class)), R.id.btn_dialog_ok, UpgradeFragment.class);
		opensMain(start(DialogUpgrade.class, new Intent(app, DialogUpgrade.class)), R.id.btn_dialog_cancel, RemotesFragment.class);
		global.showConnectSuccess();
		Activity success = start(DialogConnectSuccess.class, next(DialogConnectSuccess.class));
		success.findViewById(R.id.btn_dialog_ok).performClick();
		assertTrue(success.isFinishing());
	}

	@Test
	public void startTilesOpenScreensWithTitles() {
		MainActivity a = main(0);
		// Each row holds the tile id, its title and the navigation index it sets: info 0, remotes
		// 1, server 2, help 3, upgrade 4.
		int[][] tiles = {{R.id.navigation_remotes, R.string.navigation_remotes, 1}, {R.id.navigation_server, R.string.navigation_server, 2},
				{R.id.navigation_info, R.string.navigation_info, 0}, {R.id.navigation_help, R.string.navigation_help, 3},
				{R.id.navigation_upgrade, R.string.navigation_upgrade, 4}};
		Class<?>[] screens = {RemotesFragment.class, ServerFragment.class, HomeFragment.class, HelpFragment.class, UpgradeFragment.class};
		for (int t = 0; t < tiles.length; t++) {
			a.findViewById(tiles[t][0]).performClick();
			idle();
			assertEquals(a.getString(tiles[t][1]), a.getTitle().toString());
			assertEquals(tiles[t][2], a.mNavigationItemIndex);
			assertEquals(screens[t], a.mContentFragment.getClass());
			assertTrue(a.mContentFragment.isResumed());
			// Back returns to the start screen, so the next tile can be found.
			a.onBackPressed();
			idle();
		}
		a.findViewById(R.id.navigation_settings).performClick();
		next(SettingsActivity.class);
	}
}
