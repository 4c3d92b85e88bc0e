// Stand-in for the Baidu map SDK's overlay: something drawn on the map at a position.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.baidu.mapapi.model.LatLng;

public abstract class Overlay {
    final String id;
    final LatLng position;
    BaiduMap map;

    Overlay(String id, LatLng position) {
        this.id = id;
        this.position = position;
    }

    /** Takes the overlay off its map. */
    public void remove() {
        map.remove(this);
    }

    abstract void draw(Canvas canvas, MapView view, Paint paint);
}
