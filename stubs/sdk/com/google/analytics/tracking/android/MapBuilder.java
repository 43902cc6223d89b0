// Stand-in for the analytics SDK's hit builder (com.google.analytics.tracking.android.MapBuilder):
// builds an event hit as a plain map.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> map = new HashMap<String, String>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        builder.map.put("type", "event");
        builder.map.put("category", category);
        builder.map.put("action", action);
        builder.map.put("label", label);
        builder.map.put("value", value == null ? null : String.valueOf(value));
        return builder;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(map);
    }
}
