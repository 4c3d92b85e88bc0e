// Stand-in for the Alipay SDK's payment task: there is no payment service here, so no payment is made and
// no page is intercepted; only a test's own setNextResult gives the next call a result to report.
package com.alipay.sdk.app;

import android.app.Activity;

import com.alipay.sdk.util.H5PayResultModel;

public class PayTask {
    private static H5PayResultModel nextResult;

    public PayTask(Activity activity) {
    }

    /** For tests only: the result the next payInterceptorWithUrl reports. */
    public static void setNextResult(H5PayResultModel result) {
        nextResult = result;
    }

    /** Returns whether the page was taken over as a payment; unpaid, it is left to the web view. */
    public boolean payInterceptorWithUrl(String url, boolean isShowPayLoading, H5PayCallback callback) {
        H5PayResultModel result = nextResult;
        if (result == null) {
            return false;
        }
        nextResult = null;
        callback.onPayResult(result);
        return true;
    }
}
