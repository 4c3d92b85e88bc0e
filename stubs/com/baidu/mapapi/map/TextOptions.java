// Stand-in for the Baidu map SDK's description of a text label on the map, centred on its position.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;

public class TextOptions extends OverlayOptions {
    private LatLng position;
    private String text;
    private int bgColor;
    private int fontColor = 0xFF000000;
    private int fontSize = 12;

    public TextOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public TextOptions text(String text) {
        this.text = text;
        return this;
    }

    public TextOptions bgColor(int color) {
        bgColor = color;
        return this;
    }

    public TextOptions fontColor(int color) {
        fontColor = color;
        return this;
    }

    public TextOptions fontSize(int size) {
        fontSize = size;
        return this;
    }

    @Override
    Overlay newOverlay(String id) {
        final String label = text == null ? "" : text;
        final int bg = bgColor, color = fontColor, size = fontSize;
        return new Overlay(id, position) {
            @Override
            void draw(Canvas canvas, MapView view, Paint paint) {
                PointF p = view.toScreen(position);
                paint.setTextSize(size);
                float half = paint.measureText(label) / 2;
                paint.setColor(bg);
                canvas.drawRect(p.x - half - 4, p.y - size, p.x + half + 4, p.y + 4, paint);
                paint.setColor(color);
                canvas.drawText(label, p.x - half, p.y, paint);
            }
        };
    }
}
