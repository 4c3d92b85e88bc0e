/*
 * Values read through the appData instance are created in onCreate, which Android runs before any
 * activity, so the getters rely on that order. Login setters stage values through AppData's static
 * setters and are written by __save_login_info, while __set_has_login saves at once. The WeChat
 * code, the setData pair and the activity list are plain fields, kept only in memory for the life
 * of the process.
 */
package com.norrevan.android;

import android.app.Activity;
import android.app.Application;

import com.norrevan.android.utils.AppData;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's state: login, area and location are kept in AppData under the keys the pages and screens
 * read; the WeChat code, the page's setData callback and the open web screens live while the app runs.
 */
public class BaseApplication extends Application {
    private AppData appData;
    /**
     * Starts as an empty string rather than null, so callers can compare it without a null check.
     */
    private String weixincode = "";
    private boolean weixinlogin = false;
    /**
     * Together with setDataData this forms a pair that setSetData always replaces as a unit.
     */
    private String setDataCallback = "";
    private String setDataData = "";
    private final List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Every appData-based getter below fails with a NullPointerException if called before this
        // line runs.
        appData = new AppData(this);
    }

    public AppData get_appdata() {
        return appData;
    }

    public String __get_token() {
        return appData.getString("token");
    }

    public String getAuth() {
        return appData.getString("auth");
    }

    public String __get_areaid() {
        return appData.getString("area_id");
    }

    public String __get_areaname() {
        return appData.getString("area_name");
    }

    public String __get_locareaid() {
        return appData.getString("loc_area_id");
    }

    public String __get_locpos() {
        return appData.getString("loc_pos");
    }

    public void __set_token(String token) {
        AppData.setString("token", token);
    }

    public void setAuth(String auth) {
        AppData.setString("auth", auth);
    }

    public void __set_userid(String userid) {
        AppData.setString("userid", userid);
    }

    public void __set_username(String username) {
        AppData.setString("username", username);
    }

    public void __set_lasstime(Long lasttime) {
        // Unlike the other setters, this one goes through the appData instance, so it needs
        // onCreate to have run.
        appData.setLong("lasttime", lasttime);
    }

    public void setMerchant(String merchant) {
        AppData.setString("merchant", merchant);
    }

    /** Writes the login fields set since the last save. */
    public void __save_login_info() {
        AppData.save();
    }

    public void __set_has_login(boolean hasLogin) {
        AppData.setBool("has_login", hasLogin);
        // Saves right away, so this flag, along with anything staged by the setters above, is
        // written without a separate __save_login_info call.
        AppData.save();
    }

    public String getPush_appid() {
        return appData.getString("push_appid");
    }

    public String getPush_userid() {
        return appData.getString("push_userid");
    }

    public String getPush_channelid() {
        return appData.getString("push_channelid");
    }

    public String getPush_code() {
        return appData.getString("push_code");
    }

    public String getWeixincode() {
        return weixincode;
    }

    public void setWeixincode(String weixincode) {
        this.weixincode = weixincode;
    }

    public boolean getWexinlogin() {
        return weixinlogin;
    }

    public void setWeixinlogin(boolean weixinlogin) {
        this.weixinlogin = weixinlogin;
    }

    public void setSetData(String callback, String data) {
        setDataCallback = callback;
        setDataData = data;
    }

    public String getSetDataCallback() {
        return setDataCallback;
    }

    public String getSetDataData() {
        return setDataData;
    }

    public List<Activity> getActivities() {
        // Returns the list itself, not a copy, so a caller's changes show up here and in later
        // calls.
        return activities;
    }

    public void setActivities(Activity activity) {
        // Adds one activity per call and does not skip duplicates; clearActivities is the only way
        // to empty the list.
        activities.add(activity);
    }

    public void clearActivities() {
        activities.clear();
    }
}
