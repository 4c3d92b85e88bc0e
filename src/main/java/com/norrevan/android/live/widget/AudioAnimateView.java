package com.norrevan.android.live.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class AudioAnimateView extends ImageView {

    /**
     * Read once when the view is created; assumes the background is an AnimationDrawable, and is
     * null when the view has none (the context-only constructor), which leaves no animation to run.
     */
    AnimationDrawable animationDrawable = (AnimationDrawable) getBackground();

    public AudioAnimateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioAnimateView(Context context) {
        super(context);
    }


    @Override
    public void setVisibility(int visibility) {
        if (visibility==View.GONE||visibility==View.INVISIBLE){
            if (animationDrawable != null && animationDrawable.isRunning()){
                animationDrawable.stop();
            }
        }else if (visibility==View.VISIBLE && animationDrawable != null){
            // Started on a later message-queue pass rather than straight away, and only if not
            // already running.
            post(new Runnable() {
                @Override
                public void run() {

                    if (!animationDrawable.isRunning())
                        animationDrawable.start();
                }
            });
        }

        // Skips the framework call when the visibility is unchanged, but the animation start or
        // stop above still runs.
        if (getVisibility()!=visibility)
            super.setVisibility(visibility);

    }


}
