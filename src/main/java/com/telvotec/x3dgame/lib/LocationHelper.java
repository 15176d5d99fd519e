/*
 * Wraps LocationManager so the scripts can start and stop updates, poll the latest latitude and
 * longitude from static fields, and measure the distance between two points. init must run first,
 * because every call uses the stored activity. startUpdatingLocation either asks for permission
 * and returns, or registers the one shared listener on the best enabled provider. Each fix then
 * overwrites the coordinates and clears pendingUpdate.
 */
package com.telvotec.x3dgame.lib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Follows the player's location. An update is pending from startUpdatingLocation until a location
 * arrives; the script may reset the flag.
 */
public class LocationHelper {
    private static final double EARTH_RADIUS_METRES = 6371000;

    private static Activity sActivity;
    /**
     * Both coordinates are 0 until the first fix, so no fix yet and a fix at 0,0 read the same.
     */
    private static double latitude;
    private static double longitude;
    private static boolean pendingUpdate = false;

    /**
     * There is a single listener instance, so stopUpdatingLocation removes exactly what
     * startUpdatingLocation registered.
     */
    private static final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            pendingUpdate = false;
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
    };

    public static void init(Activity activity) {
        sActivity = activity;
    }

    private static LocationManager locationManager() {
        return (LocationManager) sActivity.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Without location permission, fine or coarse, it only asks for it; otherwise it listens to the
     * best enabled provider.
     */
    public static void startUpdatingLocation() {
        if (sActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && sActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // checkPermission asks for coarse together with fine
            X3DPermissionHelper.checkPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
            return;
        }
        // The Criteria sets no requirements, and true limits the choice to enabled providers. When
        // none is on the result is null, and pendingUpdate is left unchanged.
        String provider = locationManager().getBestProvider(new Criteria(), true);
        if (provider == null) {
            return;
        }
        // Set before the request so that a poll between the request and the first fix reports an
        // update as pending.
        pendingUpdate = true;
        // Asks for updates at most every 1000 ms with no minimum distance. They are delivered on
        // the main looper, so the calling thread needs no looper of its own.
        locationManager().requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
    }

    public static void stopUpdatingLocation() {
        locationManager().removeUpdates(listener);
    }

    public static double getLatitude() {
        return latitude;
    }

    public static double getLongitude() {
        return longitude;
    }

    public static boolean isPendingUpdate() {
        return pendingUpdate;
    }

    public static void setPendingUpdate(boolean isPendingUpdate) {
        pendingUpdate = isPendingUpdate;
    }

    /**
     * The great-circle distance in metres (haversine formula).
     */
    public static double calcGPSDistance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // For example, from (0,0) to (0,1): dLng is 0.01745 rad, a is about 7.6e-5, and the result
        // is about 111195 m.
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.sqrt(a));
    }
}
