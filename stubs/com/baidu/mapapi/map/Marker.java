// Stand-in for the Baidu map SDK's marker: an image on the map with an id and a position, its bottom centre
// on the point.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
    private final BitmapDescriptor icon;
    private final float scaleX;
    private final float scaleY;
    private Bitmap bitmap;

    Marker(String id, LatLng position, BitmapDescriptor icon, float scaleX, float scaleY) {
        super(id, position);
        this.icon = icon;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    RectF bounds(MapView view) {
        if (bitmap == null && icon != null) {
            bitmap = BitmapFactory.decodeResource(view.getResources(), icon.resourceId);
        }
        // A marker without an image, or whose resource does not decode, is drawn here as a
        // 24-pixel oval; the Baidu SDK refuses a marker without an icon.
        float w = (bitmap == null ? 24 : bitmap.getWidth()) * scaleX;
        float h = (bitmap == null ? 24 : bitmap.getHeight()) * scaleY;
        PointF p = view.toScreen(position);
        return new RectF(p.x - w / 2, p.y - h, p.x + w / 2, p.y);
    }

    @Override
    void draw(Canvas canvas, MapView view, Paint paint) {
        RectF r = bounds(view);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, r, paint);
        } else {
            canvas.drawOval(r, paint);
        }
    }
}
