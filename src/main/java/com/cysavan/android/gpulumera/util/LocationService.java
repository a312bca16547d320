/*
 * Tracks the device location through the network provider and keeps the latest fix in
 * AppConfig.lastLocation, the value used for geotagging. init must run first, because
 * requestLocation dereferences the LocationManager it fetches. destroy stops the updates. The two
 * static methods convert between decimal degrees and the EXIF "d/1,m/1,s/1000" rational form.
 */
package com.cysavan.android.gpulumera.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.cysavan.android.gpulumera.filter.AppConfig;
import com.elvaren.base.util.log.Logger;

/**
 * Keeps AppConfig.lastLocation up to date from the network provider for geotagging, and sends the
 * user to the location settings (request code 9) when that provider is off. Also converts between
 * degrees and the EXIF "d/1,m/1,s/1000" form.
 */
public class LocationService implements LocationListener {

    private final Activity activity;
    private LocationManager locationManager;

    public LocationService(Activity activity) {
        this.activity = activity;
    }

    public void init() {
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocation() {
        try {
            // Seeds the shared location with the last known fix so a value exists before the first
            // update arrives.
            Location last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (last != null) {
                AppConfig.lastLocation = last;
            }
            // Asks for updates at most every 60 s and only after 10 m of movement. The callbacks
            // come to this object, which then writes the shared location.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000L, 10.0f, this);
        } catch (SecurityException e) {
            Logger.log("location permission missing : " + e.getMessage());
        }
    }

    public void openLocationSettings() {
        // The settings screen's result comes back to the activity under request code 9.
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 9);
    }

    public void destroy() {
        // The null check lets destroy run safely even when init never did.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        AppConfig.lastLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * 37.5665 gives "37/1,33/1,59400/1000". The sign is dropped; EXIF keeps it in the ref tag.
     */
    public static String convertTagGPSFormat(double coordinate) {
        // The sign is dropped and the magnitude is split. For 37.5665, degrees are 37, then
        // 0.5665*60=33.99 gives 33 minutes. The remainder 0.99*60=59.4 s becomes 59400 thousandths
        // after rounding.
        double value = Math.abs(coordinate);
        int degrees = (int) value;
        value = (value - degrees) * 60;
        int minutes = (int) value;
        int seconds = (int) Math.round((value - minutes) * 60 * 1000);
        return degrees + "/1," + minutes + "/1," + seconds + "/1000";
    }

    /**
     * The reverse of convertTagGPSFormat: "37/1,33/1,59400/1000" gives 37.5665.
     */
    public static Double convertToDegree(String stringDMS) {
        // Each "n/d" part is divided out and scaled by 1, 60 and 3600 in turn. For the example
        // above that is 37 + 33/60 + 59.4/3600 = 37.5665. A part without "/" or with a non-numeric
        // value throws.
        String[] dms = stringDMS.split(",", 3);
        double result = 0;
        double unit = 1;
        for (String part : dms) {
            String[] fraction = part.split("/", 2);
            result += Double.parseDouble(fraction[0]) / Double.parseDouble(fraction[1]) / unit;
            unit *= 60;
        }
        return result;
    }
}
