package com.selsator.remotecontrolcollection;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.NetworkHelper;
import com.selsator.remotecontrolcollection.helper.PurchaseHelper;
import com.selsator.remotecontrolcollection.util.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemotesTest {
	GlobalClass app;
	PcListener pc;

	@Before
	public void setUp() throws Exception {
		app = (GlobalClass) RuntimeEnvironment.getApplication();
		PcListener.wifiOn(app, "127.0.0.1");
		pc = new PcListener();
	}

	@After
	public void tearDown() {
		// Purchase state is static and would carry into the next test, so each unlock made here is
		// undone.
		pc.close();
		PurchaseHelper.setPurchasedMedia(false);
		PurchaseHelper.setPurchasedLive(false);
		PurchaseHelper.setAppLicense(0);
	}

	static void idle(int ms) {
		// Moves the main looper clock forward by ms and runs every task that becomes due; idle(0)
		// runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	void expect(String... messages) throws Exception {
		for (String m : messages) {
			// pc.await returns null when the message does not come within 3 s, so assertEquals
			// names the missing message. Messages are awaited one after another, in the given
			// order.
			assertEquals(m, pc.await(m, 3000));
		}
	}

	// The next started activity of class c (others are skipped), or null within a second
	Intent next(Class<?> c) throws Exception {
		// Forty rounds of 25 ms give about one second of real time. The looper runs between rounds
		// because the connect work finishes off the main thread and posts back.
		for (int t = 0; t < 40; t++) {
			idle(0);
			for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) {
					return i;
				}
			}
			Thread.sleep(25);
		}
		return null;
	}

	// MainActivity at a navigation index, with the PC at 127.0.0.1 saved before the first start
	MainActivity main(int index) {
		// The server must be in the database before the application first loads its list; once
		// isInitialized is set, later calls skip the insert.
		if (!app.isInitialized) {
			new SqlHelper(app).insertServer(new Server("PC", "127.0.0.1"));
		}
		return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("navigationItemIndex", index)).setup().get();
	}

	// Taps a tile of the remotes list while connected and starts the remote it opens
	ActivityController<RemotesActivity> open(int tile) throws Exception {
		MainActivity main = main(1);
		// Marking the network as connected lets the tile open its remote straight away, without
		// the connect messages the first test expects.
		app.network.server_ip = "127.0.0.1";
		app.network.isConnected = true;
		main.findViewById(tile).performClick();
		// Robolectric only records started activities, so the RemotesActivity is built from the
		// recorded intent.
		return Robolectric.buildActivity(RemotesActivity.class, next(RemotesActivity.class)).setup();
	}

	// Idles in 10 ms steps until the PC gets message m; returns the milliseconds that took
	int untilSent(String m) throws Exception {
		// The result is looper time, not wall time. Each step also waits up to 100 ms of real time
		// for the packet, and -1 means it did not arrive within 100 ms of looper time.
		for (int ms = 10; ms <= 100; ms += 10) {
			idle(10);
			if (pc.await(m, 100) != null) {
				return ms;
			}
		}
		return -1;
	}

	// Buys through the upgrade screen; the store's paid answer is the test's own call
	void buy(int button, String sku) {
		MainActivity main = main(4);
		main.findViewById(button).performClick();
		// The payload has the form sku:deviceId for this device; UpgradeTest shows that a payload
		// with another device id is refused.
		String purchase = "{\"productId\":\"" + sku + "\",\"developerPayload\":\"" + sku + ":" + DataHelper.getDeviceId(app) + "\"}";
		// 10001: PurchaseHelper's request code
		main.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, purchase));
	}

	// Dispatches a touch with one pointer per x,y pair
	static void touch(View v, int action, float... xy) {
		// One pointer per x,y pair; an odd trailing value is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// After the pointers, MotionEvent.obtain takes metaState 0, buttonState 0, x and y
		// precision 1, deviceId 0, edgeFlags 0, source 0 and flags 0.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void tileConnectsWhenNeededOpensItsRemoteAndCountsAllowedUses() throws Exception {
		MainActivity main = main(1);
		// Not yet connected, so this tap must first connect and then open the keyboard remote.
		main.findViewById(R.id.remotes_keyboard).performClick();
		assertEquals(Remote.REMOTE_KEYBOARD, next(RemotesActivity.class).getStringExtra("remote"));
		expect("tcp 80 1b 03", "tcp 80 0a");
		assertTrue(app.network.isConnected);

		main.findViewById(R.id.remotes_keyboard).performClick();
		assertEquals(Remote.REMOTE_KEYBOARD, next(RemotesActivity.class).getStringExtra("remote"));
		main.findViewById(R.id.remotes_media).performClick();
		assertEquals(Remote.REMOTE_MEDIA, next(RemotesActivity.class).getStringExtra("remote"));
		// Two keyboard opens leave its count at 1, and the locked media remote stays at 0.
		assertEquals(1, app.getRemoteByName(Remote.REMOTE_KEYBOARD).count);
		assertEquals(0, app.getRemoteByName(Remote.REMOTE_MEDIA).count);
	}

	@Test
	public void mouseSendsTouchpadAndButtonsAndTogglesTheKeyboard() throws Exception {
		main(1);
		// a saved server's connect names no remote: the mouse opens
		app.connectServer(0);
		RemotesActivity r = Robolectric.buildActivity(RemotesActivity.class, next(RemotesActivity.class)).setup().get();
		RemoteMouseFragment f = (RemoteMouseFragment) r.mContentFragment;
		// Worked example for the scaling noted below: 47 of 470 gives 25.5, sent as 19 hex (25);
		// 94 gives 51 (33 hex); 188 gives 102 (66 hex).
		expect("tcp 80 0a", "udp 80 0e 15");
		// positions scale to 0..255 of the longer screen side (470); moves go out on the 20 ms tick
		touch(f.touch_main, ACTION_DOWN, 47, 94);
		expect("udp 80 15 00 19 33");
		touch(f.touch_main, ACTION_MOVE, 94, 94);
		assertTrue(untilSent("udp 80 15 04 33 33") > 0);
		touch(f.touch_main, ACTION_MOVE, 94, 188);
		// The first move's packet went out on a tick, so the next one waits exactly one full 20 ms
		// tick.
		assertEquals(20, untilSent("udp 80 15 04 33 66"));
		// The pointer index 1, shifted by 8, marks the second finger going down, and the packet
		// carries both pointers.
		touch(f.touch_main, MotionEvent.ACTION_POINTER_DOWN + (1 << 8), 94, 94, 188, 94);
		expect("udp 80 15 02 33 33 66 33");
		touch(f.touch_main, ACTION_MOVE, 94, 188, 188, 188);
		assertEquals(20, untilSent("udp 80 15 04 33 66 66 66"));
		// Only one pointer remains, so its release is an ordinary ACTION_UP.
		touch(f.touch_main, ACTION_UP, 94, 188);
		expect("udp 80 15 01 33 66");
		// the rightmost tenth scrolls
		touch(f.touch_main, ACTION_DOWN, f.touch_main.getWidth() - 1, 47);
		touch(f.touch_main, ACTION_MOVE, f.touch_main.getWidth() - 1, 94);
		assertEquals(20, untilSent("udp 80 15 09 00 33"));

		touch(f.touch_left, ACTION_DOWN, 1, 1);
		touch(f.touch_left, ACTION_UP, 1, 1);
		touch(f.touch_right, ACTION_DOWN, 1, 1);
		touch(f.touch_right, ACTION_UP, 1, 1);
		// Each press goes out over tcp and each release over udp, left button first, then right.
		expect("tcp 80 15 05", "udp 80 15 06", "tcp 80 15 07", "udp 80 15 08");

		InputMethodManager imm = (InputMethodManager) r.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// The keyboard button toggles the soft keyboard, so a second click hides it again.
		f.btn_keyboard.performClick();
		assertTrue(shadowOf(imm).isSoftInputVisible());
		f.btn_keyboard.performClick();
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void keyboardSendsTextLiveChangesKeysAndModifiers() throws Exception {
		// open() marks the network as connected, so the first message is the remote's own rather
		// than connect traffic.
		RemotesActivity r = open(R.id.remotes_keyboard).get();
		RemoteKeyboardFragment f = (RemoteKeyboardFragment) r.mContentFragment;
		expect("udp 80 0e 19");
		f.editText.setText("abc");
		r.findViewById(R.id.btn_send).performClick();
		f.editText.setText("de");
		f.editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Enter sends the pending text first and then the Enter key itself.
		expect("udp [cmd_keyboard]abc", "udp [cmd_keyboard]de", "udp [cmd_keyboard]<Enter>");

		// In live mode the send button is hidden, each edit goes out at once, and DEL sends
		// <Back>.
		r.findViewById(R.id.btn_live).performClick();
		assertEquals(View.GONE, r.findViewById(R.id.btn_send).getVisibility());
		f.editText.setText("x");
		f.editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		expect("udp [cmd_keyboard]x", "udp [cmd_keyboard]<Back>");

		// keys and sent are parallel. Ctrl is tapped twice and toggles, so it goes down and then
		// up.
		int[] keys = {R.id.btn_ctrl, R.id.btn_ctrl, R.id.btn_alt, R.id.btn_shift, R.id.btn_del, R.id.btn_win, R.id.btn_esc,
				R.id.btn_tab, R.id.btn_up, R.id.btn_down, R.id.btn_left, R.id.btn_right, R.id.btn_return, R.id.btn_back};
		String[] sent = {"<ctrl>down", "<ctrl>up", "<alt>down", "<shift>down", "<del>", "<win>", "<esc>",
				"<tab>", "<up>", "<down>", "<left>", "<right>", "<Enter>", "<Back>"};
		for (int i = 0; i < keys.length; i++) {
			r.findViewById(keys[i]).performClick();
			expect("udp [cmd_keyboard]" + sent[i]);
		}
	}

	@Test
	public void mediaIsLockedUntilBoughtThenSendsItsCommands() throws Exception {
		ActivityController<RemotesActivity> c = open(R.id.remotes_media);
		// Opening the locked media remote starts the upgrade dialog instead.
		assertNotNull(next(DialogUpgrade.class));
		buy(R.id.btn_upgrade_media, "media");
		// Pausing and resuming checks the purchase again; this time no dialog is started.
		RemotesActivity r = c.pause().resume().get();
		assertNull(shadowOf(app).getNextStartedActivity());
		// buttons and sent are parallel arrays. Two launch buttons send text after [cmd_process],
		// and the rest send fixed tcp commands.
		int[] buttons = {R.id.media_prev, R.id.media_play, R.id.media_next, R.id.media_vol_down, R.id.media_vol_mute,
				R.id.media_vol_up, R.id.media_launch_vibes, R.id.media_launch_soundcloud, R.id.media_launch_player};
		String[] sent = {"tcp 80 14 02", "tcp 80 14 00", "tcp 80 14 03", "tcp 80 14 05", "tcp 80 14 06", "tcp 80 14 04",
				"tcp [cmd_process]http://radio-site.example/?ref=rcc", "tcp [cmd_process]http://soundcloud.com", "tcp 80 14 07"};
		for (int i = 0; i < buttons.length; i++) {
			r.findViewById(buttons[i]).performClick();
			expect(sent[i]);
		}
	}

	@Test
	public void scrollStripSendsScrollPacketsAndButtonsTheirWords() throws Exception {
		// Committed before the remote opens, so its touch packets go out every 50 ms instead of
		// every 20 ms.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_low_traffic", true).commit();
		RemotesActivity r = open(R.id.remotes_scroll).get();
		RemoteScrollFragment f = (RemoteScrollFragment) r.mContentFragment;
		expect("udp 80 0e 1a");
		touch(f.touch_main, ACTION_DOWN, 0, 47);
		// x 0 scales to 00 and y 47 to 19 hex, on the same 470 side as the mouse.
		expect("udp 80 15 00 00 19");
		touch(f.touch_main, ACTION_MOVE, 0, 94);
		assertTrue(untilSent("udp 80 15 09 00 33") > 0);
		// low traffic: one packet per 50 ms tick
		touch(f.touch_main, ACTION_MOVE, 0, 188);
		// The first move's packet ended on a tick, so the next one waits a full 50 ms tick.
		assertEquals(50, untilSent("udp 80 15 09 00 66"));
		touch(f.touch_main, ACTION_UP, 0, 188);
		expect("udp 80 15 01 00 66");

		int[] buttons = {R.id.btn_scroll_zoom_out, R.id.btn_scroll_zoom_in, R.id.btn_scroll_back, R.id.btn_scroll_forward,
				R.id.btn_scroll_up, R.id.btn_scroll_down, R.id.btn_scroll_cancel, R.id.btn_scroll_refresh,
				R.id.btn_scroll_fullscreen_exit, R.id.btn_scroll_fullscreen};
		// words is parallel to buttons, and each word follows [cmd_scroll] over tcp.
		String[] words = {"zoomout", "zoomin", "back", "forward", "pageup", "pagedown", "cancel", "refresh", "fullexit", "fullscreen"};
		for (int i = 0; i < buttons.length; i++) {
			r.findViewById(buttons[i]).performClick();
			expect("tcp [cmd_scroll]" + words[i]);
		}
	}

	@Test
	public void liveIsLockedUntilBoughtThenShowsThePcScreenAndDrivesTheCursor() throws Exception {
		// the PC's side: answers each screen request with a 7x5 PNG on TCP 1927
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The PNG is encoded once. Each connection receives the whole image and then closes, and a
		// failed connect retries after 5 ms until the thread is interrupted.
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
		Thread screen = new Thread() {
			public void run() {
				while (!isInterrupted()) {
					try (Socket s = new Socket("127.0.0.1", NetworkHelper.port_data)) {
						s.getOutputStream().write(png.toByteArray());
					} catch (Exception e) {
						SystemClock.sleep(5);
					}
				}
			}
		};
		screen.start();
		try {
			ActivityController<RemotesActivity> c = open(R.id.remotes_live);
			// The live remote is still locked here, so opening it starts the upgrade dialog.
			assertNotNull(next(DialogUpgrade.class));
			// resumed before layout: the scroll strip still scales to 0..255 of the longer side (373)
			View first = ((ViewGroup) c.get().findViewById(R.id.layout_screen)).getChildAt(0);
			touch(first, ACTION_DOWN, first.getWidth() - 1, 47);
			touch(first, ACTION_MOVE, first.getWidth() - 1, 94);
			// 94 of 373 gives 64.3, sent as 40 hex (64).
			expect("udp 80 15 09 00 40");
			touch(first, ACTION_UP, first.getWidth() - 1, 94);
			// The "mouse" sku is the one that unlocks live, as UpgradeTest's purchase test shows.
			buy(R.id.btn_upgrade_live, "mouse");
			RemotesActivity r = c.pause().resume().get();
			assertNull(shadowOf(app).getNextStartedActivity());
			RemoteLiveFragment f = (RemoteLiveFragment) r.mContentFragment;
			// The live screen dims the system bars, and destroying the activity restores them.
			assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, r.getWindow().getDecorView().getSystemUiVisibility());

			idle(100);
			// 100 ms of looper time lets the first screen request go out and the image arrive.
			expect("udp 80 1b 01");
			// The screenshot decoded from the 7x5 PNG keeps its width of 7.
			assertEquals(7, f.screenshot.getWidth());
			View draw = ((ViewGroup) r.findViewById(R.id.layout_screen)).getChildAt(0);
			// a frame of the screen view, as the system draws it
			draw.draw(new Canvas(Bitmap.createBitmap(draw.getWidth(), draw.getHeight(), Bitmap.Config.ARGB_8888)));

			touch(draw, ACTION_DOWN, 10, 10);
			// drag: the cursor moves to (4, 2) of the PC's 7x5 screen
			touch(draw, ACTION_MOVE, 60, 60);
			expect("udp 80 15 0a 00 04 00 02");
			touch(draw, ACTION_UP, 60, 60);
			touch(draw, ACTION_DOWN, 10, 10);
			// A short tap sends a single tcp command.
			touch(draw, ACTION_UP, 10, 10);
			expect("tcp 80 15 0b");
			touch(draw, ACTION_DOWN, 10, 10);
			// Holding for 700 ms of looper time turns the touch into a press and release, the same
			// 05 and 06 pair that the left button sends.
			idle(700);
			touch(draw, ACTION_UP, 10, 10);
			expect("tcp 80 15 05", "tcp 80 15 06");
			// after those taps one refresh loop runs: one screen request per 50 ms, counted once
			// the requests sent before have all come in
			while (pc.drain(200).contains("udp 80 1b 01")) {
			}
			idle(50);
			// 50 ms of looper time allows exactly one refresh request.
			assertEquals(1, Collections.frequency(pc.drain(200), "udp 80 1b 01"));

			r.findViewById(R.id.btn_windows).performClick();
			expect("tcp [cmd_keyboard]<win>");
			// Fullscreen hides the controls and the action bar and sets the window's fullscreen
			// flag.
			r.findViewById(R.id.btn_fullscreen).performClick();
			assertEquals(View.GONE, f.controls.getVisibility());
			assertFalse(r.getActionBar().isShowing());
			assertTrue((r.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

			c.pause().stop().destroy();
			assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, r.getWindow().getDecorView().getSystemUiVisibility());
		} finally {
			// Ends the thread's reconnect loop whether the test passed or failed.
			screen.interrupt();
		}
	}

	DialogSpeech speech() throws Exception {
		RemotesActivity r = open(R.id.remotes_speech).get();
		// The speech remote finishes itself at once and starts DialogSpeech, which is built from
		// the recorded intent.
		assertTrue(r.isFinishing());
		return Robolectric.buildActivity(DialogSpeech.class, next(DialogSpeech.class)).setup().get();
	}

	static void hear(DialogSpeech d, String... phrases) {
		Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(phrases)));
		// Delivers the phrases as the result of the recognizer intent that DialogSpeech started.
		shadowOf(d).receiveResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), Activity.RESULT_OK, result);
	}

	@Test
	public void speechWithoutRecognizerSaysSoAndCloses() throws Exception {
		DialogSpeech d = speech();
		// No recognizer is registered in this test, so the dialog shows the not-available toast
		// and finishes.
		assertEquals(app.getString(R.string.speech_na), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isFinishing());
	}

	@Test
	public void speechRunsARecognisedCommandElseSendsThePickedPhrase() throws Exception {
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "com.example.voice";
		recognizer.activityInfo.name = "com.example.voice.Recognize";
		// Registers an activity for the recognize action, so speech input counts as available.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);

		DialogSpeech d = speech();
		// A single phrase that matches a command runs that command, here media play, and closes
		// the dialog.
		hear(d, "Media play");
		expect("tcp 80 14 00");
		assertTrue(d.isFinishing());

		d = speech();
		assertFalse(d.isFinishing());
		// Phrases that match no command are listed for picking. Picking row 1 types that phrase
		// and then presses Enter.
		hear(d, "Hello there", "Yellow there");
		ListView list = (ListView) d.findViewById(R.id.voice_list);
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		expect("udp [cmd_keyboard]Yellow there", "udp [cmd_keyboard]<Enter>");
		assertTrue(d.isFinishing());
	}
}
