/*
 * Drives MainActivity under Robolectric against a PcListener on 127.0.0.1. Connection behaviour is
 * judged by three things: what reaches the listener, which activity is started next, and what the
 * stored servers show. start seeds the database, Wi-Fi state and preferences before building the
 * activity, so each test calls it first. waitFor with searchDone then pumps the main looper until
 * the app's progress dialog has closed. Every test that opens a PcListener closes it in finally,
 * because the next test binds the same ports again.
 */
package com.selsator.remotecontrolcollection;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;

import com.selsator.remotecontrolcollection.helper.NetworkHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Auto-connect, connect from home and reconnect, scan, and upgrade's "get code", with PcListener as the PC.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	/**
	 * The Robolectric application, cast to the app's class so tests can reach its server list,
	 * network state and connect methods.
	 */
	GlobalClass app = (GlobalClass) RuntimeEnvironment.getApplication();

	// Saves a server per ip (connected once, long ago), turns Wi-Fi on, sets auto-connect and starts the app
	MainActivity start(boolean autoconnect, Intent intent, String... ips) throws Exception {
		SqlHelper sql = new SqlHelper(app);
		for (String ip : ips) {
			Server s = new Server("PC " + ip, ip);
			s.lastConnection.setTime(1);
			sql.insertServer(s);
		}
		sql.close();
		PcListener.wifiOn(app, "127.0.0.1");
		// Uses commit rather than apply so the value is written before the activity reads it on
		// start.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_autoconnect", autoconnect).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Runs main-looper tasks due within the next 250 ms of virtual time, so delayed start-up
		// work has run before the test continues.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		return activity;
	}

	// Runs the main looper until done, for at most 5 s
	void waitFor(BooleanSupplier done) throws Exception {
		// 100 rounds of 50 ms give the 5 s limit. The real sleep lets network threads progress,
		// and idle then runs whatever they posted to the main thread.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if the condition still does not hold after the last round.
		assertTrue(done.getAsBoolean());
	}

	boolean searchDone() {
		// Before any search starts, progressDialog is null, so a search that has not begun never
		// counts as done.
		return app.progressDialog != null && !app.progressDialog.isShowing();
	}

	String nextStarted() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		// Returns the class name plus the remote extra, e.g. "...RemotesActivity null" when no
		// extra is set. Returns null when nothing was started, which the quiet auto-connect test
		// relies on.
		return intent == null ? null : intent.getComponent().getClassName() + " " + intent.getStringExtra("remote");
	}

	@Test
	public void autoConnectTakesTheFirstServerThatAnswersAndOpensTheMouse() throws Exception {
		PcListener pc = new PcListener();
		try {
			start(true, null, "127.0.0.2", "127.0.0.1"); // nothing answers on 127.0.0.2
			waitFor(this::searchDone);
			// Collects everything sent within 500 ms, in arrival order, for the checks below.
			List<String> got = pc.drain(500);
			assertEquals("tcp 80 1b 03", got.get(0));
			assertEquals("tcp 80 0a", got.get(1));
			// Each of cmd_15 to cmd_19 must appear somewhere in the list; their order is not
			// checked.
			for (int i = 15; i <= 19; i++) assertTrue(got.toString(), got.toString().contains("tcp [cmd_" + i + "]"));
			assertEquals(0, app.servers.get(0).connections);
			// Reads from the database, so this also checks that the count was saved. Index 1 is
			// the second saved server, 127.0.0.1.
			assertEquals(1, new SqlHelper(app).getServers().get(1).connections);
			assertEquals(RemotesActivity.class.getName() + " " + Remote.REMOTE_MOUSE, nextStarted());
		} finally {
			pc.close();
		}
	}

	@Test
	public void autoConnectWithNoAnswerIsQuietAtStartButATileShowsTheConnectError() throws Exception {
		MainActivity activity = start(true, null, "127.0.0.2");
		waitFor(this::searchDone);
		// A failed auto-connect at start opens nothing.
		assertNull(nextStarted());
		// Opening a remote by hand makes another connect attempt. It fails the same way, but now
		// DialogConnectError is started.
		app.showRemote(Remote.REMOTE_KEYBOARD, activity);
		waitFor(this::searchDone);
		assertEquals(DialogConnectError.class.getName() + " null", nextStarted());
	}

	@Test
	public void autoConnectWithoutServersAsksToAddOne() throws Exception {
		start(true, null);
		waitFor(this::searchDone);
		// With no saved server, the search ends in a dialog whose title is server_add_first.
		assertEquals(app.getString(R.string.server_add_first), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	@Config(qualifiers = "large")
	public void recentServerOnHomeConnectsAndReconnectShowsTheErrorWhenThePcIsGone() throws Exception {
		PcListener pc = new PcListener();
		try {
			MainActivity activity = start(false, null, "127.0.0.1");
			activity.onHomeClick(activity.findViewById(R.id.home_server_1));
			// Waits up to 2 s for the first TCP message that starts with the prefix.
			assertEquals("tcp 80 0a", pc.await("tcp 80", 2000));
			assertEquals(1, app.servers.get(0).connections);
			assertEquals(RemotesActivity.class.getName() + " null", nextStarted());
			app.reconnectServer();
			assertEquals("tcp 80 0a", pc.await("tcp 80", 2000));
			// Closing the listener frees the TCP port, so the next reconnect finds nothing there.
			pc.close();
			app.reconnectServer();
			// Checked right after the call, so the failed attempt must be complete by the time
			// reconnectServer returns.
			assertFalse(app.network.isConnected);
			assertEquals(DialogConnectError.class.getName() + " null", nextStarted());
		} finally {
			// Also runs after the explicit close above; closing already closed sockets has no
			// effect.
			pc.close();
		}
	}

	@Test
	public void scanBroadcastsAndHandsTheNameAndIpOfThePcToTheCaller() throws Exception {
		PcListener pc = new PcListener();
		try {
			MainActivity activity = start(false, null);
			// A one-element array so the anonymous handler can store its result.
			final Bundle[] answer = new Bundle[1];
			// The handler runs on the main looper, so its message is delivered only while waitFor
			// idles the looper.
			app.scanNetwork(false, activity, new Handler(Looper.getMainLooper()) {
				public void handleMessage(Message msg) {
					answer[0] = msg.getData();
				}
			});
			// The broadcast text carries the app's own Wi-Fi address after the command tag.
			assertEquals("udp [cmd_broadcast]127.0.0.1", pc.await("udp", 2000));
			// answers like the PC, on the app's TCP 1927 once it is open
			for (int i = 0; i < 20; i++) {
				// Retries every 100 ms, up to 20 times, until the app's listening socket accepts.
				// The first successful write ends the loop.
				try (Socket s = new Socket("127.0.0.1", NetworkHelper.port_data)) {
					s.getOutputStream().write("Test PC".getBytes(StandardCharsets.UTF_8));
					break;
				} catch (IOException e) {
					Thread.sleep(100);
				}
			}
			waitFor(() -> answer[0] != null);
			// The PC's name arrives as bytes under "cmd", and the sender's address under "ip".
			assertEquals("Test PC", new String(answer[0].getByteArray("cmd"), StandardCharsets.UTF_8));
			assertEquals("127.0.0.1", answer[0].getString("ip"));
		} finally {
			pc.close();
		}
	}

	@Test
	public void getCodeAsksTheConnectedPcToOpenTheCodePage() throws Exception {
		PcListener pc = new PcListener();
		try {
			// The navigationItemIndex extra opens the screen that contains the get-code button.
			MainActivity activity = start(false, new Intent(app, MainActivity.class).putExtra("navigationItemIndex", 4), "127.0.0.1");
			View getCode = activity.findViewById(R.id.btn_upgrade_get_code);
			// While not connected, the click only shows the upgrade_get_code dialog.
			activity.onUpgradeClick(getCode);
			assertEquals(app.getString(R.string.upgrade_get_code), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			// After connecting to the first saved server, the same click sends a cmd_process
			// message to the PC.
			app.connectServer(0);
			activity.onUpgradeClick(getCode);
			assertEquals("tcp [cmd_process]http://code.vendor.example/?ref=rcc", pc.await("tcp [cmd_process]", 2000));
		} finally {
			pc.close();
		}
	}
}
