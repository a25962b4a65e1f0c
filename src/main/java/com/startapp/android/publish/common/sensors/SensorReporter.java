/*
 * Samples a configured set of device sensors once and hands the collected readings, as a JSON
 * array, to a listener. The constructor reads per-sensor settings from MetaData into sensorSpecs.
 * registerSensors then attaches one shared listener to each enabled sensor the device has and the
 * API level allows. Each event goes to the SensorDataCollector; when the count it returns equals
 * registeredCount, the listener detaches from all sensors and passes collectData() to the
 * callback.
 */
package com.startapp.android.publish.common.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.startapp.android.publish.common.SensorsResultListener;
import com.startapp.android.publish.common.metaData.MetaData;
import com.startapp.android.publish.common.metaData.SensorConfigItem;
import com.startapp.android.publish.common.metaData.SensorsConfig;

import java.util.HashMap;

import org.json.JSONArray;

public class SensorReporter {
	
	protected SensorsResultListener callback;
	protected SensorManager sensorManager;
	protected com.startapp.android.publish.common.sensors.SensorDataCollector reader;
	
	/**
	 * Number of sensors that registerSensors attached, used as the target for the completion check
	 * in the listener.
	 */
	private int registeredCount;
	private HashMap<Integer, SensorSpec> sensorSpecs = null;
	
	public SensorReporter(Context	context, SensorsResultListener callback) {
		super();
		this.reader = new com.startapp.android.publish.common.sensors.SensorDataCollector();
		this.sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		this.callback = callback;
		this.registeredCount = 0;
		loadConfig();
	}
	
	public void registerSensors() {
		// HashMap iteration order is unspecified, so sensors register in no fixed order.
		for (int sensorType : sensorSpecs.keySet()) {
			SensorSpec spec = sensorSpecs.get(sensorType);
    		// A sensor is skipped and not counted if its minimum API level exceeds the running SDK
    		// or getDefaultSensor returns null, so the completion check waits only for sensors
    		// actually attached.
    		if (Build.VERSION.SDK_INT >= spec.getMinSdk()) {
    			Sensor sensor = sensorManager.getDefaultSensor(sensorType);
    			if (sensor != null) {
    				sensorManager.registerListener(listener, sensor, spec.getDelay());
    				registeredCount++;		    				
    			}
    		}
		}
	}
	
	public void unregisterSensors() {
		sensorManager.unregisterListener(listener);
	}

	/**
	 * Returns null instead of throwing if the collector fails, so the callback may receive null.
	 */
	public JSONArray collectData() {
		JSONArray result = null;
		try {
			result = reader.toJsonArray();
		} catch (Exception e) {
			// Do nothing
		}
		return result;
	}
	
	private SensorEventListener listener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
	        int unreadCount = reader.addEvent(event);
	        // If no sensor was registered, no event arrives and the callback is never called.
	        if (unreadCount == registeredCount) {
	        	// we've got all data
	    		unregisterSensors();
	    		if (callback != null) {
	    			callback.onSensorsResult(collectData());
	    		}
	        }
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	
	private void loadConfig() {
		sensorSpecs = new HashMap<Integer, SensorReporter.SensorSpec>();
		SensorsConfig config = MetaData.getInstance().getSensorsConfig();
		
		addSensorSpec(Sensor.TYPE_AMBIENT_TEMPERATURE, config.getAmbientTemperatureSensor());
		addSensorSpec(Sensor.TYPE_GRAVITY, config.getGravitySensor());
		addSensorSpec(Sensor.TYPE_LIGHT, config.getLightSensor());
		addSensorSpec(Sensor.TYPE_LINEAR_ACCELERATION, config.getLinearAccelerationSensor());
		addSensorSpec(Sensor.TYPE_MAGNETIC_FIELD, config.getMagneticFieldSensor());
		addSensorSpec(Sensor.TYPE_PRESSURE, config.getPressureSensor());
		addSensorSpec(Sensor.TYPE_RELATIVE_HUMIDITY, config.getRelativeHumiditySensor());
		addSensorSpec(Sensor.TYPE_ROTATION_VECTOR, config.getRotationVectorSensor());
		addSensorSpec(Sensor.TYPE_GYROSCOPE_UNCALIBRATED, config.getGyroscopeUncalibratedSensor());
	}
	
	/**
	 * Disabled entries get no spec, so they are never registered.
	 */
	private void addSensorSpec(int type, SensorConfigItem config) {
		if (config.isEnabled()) {
			sensorSpecs.put(type, new SensorSpec(config.getMinApiLevel(), config.getDelay()));
		}
	}
	
	class SensorSpec {
		private int minSdk, delay;
		
		public SensorSpec(int minSdk, int delay) {
			this.minSdk = minSdk;
			this.delay = delay;
		}

		public int getMinSdk() {
			return minSdk;
		}

		public int getDelay() {
			return delay;
		}
	}
	
}
