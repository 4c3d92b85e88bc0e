/*
 * Wraps the location service so that each start delivers one fix: a one-shot listener forwards the
 * first fix it receives and stops the service before doing so.
 */
package com.norrevan.android.utils;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.norrevan.android.service.LocationService;

/**
 * One location fix: start(listener) hands the first fix to the listener and stops locating.
 */
public class LocationInterface {
    private final LocationService locationService;

    public LocationInterface(Context context) {
        locationService = new LocationService(context, 1000);
    }

    public void start(final BDAbstractLocationListener listener) {
        locationService.registerListener(new BDAbstractLocationListener() {
            // Each start call gets its own flag, so fixes that arrive after the first one, before
            // stopping takes effect, are dropped.
            private boolean done = false;

            @Override
            public void onReceiveLocation(BDLocation location) {
                if (done) {
                    return;
                }
                done = true;
                // The service is stopped before the caller's listener runs, so a start made from
                // inside that listener is not undone by this stop.
                stop();
                listener.onReceiveLocation(location);
            }
        });
        locationService.start();
    }

    public void stop() {
        locationService.stop();
    }
}
