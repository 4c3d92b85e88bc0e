// Stand-in for the Umeng push message: title, text, ticker and the extra map of the message JSON.
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UMessage {
    public String title;
    public String text;
    public String ticker;
    public Map<String, String> extra;

    public UMessage(JSONObject json) throws JSONException {
        title = json.optString("title");
        text = json.optString("text");
        ticker = json.optString("ticker");
        JSONObject extras = json.optJSONObject("extra");
        if (extras != null) {
            extra = new HashMap<>();
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extra.put(key, extras.getString(key));
            }
        }
    }
}
