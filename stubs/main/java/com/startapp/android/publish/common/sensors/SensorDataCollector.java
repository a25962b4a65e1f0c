/*
 * Stand-in for a piece of the StartApp ad SDK, which no package registry serves: keeps each
 * sensor's last reading and lists them as JSON.
 */
package com.startapp.android.publish.common.sensors;

import android.hardware.SensorEvent;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SensorDataCollector {
    private final Map<Integer, float[]> readings = new LinkedHashMap<>();
    private final Map<Integer, Long> timestamps = new LinkedHashMap<>();

    /** Keeps the event's values and returns how many sensors have reported so far. */
    public synchronized int addEvent(SensorEvent event) {
        int type = event.sensor.getType();
        readings.put(type, event.values.clone());
        timestamps.put(type, event.timestamp);
        return readings.size();
    }

    public synchronized JSONArray toJsonArray() throws JSONException {
        JSONArray result = new JSONArray();
        for (Map.Entry<Integer, float[]> entry : readings.entrySet()) {
            JSONArray values = new JSONArray();
            for (float value : entry.getValue()) {
                values.put((double) value);
            }
            result.put(new JSONObject().put("type", entry.getKey()).put("timestamp", timestamps.get(entry.getKey())).put("values", values));
        }
        return result;
    }
}
