/*
 * Stand-in for a piece of the StartApp ad SDK, which no package registry serves: the callback that
 * SensorReporter hands its sensor readings to.
 */
package com.startapp.android.publish.common;

import org.json.JSONArray;

public interface SensorsResultListener {
    void onSensorsResult(JSONArray result);
}
