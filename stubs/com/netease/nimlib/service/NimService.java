// Stand-in for the Netease IM SDK's background service: there is no IM server here, so it keeps no
// connection; it only runs as the service the app starts.
package com.netease.nimlib.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NimService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
