/*
 * Runs one end-to-end session with printed output instead of assertions, against the PC program
 * and licence server running on this machine. It starts the app, goes through the guide's scan and
 * add, moves the mouse on the remote pad, submits an upgrade code and then closes, printing each
 * step. Unlike the other tests, it lets real time pass in idle because the replies come from
 * outside processes. next prints and returns the intent of the next started activity, and the
 * later steps build their activities from it.
 */
package com.selsator.remotecontrolcollection;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host (not part of the test suite): with the PC stand-in and the licence
 * stand-in running on this machine (README), it goes through the guide's scan and add, moves the
 * mouse and asks the licence server about a code, printing what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRun {
	GlobalClass app = (GlobalClass) RuntimeEnvironment.getApplication();

	void idle(int ms) throws Exception {
		// Alternates 50 ms of virtual main-looper time with 50 ms of real sleep, so both posted
		// tasks and network replies advance. For example, idle(2500) runs 50 rounds.
		for (int t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	Intent next() {
		Intent i = shadowOf(app).getNextStartedActivity();
		// Throws NullPointerException if nothing was started, which stops the run at that step.
		System.out.println("app: started " + i.getComponent().getShortClassName());
		return i;
	}

	void touch(View v, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
	}

	@Test
	public void run() throws Exception {
		PcListener.wifiOn(app, "127.0.0.1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Uses the intent MainActivity started, as on a first start with no saved server.
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next()).setup().get();
		((ViewPager) guide.findViewById(R.id.pager)).setCurrentItem(4);
		guide.btn_scan.performClick();
		// Allows 2.5 s for the broadcast and the PC's reply. If none came, guide.server is still
		// null and the print below throws.
		idle(2500);
		System.out.println("app: scan found " + guide.server.name + " at " + guide.textServerIp.getText());
		guide.btn_add.performClick();
		idle(500);

		// Builds MainActivity from the intent the guide started after add.
		main = Robolectric.buildActivity(MainActivity.class, shadowOf(guide).getNextStartedActivity()).setup().get();
		main.findViewById(R.id.remotes_mouse).performClick();
		RemotesActivity remote = Robolectric.buildActivity(RemotesActivity.class, next()).setup().get();
		View pad = remote.findViewById(R.id.touch_main);
		touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
		touch(pad, MotionEvent.ACTION_MOVE, 60, 40);
		// Lets the move be handled before the up event arrives.
		idle(200);
		touch(pad, MotionEvent.ACTION_UP, 60, 40);
		System.out.println("app: moved the mouse on " + remote.getTitle());
		idle(500);

		// navigationItemIndex 4 opens the upgrade screen, which holds the code field and the check
		// button.
		ActivityController<MainActivity> upgrade = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("navigationItemIndex", 4)).setup();
		main = upgrade.get();
		((EditText) main.findViewById(R.id.edit_upgrade_code)).setText("TRY-1234");
		main.findViewById(R.id.btn_upgrade_check).performClick();
		idle(2500);
		System.out.println("app: code check says " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// closing the app disconnects from the PC
		upgrade.pause().stop().destroy();
		// Gives the disconnect time to go out before the test ends.
		idle(300);
	}
}
