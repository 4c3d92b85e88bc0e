/*
 * The same web tab as the home page, with the same cookies, loading the user center page through
 * pageUrl.
 */
package com.norrevan.android.ui;

import com.norrevan.android.config.Constants;

/**
 * 用户中心（HomeActivity的我的标签）：与首页同样的网页标签，加载用户中心页面
 */
public class UserActivity extends IndexActivity {
    public static final String USER_URL = Constants.DOMAIN + "mobile/user.html";

    @Override
    protected String pageUrl() {
        return USER_URL;
    }
}
