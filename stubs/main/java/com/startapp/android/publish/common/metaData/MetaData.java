/*
 * Stand-in for a piece of the StartApp ad SDK, which no package registry serves. The SDK's
 * metadata would come from its ad server; this plain stand-in always holds the default sensor
 * configuration.
 */
package com.startapp.android.publish.common.metaData;

public class MetaData {
    private static final MetaData INSTANCE = new MetaData();
    private final SensorsConfig sensorsConfig = new SensorsConfig();

    public static MetaData getInstance() {
        return INSTANCE;
    }

    public SensorsConfig getSensorsConfig() {
        return sensorsConfig;
    }
}
