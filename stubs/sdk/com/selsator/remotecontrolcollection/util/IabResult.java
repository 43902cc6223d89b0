// Stand-in for the billing service's helper: the result of a billing call (0 = success).
package com.selsator.remotecontrolcollection.util;

public class IabResult {

    private int response;
    private String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isFailure() {
        return response != IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
