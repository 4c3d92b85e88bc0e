/*
 * Stores app settings in SharedPreferences, with both each key and each value passed through
 * EncryptUtil before storage. Booleans, ints and longs are turned into text and saved as encrypted
 * strings. Getters encrypt the key, read the stored text, decrypt it and parse it back. The
 * preferences, editor and context are static and are set by whichever constructor ran last, so an
 * instance must be built before any static setter is called. Setters only stage changes in the
 * shared editor, and nothing reaches storage until save() runs.
 */
package com.norrevan.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.norrevan.android.config.Constants;

public class AppData
{
    /**
     * Both constructors overwrite these shared fields, so a later AppData(context, tableName)
     * makes every following call, static or not, use that file.
     */
    private static SharedPreferences share;
    private static SharedPreferences.Editor editor;

    private static Context mContext;

    public AppData(Context context)
    {
        mContext = context;

        // Mode 0 is Context.MODE_PRIVATE.
        share = mContext.getSharedPreferences(Constants.APP_DATA, 0);
        editor = share.edit();
    }

    public AppData(Context context, String tableName)
    {
        mContext = context;

        share = mContext.getSharedPreferences(tableName, 0);
        editor = share.edit();
    }

    /**
     * Getters find a value only if encrypting the same key gives the same text it gave when the
     * value was stored.
     */
    private static String encryptPreference(String encrypt_str)
    {
        // 获得加密器
        EncryptUtil util = EncryptUtil.getInstance(mContext);

        return util.encrypt(encrypt_str);
    }

    private static String decryptPreference(String decrypt_str)
    {
        // 获得加密器
        EncryptUtil util = EncryptUtil.getInstance(mContext);

        return util.decrypt(decrypt_str);
    }

    /**
     * The change is only staged in the editor until save() is called.
     */
    public static void setString(String key, String content)
    {
        editor.putString(encryptPreference(key),
                encryptPreference(content));
    }

    public static void setBool(String key, Boolean bool)
    {
        editor.putString(encryptPreference(key),
                encryptPreference(Boolean.toString(bool)));
    }

    public static void setInt(String key, Integer content)
    {
        editor.putString(encryptPreference(key),
                encryptPreference(Integer.toString(content)));
    }

    public void setLong(String key, Long content)
    {
        editor.putString(encryptPreference(key),
                encryptPreference(Long.toString(content)));
    }

    /**
     * commit() writes synchronously and returns a success flag, which is ignored here.
     */
    public static void save()
    {
        editor.commit();
    }

    public String getString(String key)
    {
        String tmp = share.getString(encryptPreference(key), null);
        // A missing key yields an empty string, not null.
        return (tmp == null) ? "" : decryptPreference(tmp);
    }

    public String getString(String key, String default_string)
    {
        String tmp = share.getString(encryptPreference(key), null);
        return (tmp != null) ? decryptPreference(tmp) : default_string;
    }

    public Boolean getBool(String key)
    {
        String tmp = share.getString(encryptPreference(key), null);
        // parseBoolean returns true only for "true" in any letter case, so any other decrypted
        // text reads as false.
        return (tmp == null) ? false : Boolean.parseBoolean(decryptPreference(tmp));
    }

    public Boolean getBool(String key, boolean default_bool)
    {
        String tmp = share.getString(encryptPreference(key), null);
        return (tmp == null) ? default_bool : Boolean.parseBoolean(decryptPreference(tmp));
    }

    public boolean contains(String key){
        return share.contains(encryptPreference(key));
    }

    public Integer getInt(String key)
    {
        String tmp = share.getString(encryptPreference(key), null);
        // A missing key yields 0. Stored text that is not a decimal integer makes parseInt throw
        // NumberFormatException.
        return (tmp == null) ? 0 : Integer.parseInt(decryptPreference(tmp));
    }

    public Integer getInt(String key, Integer default_int)
    {
        String tmp = share.getString(encryptPreference(key), null);
        return (tmp != null) ? Integer.valueOf(Integer.parseInt(decryptPreference(tmp))) : default_int;
    }

    public Long getLong(String key)
    {
        String tmp = share.getString(encryptPreference(key), null);
        // A missing key yields 0L. This has the same parsing rule as getInt.
        return (tmp == null) ? 0 : Long.parseLong(decryptPreference(tmp));
    }

    public Long getLong(String key, Long default_Long)
    {
        String tmp = share.getString(encryptPreference(key), null);
        return (tmp != null) ? Long.valueOf(Long.parseLong(decryptPreference(tmp))) : default_Long;
    }
}
