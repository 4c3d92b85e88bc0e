/*
 * Draws the prize disc from its count, names and images. Each redraw walks the sectors, filling an
 * alternating-colour wedge and then, with the canvas turned to that sector, stacking its name
 * lines and image from near the rim inwards. Each setter invalidates so changes show on the next
 * frame.
 */
package com.norrevan.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * The prize wheel's disc (inside the wheel's rim): one sector per prize, sector 0 centred at the top, each with its name
 * ("|" starts a new line) and image.
 */
public class RotatePan extends View {
    private static final int[] COLORS = {0xFFFFD54F, 0xFFFF8A65};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int panNum = 0;
    private String[] names = new String[0];
    private List<Bitmap> imgs;

    public RotatePan(Context context) {
        this(context, null);
    }

    public RotatePan(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(0xFFB71C1C);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setPanNum(int panNum) {
        this.panNum = panNum;
        invalidate();
    }

    public void setNames(String[] names) {
        this.names = names;
        invalidate();
    }

    public void setImgs(List<Bitmap> imgs) {
        this.imgs = imgs;
        invalidate();
    }

    public int getPanNum() {
        return panNum;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setPanNum gives a positive count.
        if (panNum <= 0) {
            return;
        }
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // 92% of the half-size, leaving a margin for the surrounding rim.
        float r = Math.min(cx, cy) * 0.92f;
        float angle = 360f / panNum;
        RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
        textPaint.setTextSize(r / 9);
        for (int i = 0; i < panNum; i++) {
            paint.setColor(COLORS[i % 2]);
            // Canvas angle -90 is the top; shifting by half a sector centres sector i at i·angle
            // clockwise from the top, e.g. with 4 sectors sector 1 spans -45 to 45, centred on the
            // right.
            canvas.drawArc(oval, -90 + i * angle - angle / 2, angle, true, paint);
            canvas.save();
            canvas.rotate(i * angle, cx, cy);
            float y = cy - r * 0.78f;
            if (i < names.length) {
                for (String line : names[i].split("\\|")) {
                    canvas.drawText(line, cx, y, textPaint);
                    // Lines step down by 1.2 times the text size, and the image starts where the
                    // last line leaves off; sectors beyond the names array or with no image get
                    // none.
                    y += textPaint.getTextSize() * 1.2f;
                }
            }
            if (imgs != null && i < imgs.size() && imgs.get(i) != null) {
                float s = r / 4;
                canvas.drawBitmap(imgs.get(i), null, new Rect((int) (cx - s / 2), (int) y, (int) (cx + s / 2), (int) (y + s)), null);
            }
            canvas.restore();
        }
    }
}
