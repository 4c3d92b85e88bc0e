// Stand-in for the Tencent X5 web view's resource request: the platform request's URL.
package com.tencent.smtt.export.external.interfaces;

import android.net.Uri;

public interface WebResourceRequest {
    Uri getUrl();
}
