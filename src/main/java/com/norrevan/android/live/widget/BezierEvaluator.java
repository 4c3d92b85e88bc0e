/*
 * Interpolates a point along a cubic Bézier curve from the animation's start value to its end
 * value, using the two control points given at construction.
 */
package com.norrevan.android.live.widget;

import android.animation.TypeEvaluator;
import android.graphics.PointF;

public class BezierEvaluator  implements TypeEvaluator<PointF> {

    private PointF pointF1;
    private PointF pointF2;

    public BezierEvaluator(PointF p1, PointF p2) {
        this.pointF1 = p1;
        this.pointF2 = p2;
    }

    @Override
    public PointF evaluate(float time, PointF startValue, PointF ednValue) {
        float timeLeft = 1.0f - time;

        PointF pointF = new PointF();
        // Bernstein weights (1-t)^3, 3(1-t)^2t, 3(1-t)t^2 and t^3 always sum to 1; at t=0.5 they
        // are 0.125, 0.375, 0.375 and 0.125.
        pointF.x = timeLeft * timeLeft * timeLeft * startValue.x
                + 3 * timeLeft * timeLeft * time * pointF1.x
                + 3 * timeLeft * time * time * pointF2.x
                + time * time * time * ednValue.x;

        pointF.y = timeLeft * timeLeft * timeLeft * startValue.y
                + 3 * timeLeft * timeLeft * time * pointF1.y
                + 3 * timeLeft * time * time * pointF2.y
                + time * time * time * ednValue.y;
        return pointF;
    }
}
