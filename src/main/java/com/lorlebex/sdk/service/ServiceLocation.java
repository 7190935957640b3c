/*
 * Keeps the device's latest position in Prefs while the service runs. When the coarse location
 * permission is held, onCreate registers one listener with each enabled provider, network and GPS,
 * at a five-minute minimum interval and no minimum distance. Each callback stores a last-known fix
 * as float gps_longitude and gps_latitude, preferring GPS over network. onDestroy unregisters the
 * listener.
 */
package com.lorlebex.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.lorlebex.sdk.data.Prefs;

public class ServiceLocation extends Service {

    LocationManager locationManager;
    LocationListener locationListener;
    Context context;
    /**
     * Interval time in millisecond
     */
    int intervalMs = 5 * 60 * 1000;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;

        if (!CoarseLocationChecker.hasCoarseLocationPermission(context) ||
                !CoarseLocationChecker.hasCoarseLocationPermission(context)) {
            return;
        }
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {

            @Override
            public final void onLocationChanged(Location location) {

                // The delivered location is not used; the stored fix comes from each provider's
                // last-known location, so a GPS fix is kept even when the network provider raised
                // the callback.
                Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                if (gpsLocation != null) {
                    // Coordinates are narrowed to float, which holds about seven significant
                    // digits.
                    Prefs.putValue(context, "gps_longitude", (float) gpsLocation.getLongitude());
                    Prefs.putValue(context, "gps_latitude", (float) gpsLocation.getLatitude());
                } else if (networkLocation != null) {
                    Prefs.putValue(context, "gps_longitude", (float) networkLocation.getLongitude());
                    Prefs.putValue(context, "gps_latitude", (float) networkLocation.getLatitude());
                }
            }

            @Override
            public final void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public final void onProviderEnabled(String provider) {
            }

            @Override
            public final void onProviderDisabled(String provider) {
            }
        };

        // A provider disabled at this point is never registered, and since the provider callbacks
        // are empty it is not added later if it becomes enabled.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, intervalMs, 0, locationListener);
        }
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMs, 0, locationListener);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // not set up when the location permission was missing
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }
}
