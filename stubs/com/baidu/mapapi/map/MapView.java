// Stand-in for the Baidu map SDK's map view: no tiles; it draws the map's overlays and "my location" on a
// plain background, fitting the map status's area (else all overlays) into the view.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapView extends View {
    /** The smallest span shown, in degrees (about a kilometre). */
    private static final double MIN_SPAN = 0.01;
    private static final double METRES_PER_DEGREE = 111320;

    private final BaiduMap map = new BaiduMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() {
        return map;
    }

    /** The stand-in map loads nothing, so there is nothing to resume, pause or free. */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    private LatLngBounds area() {
        if (map.shownArea != null) {
            return map.shownArea;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder().include(
                map.myLocation != null ? new LatLng(map.myLocation.latitude, map.myLocation.longitude) :
                        map.overlays.isEmpty() ? new LatLng(0, 0) : map.overlays.get(0).position);
        for (Overlay overlay : map.overlays) {
            builder.include(overlay.position);
        }
        return builder.build();
    }

    /** Pixels per degree that fit the area into 80% of the view. */
    private double scale(LatLngBounds area) {
        double lat = Math.max(area.northeast.latitude - area.southwest.latitude, MIN_SPAN);
        double lon = Math.max(area.northeast.longitude - area.southwest.longitude, MIN_SPAN);
        return 0.8 * Math.min(getWidth() / lon, getHeight() / lat);
    }

    /**
     * Places points on a flat grid with equal pixels per degree of latitude and longitude; the
     * Baidu map uses a Mercator projection, so points away from the equator land elsewhere there.
     */
    PointF toScreen(LatLng point) {
        LatLngBounds area = area();
        double s = scale(area);
        double lat = (area.northeast.latitude + area.southwest.latitude) / 2;
        double lon = (area.northeast.longitude + area.southwest.longitude) / 2;
        return new PointF((float) (getWidth() / 2.0 + (point.longitude - lon) * s),
                (float) (getHeight() / 2.0 - (point.latitude - lat) * s));
    }

    LatLng fromScreen(float x, float y) {
        LatLngBounds area = area();
        double s = scale(area);
        double lat = (area.northeast.latitude + area.southwest.latitude) / 2;
        double lon = (area.northeast.longitude + area.southwest.longitude) / 2;
        return new LatLng(lat - (y - getHeight() / 2.0) / s, lon + (x - getWidth() / 2.0) / s);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay overlay : map.overlays) {
            paint.setColor(0xFFE53935);
            overlay.draw(canvas, this, paint);
        }
        if (map.myLocationEnabled && map.myLocation != null) {
            PointF p = toScreen(new LatLng(map.myLocation.latitude, map.myLocation.longitude));
            paint.setColor(0x401E88E5);
            canvas.drawCircle(p.x, p.y, (float) (map.myLocation.accuracy / METRES_PER_DEGREE * scale(area())), paint);
            paint.setColor(0xFF1E88E5);
            canvas.drawCircle(p.x, p.y, 12, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every lift of the finger counts as a tap, even after a drag, and the view neither pans
        // nor zooms; the Baidu map view moves with drags and pinches.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            map.tap(event.getX(), event.getY());
            performClick();
        }
        return true;
    }
}
