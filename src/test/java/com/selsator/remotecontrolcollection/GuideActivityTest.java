/*
 * Walks GuideActivity under Robolectric. It checks each step's content and the strip's highlighted
 * bar, navigation by Next, Previous, the review list and a strip touch, and the server step's scan
 * and add. startGuide reaches the guide as a user would: it starts MainActivity with no saved
 * server, then builds the guide from the intent that MainActivity started. stripCurrent reads the
 * strip's drawing back from a shadow canvas. answerScan plays the PC side of a scan over TCP,
 * retrying until the app listens.
 */
package com.selsator.remotecontrolcollection;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selsator.remotecontrolcollection.helper.NetworkHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;

import java.net.Socket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {
	GlobalClass app = (GlobalClass) RuntimeEnvironment.getApplication();
	GuideActivity guide;
	ViewPager pager;

	// The first start with no server opens the guide.
	void startGuide() {
		// With no saved server, MainActivity starts the guide; the assertion below fails
		// otherwise.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), intent.getComponent().getClassName());
		guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
		pager = (ViewPager) guide.findViewById(R.id.pager);
		idle();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	View shownPage() {
		// Asks the adapter for the fragment at the current position and returns that fragment's
		// view.
		return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
	}

	// The strip's blue bar.
	int stripCurrent() {
		Canvas canvas = new Canvas();
		// Drawing onto a shadow canvas records each rectangle with its paint, so the current bar
		// can be found by colour.
		guide.findViewById(R.id.strip).draw(canvas);
		ShadowCanvas c = shadowOf(canvas);
		// Four guide pages plus the review give exactly five bars.
		assertEquals(5, c.getRectPaintHistoryCount());
		for (int i = 0; i < 5; i++) {
			if (c.getDrawnRect(i).paint.getColor() == guide.getResources().getColor(R.color.holo_blue_light)) return i;
		}
		// -1 means no bar had the highlight colour.
		return -1;
	}

	// Plays the PC: answers the scan on TCP 1927 with its name, as soon as the app listens.
	void answerScan(String name) throws Exception {
		// Stops as soon as the guide stores a server, after at most 40 tries of 100 ms. Refused
		// connections before the app listens are ignored.
		for (int i = 0; i < 40 && guide.server == null; i++) {
			try (Socket s = new Socket("127.0.0.1", NetworkHelper.port_data)) {
				s.getOutputStream().write(name.getBytes("UTF-8"));
			} catch (Exception e) {
			}
			Thread.sleep(100);
			// Lets the guide handle the answer on the main thread and set its server field.
			idle();
		}
	}

	@Test
	public void stepsMoveByButtonsStripAndReviewAndFinish() {
		startGuide();
		Button next = (Button) guide.findViewById(R.id.next_button);
		// The expected title, description and image of each of the four pages, in order.
		int[][] steps = {{R.string.guide_1_title, R.string.guide_1_description, R.drawable.icon},
				{R.string.guide_2_title, R.string.guide_2_description, R.drawable.guide_server},
				{R.string.guide_3_title, R.string.guide_3_description, R.drawable.guide_install},
				{R.string.guide_4_title, R.string.guide_4_description, R.drawable.guide_ip}};
		for (int i = 0; i < 4; i++) {
			View page = shownPage();
			assertEquals(guide.getString(steps[i][0]), ((TextView) page.findViewById(R.id.page_title)).getText().toString());
			assertEquals(guide.getString(steps[i][1]), ((TextView) page.findViewById(R.id.page_description)).getText().toString());
			// getCreatedFromResId tells which drawable resource the image was loaded from.
			assertEquals(steps[i][2], shadowOf(((ImageView) page.findViewById(R.id.page_image)).getDrawable()).getCreatedFromResId());
			assertEquals(i, stripCurrent());
			next.performClick();
			idle();
		}
		// Index 4 is the review page, where the Next button reads Finish.
		assertEquals(4, pager.getCurrentItem());
		assertEquals(4, stripCurrent());
		assertEquals(guide.getString(R.string.finish), next.getText().toString());

		// A step's title on the review opens it; Next goes back to the review.
		ListView list = (ListView) shownPage().findViewById(android.R.id.list);
		// Row 1 is the second title, so the guide jumps back to page 1 and the Next button reads
		// review.
		list.performItemClick(list, 1, 1);
		idle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(guide.getString(R.string.review), next.getText().toString());
		next.performClick();
		// Checked without idling, so the move back to the review happens within the click.
		assertEquals(4, pager.getCurrentItem());

		guide.findViewById(R.id.prev_button).performClick();
		assertEquals(3, pager.getCurrentItem());
		View strip = guide.findViewById(R.id.strip);
		// A touch at half the width with five bars gives 0.5 * 5 = 2.5, which truncates to bar 2.
		strip.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, strip.getWidth() * 0.5f, 1, 0));
		assertEquals(2, pager.getCurrentItem());
		assertEquals(2, stripCurrent());

		// Goes straight back to the review to check that Finish closes the guide.
		pager.setCurrentItem(4);
		next.performClick();
		assertTrue(guide.isFinishing());
	}

	@Test
	public void scanFindsPcAndAddStoresConnectsAndOpensRemotes() throws Exception {
		// Wi-Fi must be on before the guide starts so the scan can broadcast.
		PcListener.wifiOn(app, "127.0.0.1");
		PcListener pc = new PcListener();
		try {
			startGuide();
			pager.setCurrentItem(4);
			idle();
			guide.btn_scan.performClick();
			// Waits up to 3 s for the broadcast before answering over TCP.
			assertNotNull(pc.await("udp [cmd_broadcast]", 3000));
			answerScan("TestPC");
			// The IP field shows the address the answer came from.
			assertEquals("127.0.0.1", guide.textServerIp.getText().toString());

			guide.btn_add.performClick();
			assertNotNull(pc.await("tcp 80 0a", 3000));
			Server s = app.sql.getServers().get(0);
			assertEquals("TestPC", s.name);
			assertEquals("127.0.0.1", s.ip);
			// A connection count of 1 shows that the add also connected once.
			assertEquals(1, s.connections);
			Intent main = shadowOf(guide).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
			// Add reopens MainActivity with navigationItemIndex 1 and closes the guide.
			assertEquals(1, main.getIntExtra("navigationItemIndex", 0));
			assertTrue(guide.isFinishing());
		} finally {
			pc.close();
		}
	}

	@Test
	public void invalidAddShowsDialogTypedIpIsAddedAndFailedConnectShowsError() throws Exception {
		PcListener.wifiOn(app, "127.0.0.1");
		startGuide();
		pager.setCurrentItem(4);
		idle();
		// No scan and no IP: nothing is stored.
		guide.btn_add.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's message is checked, not its title.
		assertEquals(guide.getString(R.string.server_invalid_description), shadowOf(dialog).getMessage().toString());
		assertEquals(0, app.sql.getServers().size());

		// A typed IP without a scan is named after the Wi-Fi; nothing takes the connect on TCP 1925.
		guide.textServerIp.setText("127.0.0.1");
		guide.btn_add.performClick();
		Server s = app.sql.getServers().get(0);
		// Without a scanned name, the server is named after the SSID that wifiOn set.
		assertEquals(NetworkHelper.getCurrentSsid(app), s.name);
		assertEquals("127.0.0.1", s.ip);
		// No PcListener is running, so the connect fails and the error activity is started.
		assertEquals(DialogConnectError.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
	}
}
