/*
 * Answers two device questions: whether the running hardware matches a model listed in the enum,
 * by comparing the build's model and manufacturer strings with two static maps filled once when
 * the class loads, and whether a magnetic field sensor is available through the system sensor
 * service.
 */
package com.mapboxlegacy.mapboxsdk.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class DeviceDetector {

  public enum DeviceModel {
    SamsungXCover2
  }

  private static Map<DeviceModel, String> deviceToAndroidModel = new HashMap<DeviceModel, String>();
  private static Map<DeviceModel, String> deviceToAndroidManufacturer = new HashMap<DeviceModel, String>();

  static {
    deviceToAndroidModel.put(DeviceModel.SamsungXCover2, "GT-S7710");
    deviceToAndroidManufacturer.put(DeviceModel.SamsungXCover2, "samsung");
  }

  /**
   * Both strings must match exactly, case included, for true; each enum constant needs an entry in
   * both maps, because get would otherwise return null before equals is called.
   */
  public static boolean isDevice (DeviceModel deviceModel) {
    return deviceToAndroidModel.get(deviceModel).equals(Build.MODEL) &&
            deviceToAndroidManufacturer.get(deviceModel).equals(Build.MANUFACTURER);
  }

  /**
   * A compass here is a magnetic field sensor.
   */
  public static boolean deviceHasCompass(Context context) {
    SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    // getDefaultSensor returns null when no sensor of that type exists, so null means no compass.
    return sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
  }
}
