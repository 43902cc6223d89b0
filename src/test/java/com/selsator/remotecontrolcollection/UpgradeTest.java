/*
 * Tests the upgrade and license flow on MainActivity's upgrade screen: the offer cards, the code
 * check against a LicenseServer run in its own java process, the reset of a stored code, and
 * purchases that the test completes by calling onActivityResult with purchase JSON. Every test
 * first clears the static purchase flags and fixes the device id at dev42, which an accepted
 * payload must end in. License levels 0 to 3 map to the free, code, pro and single names, as the
 * last test checks.
 */
package com.selsator.remotecontrolcollection;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.PurchaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
	GlobalClass app;
	MainActivity activity;

	@Before
	public void setUp() {
		app = (GlobalClass) RuntimeEnvironment.getApplication();
		// the license state is static: every test begins free
		PurchaseHelper.setPurchasedPro(false);
		PurchaseHelper.setPurchasedLive(false);
		PurchaseHelper.setPurchasedMedia(false);
		PurchaseHelper.setPurchasedSlideshow(false);
		PurchaseHelper.setAppLicense(0);
		// The device id becomes dev42, which the payload check, the license request and the device
		// id mail all use.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev42");
	}

	void start(int index) {
		activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("navigationItemIndex", index)).setup().get();
		idle();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	View view(int id) {
		return activity.findViewById(id);
	}

	void click(int id) {
		// Calls the click handler directly with the view, then runs the work it posted.
		activity.onUpgradeClick(view(id));
		idle();
	}

	String dialog() {
		// Message of the latest alert dialog; there must already be one.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void freeUserSeesOffersAndGetCodeExplains() {
		start(0);
		// Upgrade is opened from the start screen, so the offer cards appear after a tile press.
		activity.onStartClick(view(R.id.navigation_upgrade));
		idle();
		for (int card : new int[]{R.id.upgrade_ads, R.id.upgrade_pro, R.id.upgrade_live, R.id.upgrade_media, R.id.upgrade_slideshow}) {
			assertEquals(View.VISIBLE, view(card).getVisibility());
		}
		assertNotEquals(View.VISIBLE, view(R.id.upgrade_thanks).getVisibility());
		// With no stored code there is nothing to reset.
		assertFalse(view(R.id.btn_upgrade_reset).isEnabled());
		click(R.id.btn_upgrade_get_code);
		assertEquals(app.getString(R.string.upgrade_get_code_description), dialog());
	}

	@Test
	public void checkCodeIsRefusedByLicenseServer() throws Exception {
		File log = File.createTempFile("license", ".log");
		// Runs LicenseServer.java as a single-file program with the test's own java, and sends its
		// output to a temporary log.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/servers/LicenseServer.java")
				.redirectErrorStream(true).redirectOutput(log).start();
		try {
			// Waits for port 1928 to accept a connection, giving up with the last error after
			// about 30 s.
			for (int i = 0; ; i++) {
				try (Socket s = new Socket("127.0.0.1", 1928)) {
					break;
				} catch (Exception e) {
					if (i > 300) throw e;
					Thread.sleep(100);
				}
			}
			start(4);
			((EditText) view(R.id.edit_upgrade_code)).setText("AB-12 x");
			view(R.id.btn_upgrade_reset).setEnabled(true); // the answer's updateInfo disables it again
			click(R.id.btn_upgrade_check);
			// Waits up to 15 s of real time for the answer's dialog, running the looper after each
			// pause.
			for (int i = 0; i < 300 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
				Thread.sleep(50);
				idle();
			}
			assertEquals(app.getString(R.string.purchases_code_refused), dialog());
			assertFalse(DataHelper.checkPreference("code", app) || DataHelper.checkPreference("code_registered", app));
			assertFalse(view(R.id.btn_upgrade_reset).isEnabled());
			assertEquals(0, PurchaseHelper.getAppLicense());
			String asked = new String(Files.readAllBytes(log.toPath()));
			// The log line shows the code and device id exactly as the app sent them, and the
			// refused answer.
			assertTrue(asked, asked.contains("code=AB-12 x deviceid=dev42 -> refused"));
		} finally {
			// waitFor makes sure the process has ended before its log is deleted and before the
			// next test.
			server.destroy();
			server.waitFor();
			log.delete();
		}

		// "deviceid" mails the device id instead
		while (shadowOf(activity).getNextStartedActivity() != null) ;
		((EditText) view(R.id.edit_upgrade_code)).setText("deviceid");
		// The special code "deviceid" sends no license request; it opens a mail chooser instead.
		click(R.id.btn_upgrade_check);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The mail text contains the device id in brackets.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("[dev42]"));
	}

	@Test
	public void resetDeletesTheCodeAndLocksAgain() {
		// a stored code; the licence server never accepts one, so it unlocks nothing
		DataHelper.setPreference("code", "AB-12", app);
		start(4);
		// A stored code is shown as active rather than as text, and it enables reset.
		assertEquals(app.getString(R.string.upgrade_activate_isactive), ((EditText) view(R.id.edit_upgrade_code)).getText().toString());
		assertTrue(view(R.id.btn_upgrade_reset).isEnabled());
		click(R.id.btn_upgrade_reset);
		assertFalse(DataHelper.checkPreference("code", app) || DataHelper.checkPreference("code_registered", app));
		assertEquals("", ((EditText) view(R.id.edit_upgrade_code)).getText().toString());
		assertFalse(view(R.id.btn_upgrade_reset).isEnabled());
		// Level 0 is free, so the live remote stays locked.
		assertEquals(0, PurchaseHelper.getAppLicense());
		assertFalse(app.purchases.canUseRemote(app.getRemoteByName(Remote.REMOTE_LIVE)));
	}

	// the store's answer, made by this test
	void pay(String sku, String payload) {
		Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + sku + "\",\"developerPayload\":\"" + payload + "\"}");
		// 10001 is the same request code that RemotesTest's buy uses.
		activity.onActivityResult(10001, Activity.RESULT_OK, data);
		idle();
	}

	@Test
	public void purchasesAreUnpaidUnlessTheTestPays() {
		start(4);
		Remote live = app.getRemoteByName(Remote.REMOTE_LIVE);
		Remote media = app.getRemoteByName(Remote.REMOTE_MEDIA);
		// A buy click with no answer from the store shows the error dialog and unlocks nothing.
		click(R.id.btn_upgrade_live);
		assertEquals(app.getString(R.string.f_upgrade_error), dialog());
		assertEquals(0, PurchaseHelper.getAppLicense());
		assertFalse(app.purchases.canUseRemote(live));

		// The payload's device part, forged, does not match dev42, so the payload check fails.
		pay("mouse", "mouse:forged");
		assertEquals(app.getString(R.string.f_upgrade_payload_failed), dialog());
		assertFalse(PurchaseHelper.isPurchasedLive() || app.purchases.canUseRemote(live));

		pay("mouse", "mouse:dev42");
		assertEquals(app.getString(R.string.f_upgrade_thanks), dialog());
		assertTrue(PurchaseHelper.isPurchasedLive() && app.purchases.canUseRemote(live));
		// The live purchase sets level 3, which the last test maps to the single license. It also
		// turns off ads and hides the live and ads cards, while media stays locked.
		assertEquals(3, PurchaseHelper.getAppLicense());
		assertFalse(PurchaseHelper.showAds());
		assertEquals(View.GONE, view(R.id.upgrade_live).getVisibility());
		assertEquals(View.GONE, view(R.id.upgrade_ads).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.upgrade_media).getVisibility());
		assertFalse(app.purchases.canUseRemote(media));

		click(R.id.btn_upgrade_pro);
		assertEquals(app.getString(R.string.f_upgrade_error), dialog());
		pay("pro", "pro:dev42");
		// Pro sets level 2. That level unlocks media and hides the pro, media and slideshow cards,
		// and shows the thanks card.
		assertEquals(2, PurchaseHelper.getAppLicense());
		assertTrue(app.purchases.canUseRemote(media));
		for (int card : new int[]{R.id.upgrade_pro, R.id.upgrade_media, R.id.upgrade_slideshow}) {
			assertEquals(View.GONE, view(card).getVisibility());
		}
		assertEquals(View.VISIBLE, view(R.id.upgrade_thanks).getVisibility());
	}

	@Test
	public void homeShowsTheLicenseOfEachLevel() {
		start(0);
		activity.onStartClick(view(R.id.navigation_info));
		idle();
		// names is indexed by level, so level 2 must show the pro license text.
		int[] names = {R.string.purchases_license_free, R.string.purchases_license_code, R.string.purchases_license_pro, R.string.purchases_license_single};
		for (int level = 0; level < 4; level++) {
			PurchaseHelper.setAppLicense(level);
			((HomeFragment) activity.mContentFragment).updateInfo();
			assertEquals(app.getString(names[level]), ((TextView) view(R.id.home_license)).getText().toString());
		}
	}
}
