/*
 * Treats a device as low-end when DeviceInfo rates it 1, the lowest level it returns.
 */
package com.elvaren.android.engine.base.device;

public class DeviceChecker {

    public static boolean isLowEndDevice() {
        return DeviceInfo.getPerformanceLevel() <= 1;
    }
}
