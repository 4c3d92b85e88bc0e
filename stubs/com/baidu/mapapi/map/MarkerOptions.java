// Stand-in for the Baidu map SDK's description of a marker.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {
    private LatLng position;
    private BitmapDescriptor icon;
    private float scaleX = 1;
    private float scaleY = 1;

    /** The stand-in map places markers without animation. */
    public enum MarkerAnimateType {
        none, grow
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions scaleX(float scaleX) {
        this.scaleX = scaleX;
        return this;
    }

    public MarkerOptions scaleY(float scaleY) {
        this.scaleY = scaleY;
        return this;
    }

    /** Data for the app; nothing in the app reads it back. */
    public MarkerOptions extraInfo(Bundle extraInfo) {
        // The bundle is dropped here; the Baidu SDK keeps it with the marker.
        return this;
    }

    public MarkerOptions animateType(MarkerAnimateType type) {
        return this;
    }

    @Override
    Overlay newOverlay(String id) {
        return new Marker(id, position, icon, scaleX, scaleY);
    }
}
