/*
 * Takes every touch inside it and turns a click into an expanding translucent circle drawn over
 * its children. onTouchEvent records where the press went down, performClick runs the normal click
 * handling and then starts a 300 ms animation of the radius, and dispatchDraw paints the circle
 * from the stored point and radius. When the animation ends the state is reset and the listener
 * gets this layout's id.
 */
package com.norrevan.android.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A layout that spreads a ripple from the touched point when tapped and, once the ripple has
 * spread, tells the listener with its own id.
 */
public class RippleLayout extends RelativeLayout {

    public interface RippleFinishListener {
        void rippleFinish(int id);
    }

    private RippleFinishListener rippleFinishListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float touchX = -1, touchY = -1;
    private float radius = 0;
    private ValueAnimator animator;

    public RippleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setClickable(true);
        paint.setColor(0x33000000);
    }

    public void setRippleFinishListener(RippleFinishListener listener) {
        this.rippleFinishListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting every event keeps touches from reaching the children, so the whole area
        // acts as one clickable surface.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
            touchY = event.getY();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        // A click during a running ripple still reaches the click listener above but starts no new
        // ripple.
        if (animator != null && animator.isRunning()) {
            return handled;
        }
        // A click without a recorded press, such as one made from code, ripples from the centre.
        if (touchX < 0) {
            touchX = getWidth() / 2f;
            touchY = getHeight() / 2f;
        }
        // The radius that reaches the farthest corner, e.g. in a 200×100 layout touched at (50,
        // 20): hypot(150, 80) = 170.
        float max = (float) Math.hypot(Math.max(touchX, getWidth() - touchX), Math.max(touchY, getHeight() - touchY));
        animator = ValueAnimator.ofFloat(0, max);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                radius = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                radius = 0;
                touchX = touchY = -1;
                invalidate();
                if (rippleFinishListener != null) {
                    rippleFinishListener.rippleFinish(getId());
                }
            }
        });
        animator.start();
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (radius > 0) {
            // Drawn after the children so the ripple lies on top of them.
            canvas.drawCircle(touchX, touchY, radius, paint);
        }
    }
}
