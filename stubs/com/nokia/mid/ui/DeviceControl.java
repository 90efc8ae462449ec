package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl: the phone's vibrator is a device, so stopping it
 * does nothing here.
 */
public class DeviceControl {
    public static void stopVibra() {
    }
}
