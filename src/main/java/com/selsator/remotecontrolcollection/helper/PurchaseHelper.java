/*
 * Holds the license state in static fields shared by every instance. These are four purchase flags
 * that other code sets, a flag for an accepted unlock code read from preferences, and a level that
 * unlockRemotes derives from them. The level decides ads and the license label, so unlockRemotes
 * must run after any flag changes, while canUseRemote reads the flags directly. Purchases go
 * through IabHelper with a payload kept per instance, so setupBilling must run before any
 * purchase.
 */
package com.selsator.remotecontrolcollection.helper;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.selsator.remotecontrolcollection.GlobalClass;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.Remote;
import com.selsator.remotecontrolcollection.util.IabHelper;
import com.selsator.remotecontrolcollection.util.Purchase;

/**
 * PurchaseHelper keeps the license (static, so showAds() needs no instance), checks unlock codes with
 * the license server and launches in-app purchases.<br>
 * License levels: 0 free, 1 accepted unlock code, 2 pro, 3 single feature.
 */
public class PurchaseHelper {

    /**
     * Request code for the purchase flow; the activity result of a purchase comes back under this
     * code.
     */
    private static final int RC_REQUEST = 10001;

    private static boolean purchased_pro = false;
    private static boolean purchased_live = false;
    private static boolean purchased_media = false;
    private static boolean purchased_slideshow = false;
    private static boolean code_registered = false;
    private static int app_license = 0;

    public IabHelper purchase_helper;
    /**
     * Only the payload of the last purchase launched by this instance is kept.
     */
    private String developer_payload;

    public void setupBilling(Activity activity) {
        purchase_helper = new IabHelper();
    }

    /**
     * Sets the license level from the purchases and a code the license server accepted earlier
     */
    public void unlockRemotes(Activity activity) {
        // Both keys must exist; checkCode writes them together only on an accepted answer, so
        // deleting either one revokes the code.
        code_registered = DataHelper.checkPreference("code", activity) && DataHelper.checkPreference("code_registered", activity);
        // The highest level wins in this order: pro plus media gives 2, a code plus live gives 1,
        // and media alone gives 3.
        if (purchased_pro) {
            setAppLicense(2);
        } else if (code_registered) {
            setAppLicense(1);
        } else if (purchased_live || purchased_media || purchased_slideshow) {
            setAppLicense(3);
        } else {
            setAppLicense(0);
        }
    }

    /**
     * Media, live and slideshow need their purchase, pro or an accepted code. The other remotes are free.
     */
    public boolean canUseRemote(Remote remote) {
        // code_registered holds the value from the last unlockRemotes call.
        if (purchased_pro || code_registered) {
            return true;
        }
        if (remote.name.equals(Remote.REMOTE_MEDIA)) {
            return purchased_media;
        } else if (remote.name.equals(Remote.REMOTE_LIVE)) {
            return purchased_live;
        } else if (remote.name.equals(Remote.REMOTE_SLIDESHOW)) {
            return purchased_slideshow;
        }
        // Mouse, keyboard, speech, scrolling and any other name are free.
        return true;
    }

    /**
     * Asks the license server about the code for this device. The code is stored only if the server
     * answers "accepted". The user is told either way, then the license is evaluated again and the
     * responseCallback gets an empty message.
     */
    public void checkCode(final String code, final Activity activity, final GlobalClass global, final Handler responseCallback) {
        // The rcc.license_server system property can override the server address; the code and
        // device id are URL-encoded, so characters such as & or spaces cannot break the query.
        String url = System.getProperty("rcc.license_server", "https://license.vendor.example/")
                + "?code=" + Uri.encode(code) + "&deviceid=" + Uri.encode(DataHelper.getDeviceId(global));

        // This Handler binds to the looper of the thread that called checkCode, and handleMessage
        // shows dialogs from that thread.
        Handler answerHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                String answer = message.getData().getString("result");
                // The answer is trimmed, so a trailing newline still counts; a missing result or
                // any other text is treated as a refusal.
                if (answer != null && answer.trim().equals("accepted")) {
                    DataHelper.setPreference("code", code, global);
                    DataHelper.setPreference("code_registered", "true", global);
                    UiHelper.showDialog(activity.getString(R.string.dialog_success), activity.getString(R.string.purchases_code_accepted), activity);
                } else {
                    UiHelper.showDialog(activity.getString(R.string.dialog_error), activity.getString(R.string.purchases_code_refused), activity);
                }
                // Runs on both outcomes, so the level reflects the stored preferences before the
                // caller is notified.
                unlockRemotes(activity);
                responseCallback.sendEmptyMessage(0);
            }
        };
        global.network.getWebRequest(url, answerHandler);
    }

    public void purchasePro(Activity activity, IabHelper.OnIabPurchaseFinishedListener listener) {
        launchPurchase("pro", activity, listener);
    }

    // the live remote is sold as "mouse"
    public void purchaseLive(Activity activity, IabHelper.OnIabPurchaseFinishedListener listener) {
        launchPurchase("mouse", activity, listener);
    }

    public void purchaseMedia(Activity activity, IabHelper.OnIabPurchaseFinishedListener listener) {
        launchPurchase("media", activity, listener);
    }

    public void purchaseSlideshow(Activity activity, IabHelper.OnIabPurchaseFinishedListener listener) {
        launchPurchase("slideshow", activity, listener);
    }

    private void launchPurchase(String sku, Activity activity, IabHelper.OnIabPurchaseFinishedListener listener) {
        // the payload names the item and this device; verifyDeveloperPayload expects it back
        developer_payload = sku + ":" + DataHelper.getDeviceId(activity);
        // Needs purchase_helper, which setupBilling creates.
        purchase_helper.launchPurchaseFlow(activity, sku, RC_REQUEST, listener, developer_payload);
    }

    /**
     * @return true if the purchase carries the payload this app sent
     */
    public boolean verifyDeveloperPayload(Purchase purchase) {
        // Compares against this instance's field; an instance that launched no purchase holds
        // null, which no payload equals.
        return purchase.getDeveloperPayload().equals(developer_payload);
    }

    public static boolean isPurchasedPro() {
        return purchased_pro;
    }

    public static void setPurchasedPro(boolean purchased) {
        purchased_pro = purchased;
    }

    public static boolean isPurchasedLive() {
        return purchased_live;
    }

    public static void setPurchasedLive(boolean purchased) {
        purchased_live = purchased;
    }

    public static boolean isPurchasedMedia() {
        return purchased_media;
    }

    public static void setPurchasedMedia(boolean purchased) {
        purchased_media = purchased;
    }

    public static boolean isPurchasedSlideshow() {
        return purchased_slideshow;
    }

    public static void setPurchasedSlideshow(boolean purchased) {
        purchased_slideshow = purchased;
    }

    public static int getAppLicense() {
        return app_license;
    }

    /**
     * getAppLicenseString reads levels outside 1 to 3 as free, but only 0 turns ads on.
     */
    public static void setAppLicense(int license) {
        app_license = license;
    }

    /**
     * Ads show while nothing is unlocked
     */
    public static boolean showAds() {
        return app_license == 0;
    }

    public String getAppLicenseString(Application context) {
        switch (app_license) {
            case 1:
                return context.getString(R.string.purchases_license_code);
            case 2:
                return context.getString(R.string.purchases_license_pro);
            case 3:
                return context.getString(R.string.purchases_license_single);
            default:
                return context.getString(R.string.purchases_license_free);
        }
    }
}
