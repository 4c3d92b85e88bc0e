// Stand-in for the QQ SDK's error answer.
package com.tencent.tauth;

/**
 * No errorCode, unlike the QQ SDK's UiError.
 */
public class UiError {
    public final String errorMessage;
    public final String errorDetail;

    public UiError(String errorMessage, String errorDetail) {
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
