// Stand-in for the Baidu map SDK's overlay: something drawn on the map at a position.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.baidu.mapapi.model.LatLng;

public abstract class Overlay {
    final String id;
    final LatLng position;

    Overlay(String id, LatLng position) {
        this.id = id;
        this.position = position;
    }

    abstract void draw(Canvas canvas, MapView view, Paint paint);
}
