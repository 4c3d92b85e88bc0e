/*
 * Receives broadcasts but does nothing with them, since onReceive is empty and each delivery is a
 * no-op.
 */
package com.norrevan.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ClockReceiver extends BroadcastReceiver {
    public ClockReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
