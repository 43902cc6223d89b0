// Stand-in for the billing service's helper: a purchase read from the store's purchase data (JSON).
package com.selsator.remotecontrolcollection.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private String sku;
    private String developer_payload;
    private String original_json;

    public Purchase(String json) throws JSONException {
        JSONObject purchase = new JSONObject(json);
        // A missing productId throws JSONException here, whereas the sample's Purchase reads it
        // with optString.
        sku = purchase.getString("productId");
        developer_payload = purchase.optString("developerPayload");
        original_json = json;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developer_payload;
    }

    public String toString() {
        return original_json;
    }
}
