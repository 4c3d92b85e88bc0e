package com.norrevan.android.config;

import android.os.Environment;

/**
 * The shop's host, the page and API addresses built on it, and the app's storage names.
 * The Java system property "norrevan.domain" replaces the host (runs here point it at 127.0.0.1).
 */
public class Constants {
    public static final String DOMAIN = System.getProperty("norrevan.domain", "https://www.shop.example/");

    public static final String BASE_URL = DOMAIN + "mobile/index.html";
    public static final String MSG_URL = DOMAIN + "api/message/unread";
    public static final String CHECK_UPDATE_URL = DOMAIN + "api/app/version";
    public static final String AREA_URL = DOMAIN + "mobile/area.html";
    /**
     * SCAN_PAGE and SEARCH_PAGE end in "=", so callers append the value, encoding it themselves.
     */
    public static final String SCAN_PAGE = DOMAIN + "mobile/scan.html?code=";
    public static final String SEARCH_PAGE = DOMAIN + "mobile/search.html?key=";
    public static final String LOGIN_URL = DOMAIN + "api/user/login";
    public static final String REGISTER_URL = DOMAIN + "mobile/register.html";
    public static final String FORGET_PASSWORD_URL = DOMAIN + "mobile/forget.html";
    public static final String CIRCLE_URL = DOMAIN + "mobile/circle.html";
    public static final String MCENTER_URL = DOMAIN + "mobile/mcenter.html";
    public static final String WEIPAY_URL = DOMAIN + "api/pay/weixin";

    /**
     * Read once, when the class loads.
     */
    public static final String BASE_PATH = Environment.getExternalStorageDirectory().getPath() + "/norrevan/";
    public static final String APP_DATA = "app_data";
    public static final String APP_NAME = "Norrevan";
}
