/*
 * Stand-in for a piece of the StartApp ad SDK, which no package registry serves: every sensor
 * SensorReporter asks for is enabled from API level 1 with the normal delay.
 */
package com.startapp.android.publish.common.metaData;

public class SensorsConfig {
    private final SensorConfigItem item = new SensorConfigItem(true, 1, android.hardware.SensorManager.SENSOR_DELAY_NORMAL);

    public SensorConfigItem getAmbientTemperatureSensor() {
        return item;
    }

    public SensorConfigItem getGravitySensor() {
        return item;
    }

    public SensorConfigItem getLightSensor() {
        return item;
    }

    public SensorConfigItem getLinearAccelerationSensor() {
        return item;
    }

    public SensorConfigItem getMagneticFieldSensor() {
        return item;
    }

    public SensorConfigItem getPressureSensor() {
        return item;
    }

    public SensorConfigItem getRelativeHumiditySensor() {
        return item;
    }

    public SensorConfigItem getRotationVectorSensor() {
        return item;
    }

    public SensorConfigItem getGyroscopeUncalibratedSensor() {
        return item;
    }
}
