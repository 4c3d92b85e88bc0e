/*
 * Paints a red circular rim behind a rotating disc and spins that disc to a chosen prize.
 * onFinishInflate finds or adds the disc, the setters pass the prize count, names and images
 * through to it, and rotate animates the disc's rotation and reports the landing sector once the
 * animation ends. The rotating flag, set on start and cleared on end, keeps a second spin from
 * starting over a running one.
 */
package com.norrevan.android.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import java.util.List;
import java.util.Random;

/**
 * The prize wheel: a rim around a {@link RotatePan} (taken from the layout's children, else added
 * under them). rotate() spins the pan so that a prize stops under the pointer at the top, then
 * tells the AnimationEndListener which one.
 */
public class LuckPanLayout extends RelativeLayout {

    public interface AnimationEndListener {
        void endAnimation(int position);
    }

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RotatePan rotatePan;
    private AnimationEndListener animationEndListener;
    private boolean rotating = false;

    public LuckPanLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layouts skip onDraw by default; this turns drawing back on so the rim is painted.
        setWillNotDraw(false);
        rimPaint.setColor(0xFFE53935);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof RotatePan) {
                rotatePan = (RotatePan) getChildAt(i);
            }
        }
        if (rotatePan == null) {
            rotatePan = new RotatePan(getContext());
            // Inserted at index 0 so it is drawn first, beneath any other children such as a
            // pointer.
            addView(rotatePan, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The largest circle that fits the shorter side, drawn before the children so the smaller
        // disc covers its middle and leaves a rim.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, rimPaint);
    }

    public void setPanNum(int panNum) {
        rotatePan.setPanNum(panNum);
    }

    public void setNames(String[] names) {
        rotatePan.setNames(names);
    }

    public void setImgs(List<Bitmap> imgs) {
        rotatePan.setImgs(imgs);
    }

    public void setAnimationEndListener(AnimationEndListener listener) {
        this.animationEndListener = listener;
    }

    /**
     * Spins for duration ms and stops on prize pos (-1: a random one). Ignored while spinning.
     */
    public void rotate(int pos, int duration) {
        int num = rotatePan.getPanNum();
        if (rotating || num <= 0) {
            return;
        }
        final int target = pos < 0 ? new Random().nextInt(num) : pos;
        float start = rotatePan.getRotation() % 360;
        // Sector i sits i·360/num degrees clockwise from the top, so turning the disc by 360 minus
        // that brings it under the pointer, with three full turns added. E.g. num 6, target 2:
        // (360 − 120) % 360 = 240, end = 1080 + 240 = 1320; target 0 gives 1080.
        float end = 3 * 360 + (360 - target * 360f / num) % 360;
        ObjectAnimator animator = ObjectAnimator.ofFloat(rotatePan, View.ROTATION, start, end);
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                rotating = false;
                if (animationEndListener != null) {
                    animationEndListener.endAnimation(target);
                }
            }
        });
        rotating = true;
        animator.start();
    }
}
