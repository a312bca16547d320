/*
 * Rates the device on a scale of 1 to 3 from two values read at call time: processor count and
 * maximum heap. Both thresholds of a level must be met.
 */
package com.elvaren.android.engine.base.device;

/**
 * Rates the device from its processor count and the heap the app may use.
 */
public class DeviceInfo {

    /**
     * 3 for eight or more cores with a heap of 256 MB or more, 2 for four or more cores with 128
     * MB or more, 1 otherwise.
     */
    public static int getPerformanceLevel() {
        int cores = Runtime.getRuntime().availableProcessors();
        // Converts bytes to whole megabytes, so a 536870912-byte heap gives 512.
        long heapMb = Runtime.getRuntime().maxMemory() / (1024 * 1024);
        if (cores >= 8 && heapMb >= 256) {
            return 3;
        }
        if (cores >= 4 && heapMb >= 128) {
            return 2;
        }
        return 1;
    }
}
