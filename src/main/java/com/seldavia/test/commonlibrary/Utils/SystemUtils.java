/*
 * Reads device facts from Build (brand, model and Android release). readLocation fills
 * BaseParameter's location fields, which later bind requests send, and returns without writing
 * anything when the permission or a fix is missing.
 */
package com.seldavia.test.commonlibrary.Utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.seldavia.test.commonlibrary.BaseParameter.BaseParameter;

import java.io.IOException;
import java.util.List;

public class SystemUtils {
    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Where the app holds the location permission: the phone's last known fix (GPS, else network)
     * and its address go to BaseParameter (coordinates, the geocoder's locality as city, the
     * address line as bindLoc).
     */
    public static void readLocation(Context context) {
        // Without the fine location permission, getLastKnownLocation would throw a
        // SecurityException, so nothing is read.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // GPS is tried first; the network provider is tried only when GPS has no cached fix.
        if (location == null) {
            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        // With no cached fix from either provider, the earlier BaseParameter values stay as they
        // were.
        if (location == null) {
            return;
        }
        BaseParameter.Latitude = location.getLatitude();
        BaseParameter.Longitudey = location.getLongitude();
        try {
            // Asks for at most one address. getFromLocation can block on the network, and an
            // IOException leaves city and bindLoc unchanged while the coordinates are already set.
            List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                BaseParameter.city = address.getLocality() == null ? "" : address.getLocality();
                BaseParameter.bindLoc = address.getAddressLine(0) == null ? "" : address.getAddressLine(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
