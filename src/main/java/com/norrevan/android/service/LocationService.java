/*
 * Turns platform location fixes into BDLocation objects for the registered listeners. start
 * requests updates from each enabled provider among GPS and network, then at once delivers the
 * newest last-known fix. deliver fills a BDLocation and looks up the address on a new thread, and
 * post hands the result to the listeners on the main looper. When there is no permission or no
 * enabled provider, listeners instead get one BDLocation of type TypeServerError.
 */
package com.norrevan.android.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Location fixes from the platform's LocationManager (GPS and network, every intervalMs), with
 * the address the Geocoder finds, handed to the registered listeners as BDLocations on the main
 * thread. Without permission or an enabled provider the listeners get one fix of type
 * TypeServerError.
 */
public class LocationService {
    private final Context context;
    private final int intervalMs;
    private final LocationManager locationManager;
    /**
     * Bound to the main looper, so listeners always run on the UI thread, whichever thread built
     * the fix.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<BDAbstractLocationListener>();
    /**
     * True once at least one provider accepted a request; stop clears it so that start can run
     * again.
     */
    private boolean started = false;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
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

    public LocationService(Context context, int intervalMs) {
        this.context = context.getApplicationContext();
        this.intervalMs = intervalMs;
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        // A second start while running does nothing, so providers are not requested twice.
        if (started) {
            return;
        }
        Location last = null;
        // Either permission is enough; with neither, no provider is tried and the failed fix is
        // sent below.
        if (allowed(Manifest.permission.ACCESS_FINE_LOCATION) || allowed(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    // Minimum time intervalMs and minimum distance 0, so updates are paced by time
                    // only, and their callbacks run on the main looper.
                    locationManager.requestLocationUpdates(provider, intervalMs, 0, locationListener, Looper.getMainLooper());
                    started = true;
                    Location known = locationManager.getLastKnownLocation(provider);
                    // Keeps the newest last-known fix by time across both providers; for example,
                    // a GPS fix at t=100 and a network fix at t=200 leave the network fix.
                    if (known != null && (last == null || known.getTime() > last.getTime())) {
                        last = known;
                    }
                }
            }
        }
        if (!started) {
            BDLocation failed = new BDLocation();
            failed.setLocType(BDLocation.TypeServerError);
            // Posted directly rather than through deliver, so it carries only the loc type and no
            // coordinates.
            post(failed);
        } else if (last != null) {
            // If providers started but none has a last-known fix, nothing is sent until the first
            // update arrives.
            deliver(last);
        }
    }

    private boolean allowed(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    public void stop() {
        locationManager.removeUpdates(locationListener);
        started = false;
    }

    /** Looks the address up off the main thread, then hands the fix on. */
    private void deliver(final Location location) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BDLocation bd = new BDLocation();
                // Any provider other than GPS, network included, is reported as a network fix.
                bd.setLocType(LocationManager.GPS_PROVIDER.equals(location.getProvider())
                        ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
                // Uses the fix's own timestamp, not the delivery time, formatted in the device's
                // default time zone.
                bd.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(location.getTime())));
                bd.setLatitude(location.getLatitude());
                bd.setLongitude(location.getLongitude());
                bd.setRadius(location.getAccuracy());
                try {
                    // Geocoder may block on network or disk work, which is why this runs on a
                    // separate thread; only the best match is used.
                    List<Address> found = new Geocoder(context, Locale.CHINA)
                            .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (found != null && !found.isEmpty()) {
                        Address a = found.get(0);
                        bd.setCountry(a.getCountryName());
                        bd.setCountryCode(a.getCountryCode());
                        bd.setProvince(a.getAdminArea());
                        bd.setCity(a.getLocality());
                        bd.setCityCode(a.getPostalCode());
                        bd.setDistrict(a.getSubLocality());
                        bd.setStreet(a.getThoroughfare());
                        bd.setAddrStr(a.getAddressLine(0));
                        bd.setLocationDescribe(a.getFeatureName());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                post(bd);
            }
        }).start();
    }

    private void post(final BDLocation location) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Iterating over a copy lets a listener register another during its callback
                // without a ConcurrentModificationException.
                for (BDAbstractLocationListener listener : new ArrayList<BDAbstractLocationListener>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }
}
