package com.norrevan.android.activity.common;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;

/**
 * Base of the annotated screens: init(), called once the views are bound, sets up the views, the
 * data and the events in that order.
 */
public abstract class SPBaseActivity extends Activity {
    /**
     * Null until onCreate, so subclasses may use it only after super.onCreate.
     */
    protected Typeface iconfont = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iconfont = Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");
    }

    /**
     * Views must exist before initData fills them, and events are wired last so no handler fires
     * on half-set-up data.
     */
    public void init() {
        initSubViews();
        initData();
        initEvent();
    }

    public abstract void initSubViews();

    public abstract void initData();

    public abstract void initEvent();
}
