/*
 * Process-wide singleton holding a stack of activities; addActivity pushes a screen, and no method
 * here removes one.
 */
package com.norrevan.android;

import android.app.Activity;

import java.util.Stack;

/**
 * The stack of the app's started screens.
 */
public class AppManager {
    private static final AppManager instance = new AppManager();
    private final Stack<Activity> activityStack = new Stack<>();

    public static AppManager getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }
}
