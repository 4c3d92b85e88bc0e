/*
 * Parses a URL into base, ordered query parameters and fragment, lets callers set parameters, and
 * reassembles them; existing values are kept as written, and only values passed to set are
 * encoded.
 */
package com.norrevan.android.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A URL whose query parameters can be set or replaced; the fragment stays at the end.
 */
public class UrlPara {
    private String base;
    private String fragment = "";
    private Map<String, String> params = new LinkedHashMap<String, String>();

    public UrlPara(String url) {
        int hash = url.indexOf('#');
        if (hash >= 0) {
            fragment = url.substring(hash);
            url = url.substring(0, hash);
        }
        int q = url.indexOf('?');
        base = q < 0 ? url : url.substring(0, q);
        if (q >= 0) {
            for (String pair : url.substring(q + 1).split("&")) {
                if (pair.length() == 0) {
                    continue;
                }
                int i = pair.indexOf('=');
                // A pair without '=' is kept with an empty value, so "?a&b=2" yields a="" and
                // b="2"; a repeated key keeps its first position but takes the last value.
                params.put(i < 0 ? pair : pair.substring(0, i), i < 0 ? "" : pair.substring(i + 1));
            }
        }
    }

    /** Sets the parameter (URL-encoded), replacing a value the URL had. */
    public void set(String key, String value) {
        try {
            params.put(key, URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String tostring() {
        StringBuilder sb = new StringBuilder(base);
        String sep = "?";
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append(sep).append(e.getKey()).append('=').append(e.getValue());
            sep = "&";
        }
        // E.g. "p?a&b=2#top" after set("b", "x y") rebuilds as "p?a=&b=x+y#top"; with no
        // parameters no '?' is written.
        return sb.append(fragment).toString();
    }
}
