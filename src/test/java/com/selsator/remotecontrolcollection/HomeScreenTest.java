/*
 * Checks MainActivity's home and info content after seeding the database and preferences directly.
 * It covers the command count, the three most used remotes with their shares, the recent servers,
 * version, licence and IP, and the detail dialogs. A second test starts the activity several times
 * to check that the changelog shows once after the stored version code changes, and not on later
 * starts.
 */
package com.selsator.remotecontrolcollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsator.remotecontrolcollection.helper.DataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
	GlobalClass app = (GlobalClass) RuntimeEnvironment.getApplication();

	String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void homeShowsStatisticsAndDetails() throws Exception {
		PcListener.wifiOn(app, "127.0.0.1");
		SqlHelper sql = new SqlHelper(app);
		String[] names = {"Never", "Old", "New"};
		for (int i = 0; i < 3; i++) {
			Server s = new Server(names[i], "127.0.0.1");
			// Dates of 0, 1000 and 2000 ms make Never the oldest connection and New the newest.
			s.lastConnection = new Date(i * 1000L);
			sql.insertServer(s);
		}
		// resetRemotes returns the default list, and the counts below are set by its order, as the
		// notes on each line say.
		ArrayList<Remote> remotes = sql.resetRemotes();
		remotes.get(0).count = 1; // mouse
		remotes.get(2).count = 3; // media
		remotes.get(4).count = 4; // live
		sql.saveRemotes(remotes);
		DataHelper.setPreference("commands_sent", "42", app);

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		main.findViewById(R.id.navigation_info).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("42", text(main, R.id.home_command_count));
		int[] icons = {R.drawable.remote_live, R.drawable.remote_media, R.drawable.remote_mouse};
		int[] iconIds = {R.id.frequently_icon_1, R.id.frequently_icon_2, R.id.frequently_icon_3};
		int[] textIds = {R.id.frequently_text_1, R.id.frequently_text_2, R.id.frequently_text_3};
		// Shares of the 8 uses: 4/8 = 50%, 3/8 = 37.5% shown as 37%, and 1/8 = 12.5% shown as 12%,
		// so the .5 is dropped in both cases.
		String[] percents = {"50%", "37%", "12%"};
		for (int i = 0; i < 3; i++) {
			ImageView icon = (ImageView) main.findViewById(iconIds[i]);
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
			assertEquals(percents[i], text(main, textIds[i]));
		}
		// The server dated 0 is left out and slot 3 is hidden, with the newest shown first.
		assertEquals("New", text(main, R.id.home_server_1));
		assertEquals("Old", text(main, R.id.home_server_2));
		assertEquals(View.GONE, main.findViewById(R.id.home_server_3).getVisibility());
		// a server connected since: on resume the hidden slot shows again
		app.servers.get(0).lastConnection = new Date();
		controller.pause().resume();
		// Never is now the newest and takes slot 1, and the third slot shows again with Old.
		assertEquals("Never", text(main, R.id.home_server_1));
		assertEquals(View.VISIBLE, main.findViewById(R.id.home_server_3).getVisibility());
		assertEquals("Old", text(main, R.id.home_server_3));
		assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, text(main, R.id.home_version));
		assertFalse(text(main, R.id.home_license).isEmpty());
		assertEquals("127.0.0.1", text(main, R.id.home_ip));

		int[] details = {R.id.detail_commandcount, R.id.detail_frequently_used, R.id.detail_recent_connections};
		int[] messages = {R.string.detail_commandcount, R.string.detail_frequently_used, R.string.detail_recent_connections};
		for (int i = 0; i < 3; i++) {
			main.findViewById(details[i]).performClick();
			assertEquals(app.getString(messages[i]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
	}

	// the latest dialog shown by a new start, or null
	AlertDialog start() {
		// Compares dialog identity, so a dialog left over from an earlier start is not mistaken
		// for a new one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		Robolectric.buildActivity(MainActivity.class).setup();
		// 500 ms of virtual time lets a delayed dialog appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
		return after == before ? null : after;
	}

	@Test
	public void changelogOnlyOnceAfterUpgrade() throws Exception {
		PcListener.wifiOn(app, "127.0.0.1");
		assertEquals(null, start());
		// stored by an older version that ran before
		DataHelper.setPreference("versioncode", "0", app);
		// A stored version code that differs shows the changelog once; the start after that shows
		// nothing again.
		assertEquals(app.getString(R.string.changelog), shadowOf(start()).getMessage().toString());
		assertEquals(null, start());
	}
}
