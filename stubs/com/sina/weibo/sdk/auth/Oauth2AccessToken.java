// Stand-in for the Weibo SDK's sign-in token.
package com.sina.weibo.sdk.auth;

public interface Oauth2AccessToken {
    boolean isSessionValid();

    String getUid();
}
