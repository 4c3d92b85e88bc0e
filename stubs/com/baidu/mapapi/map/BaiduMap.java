// Stand-in for the Baidu map SDK's map: keeps the overlays, "my location" and the area to show (its map
// status) for its MapView to draw, and reports taps on markers and on the map to the listeners.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    private static final float MAX_ZOOM_LEVEL = 21;

    private final MapView view;
    final List<Overlay> overlays = new ArrayList<>();
    LatLngBounds shownArea;
    MyLocationData myLocation;
    boolean myLocationEnabled;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private int overlaysAdded;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        boolean onMapPoiClick(MapPoi poi);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    BaiduMap(MapView view) {
        this.view = view;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        view.invalidate();
    }

    public void setMyLocationData(MyLocationData data) {
        myLocation = data;
        view.invalidate();
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM_LEVEL;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.newOverlay("overlay" + overlaysAdded++);
        overlay.map = this;
        overlays.add(overlay);
        view.invalidate();
        return overlay;
    }

    void remove(Overlay overlay) {
        overlays.remove(overlay);
        view.invalidate();
    }

    public void addOverlays(List<OverlayOptions> options) {
        for (OverlayOptions option : options) {
            addOverlay(option);
        }
    }

    public void setMapStatus(MapStatusUpdate update) {
        shownArea = update.bounds;
        view.invalidate();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** A tap at view coordinates: the topmost marker under it, else the map point. */
    void tap(float x, float y) {
        for (int i = overlays.size() - 1; i >= 0; i--) {
            Overlay overlay = overlays.get(i);
            if (overlay instanceof Marker && ((Marker) overlay).bounds(view).contains(x, y)) {
                if (markerClickListener != null) {
                    markerClickListener.onMarkerClick((Marker) overlay);
                }
                return;
            }
        }
        // A tap that hits no marker always goes to onMapClick here, and onMapPoiClick is never
        // called; the Baidu map calls it for taps on its own points of interest.
        if (mapClickListener != null) {
            mapClickListener.onMapClick(view.fromScreen(x, y));
        }
    }
}
