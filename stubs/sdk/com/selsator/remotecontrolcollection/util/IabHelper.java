// Stand-in for the billing service's helper (in-app purchases through the app store). No store is
// asked: every purchase is answered unpaid (a failed IabResult). A paid answer comes only from a
// store result that a test hands to handleActivityResult itself (through MainActivity.onActivityResult).
package com.selsator.remotecontrolcollection.util;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_BAD_RESPONSE = -1002;

    // Extra of the store's result that holds the purchase as JSON (productId, developerPayload)
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

    private int request_code;
    private OnIabPurchaseFinishedListener purchase_listener;

    /**
     * Asks for a purchase. There is no store to pay at, so the answer is unpaid at once; the listener
     * stays set for a store result that arrives through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        // No setup or disposal check runs first, whereas the billing sample's IabHelper throws
        // IllegalStateException until startSetup has finished.
        request_code = requestCode;
        purchase_listener = listener;
        Log.d("rcc", "Billing stand-in: purchase of " + sku + " (payload " + extraData + ") answered unpaid");
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable, nothing was paid"), null);
    }

    /**
     * Takes the store's result of a purchase launched here: paid only with RESULT_OK and purchase data.
     *
     * @return false if the result doesn't belong to a purchase of this helper
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchase_listener == null || requestCode != request_code) {
            return false;
        }
        String purchase_data = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        if (resultCode != Activity.RESULT_OK || purchase_data == null) {
            purchase_listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase canceled"), null);
            return true;
        }
        try {
            // The purchase is accepted without a signature check, whereas the sample helper
            // verifies it against the app's key and reports a verification failure otherwise.
            purchase_listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchase_data));
        } catch (JSONException e) {
            purchase_listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data"), null);
        }
        return true;
    }

    public void dispose() {
        purchase_listener = null;
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }
}
