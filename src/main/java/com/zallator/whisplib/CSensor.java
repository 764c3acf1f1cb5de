/*
 * Reads one Android sensor, selected by sensorType, and buffers its readings as text: the inner
 * listener appends one line per event to sensor_data in the form "name|unit;value[;value;value]"
 * followed by CRLF. Set sensorType (and optionally the frequency) before initSensor, which
 * registers the listener. onPause unregisters it and moves the buffered text into data; onDestroy
 * unregisters it and drops the manager. getAllSensors depends on the manager that initSensor
 * creates, and checkpermission asks the user for any permission in PM_MULTIPLE that has not yet
 * been granted.
 */
package com.zallator.whisplib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class CSensor {
	SensorManager sensorManager;
	MySensorEventListener mMySensorEventListener;
	/**
	 * Must hold one of the public type constants below before initSensor runs; it is only read
	 * when mSensor is still null.
	 */
	int sensorType=0;
	List<Sensor> sensors = new ArrayList<Sensor>();

	/**
	 * Once a sensor has been found, later initSensor calls reuse it even if sensorType has
	 * changed.
	 */
	Sensor mSensor = null;
	String sensorlist ="";
	/**
	 * Grows with every event until onPause or onDestroy clears it.
	 */
	String sensor_data ="";
	String data ="";
	/**
	 * Passed as the rate argument of registerListener.
	 */
	int frequency = 0;

	/**
	 * Public aliases of the Android Sensor type constants, for callers that set sensorType.
	 */
	public static int Accelerometer=Sensor.TYPE_ACCELEROMETER; 
	public static int Magnetic=Sensor.TYPE_MAGNETIC_FIELD; 
	public static int Gyroscope=Sensor.TYPE_GYROSCOPE; 
	public static int Gravity=Sensor.TYPE_GRAVITY;
	public static int Pressure=Sensor.TYPE_PRESSURE;
	public static int Light=Sensor.TYPE_LIGHT;
	public static int Humidity=Sensor.TYPE_RELATIVE_HUMIDITY;
	public static int Temperature=Sensor.TYPE_AMBIENT_TEMPERATURE;


	public native int load();

	/**
	 * Each call creates a new manager and listener and overwrites the fields, so pair every call
	 * with onPause or onDestroy; otherwise the earlier listener can no longer be unregistered
	 * through this object.
	 */
	public boolean initSensor(){
		sensorManager = (SensorManager) whisp.ctx.getSystemService(Context.SENSOR_SERVICE);

		mMySensorEventListener = new MySensorEventListener();

		if(mSensor == null){
			// When the device has no sensor of this type, returns false and registers nothing.
			if (sensorManager.getDefaultSensor(this.sensorType) != null) {
				mSensor = sensorManager.getDefaultSensor(this.sensorType);
			}else{
				Log.d(TAG, "there are no this sensortype on this device." );
				return false; 
			}
		}

		sensorManager.registerListener(
				mMySensorEventListener, 
				sensorManager.getDefaultSensor(mSensor.getType()),
				frequency);
		return true;
	}

	// appends the name of every sensor of the device to sensorlist
	public void getAllSensors(){
	    
		// Needs sensorManager from initSensor. sensorlist is never reset, so calling this again
		// appends the same names again.
		sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
		for (Sensor sensor : sensors) {
			sensorlist += sensor.getName()+"\r\n";
		}

	}

	public void onPause(){
		// Returns early when initSensor has not run or onDestroy has already run.
		if(sensorManager == null){
			return;
		}

		sensorManager.unregisterListener(mMySensorEventListener);
		// Hands over the lines gathered since registration and starts an empty buffer for the next
		// session.
		data = sensor_data;
		sensor_data = "";
		
	}

	public void onDestroy(){

		if(sensorManager == null){
			return;
		}

		sensorManager.unregisterListener(mMySensorEventListener);
		// After this, onPause returns immediately; a new initSensor call gets a fresh manager.
		sensorManager = null;
		sensor_data = "";
	}

	public void setSensorsFrequency(){
		frequency = SensorManager.SENSOR_DELAY_FASTEST;
	}

	/**
	 * Three-axis types write values[0] to values[2] and the other types write only values[0]; for
	 * example, an accelerometer event with x=0.1, y=9.8, z=0.2 appends
	 * "accelerometer|m/s^2;0.1;9.8;0.2" and CRLF. Events of types not listed are ignored.
	 */
	private class MySensorEventListener implements SensorEventListener{
		@Override
		public void onSensorChanged(SensorEvent event) {
			// 传感器返回的数据
			if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
				Log.d(TAG, "accelerometer data[" + "x:" + event.values[0] + ", y:" + event.values[1] + ", z:" + event.values[2] + "]" );
				sensor_data = sensor_data + "accelerometer|m/s^2;"+event.values[0]+";"+event.values[1]+";"+event.values[2] + "\r\n";
			}else if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD){
				Log.d(TAG, "magnetic data[" + "x:" + event.values[0] + ", y:" + event.values[1] + ", z:" + event.values[2] + "]" );
				sensor_data = sensor_data + "magnetic|uT;"+event.values[0]+";"+event.values[1]+";"+event.values[2] + "\r\n";
			}else if(event.sensor.getType() == Sensor.TYPE_GYROSCOPE){
				Log.d(TAG, "gyroscope data[" + "x:" + event.values[0] + ", y:" + event.values[1] + ", z:" + event.values[2] + "]" );
				sensor_data = sensor_data + "gyroscope|radians/second;"+event.values[0]+";"+event.values[1]+";"+event.values[2] + "\r\n";
			}else if(event.sensor.getType() == Sensor.TYPE_GRAVITY){
				Log.d(TAG, "gravity data[" + "x:" + event.values[0] + ", y:" + event.values[1] + ", z:" + event.values[2] + "]" );
				sensor_data = sensor_data + "gravity|m/s^2;"+event.values[0]+";"+event.values[1]+";"+event.values[2] + "\r\n";
			}else if(event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE){
				Log.d(TAG, "temperature data[" + "\u00B0C:" + event.values[0] +  "]" );
				sensor_data = sensor_data + "temperature|\u00B0C;"+event.values[0] + "\r\n";
			}else if(event.sensor.getType() == Sensor.TYPE_LIGHT){
				Log.d(TAG, "light data[" + "lx:" + event.values[0] +  "]" );
				sensor_data = sensor_data + "light|"+"lx;"+event.values[0] + "\r\n";
			}else if(event.sensor.getType() == Sensor.TYPE_PRESSURE){
				Log.d(TAG, "pressure data[" + "hPa:" + event.values[0] +  "]" );
				sensor_data = sensor_data + "pressure|"+"hPa;"+event.values[0] + "\r\n";
			}else if(event.sensor.getType() == Sensor.TYPE_RELATIVE_HUMIDITY){
				Log.d(TAG, "humidity data[" + "%:" + event.values[0] +  "]" );
				sensor_data = sensor_data + "humidity|"+"%;"+event.values[0] + "\r\n";
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// sensor精度改变了  
			Log.d(TAG, "onAccuracyChanged:" + sensor.getType() +  "->" + accuracy);
		}
	}

	private static final String TAG = "ContentValues";

	/**
	 * the android permissions requested by checkpermission
	 */
	String[] PM_MULTIPLE = new String[] {
			Manifest.permission.BODY_SENSORS,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
	};

	/**
	 * Only the permissions that are missing are requested, with request code 10000, so the result
	 * arrives in whisp.activity's onRequestPermissionsResult. Any exception is printed and not
	 * rethrown.
	 */
	public void checkpermission() {
		try {
			// Request the permissions not yet granted
			List<String> permissionList = new ArrayList<>(); // permissions not yet authorized
			for (String PM : PM_MULTIPLE) {
				// If permission is not authorized, it is added to the list requested from the system pop-up.
				int nRet = ContextCompat.checkSelfPermission(whisp.ctx, PM);
				Log.i(TAG, "checkSelfPermission nRet=" + nRet);
				if (nRet != PackageManager.PERMISSION_GRANTED) {
					permissionList.add(PM);
				}
			}
			if (permissionList.size() > 0) {
				Log.i(TAG, "applying permissions...");
				String[] PM_ARRAYS = permissionList.toArray(new String[permissionList.size()]);
				ActivityCompat.requestPermissions(whisp.activity, PM_ARRAYS, 10000);
			} else {
				Toast.makeText(whisp.ctx, "all permissions authorized", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
