/*
 * Stand-in for a piece of the StartApp ad SDK, which no package registry serves: one sensor's
 * settings.
 */
package com.startapp.android.publish.common.metaData;

public class SensorConfigItem {
    private final boolean enabled;
    private final int minApiLevel;
    private final int delay;

    public SensorConfigItem(boolean enabled, int minApiLevel, int delay) {
        this.enabled = enabled;
        this.minApiLevel = minApiLevel;
        this.delay = delay;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getMinApiLevel() {
        return minApiLevel;
    }

    public int getDelay() {
        return delay;
    }
}
