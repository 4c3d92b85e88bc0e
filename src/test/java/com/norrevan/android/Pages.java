package com.norrevan.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norrevan.android.widgets.FwWebView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Test helpers: the platform web view inside a screen's FwWebView, and running the main looper. */
public class Pages {

    /** The platform WebView that the FwWebView with this id (or the first under root) loads into. */
    public static ShadowWebView web(View root) {
        // This uses the first WebView found depth-first under root.
        return shadowOf(find(root, WebView.class));
    }

    public static String lastUrl(View root) {
        return web(root).getLastLoadedUrl();
    }

    public static FwWebView page(View root) {
        return find(root, FwWebView.class);
    }

    /** The page's JavaScript bridge, as the page sees it ("jshook"). */
    public static Object jshook(View root) {
        return web(root).getJavascriptInterface("jshook");
    }

    /** Calls the bridge as the page's script does: jshook.name(args). */
    public static void js(View root, String name, Object... args) {
        Object hook = jshook(root);
        // The first public method with that name and argument count is taken. With overloads of
        // the same arity, getMethods gives no fixed order.
        for (java.lang.reflect.Method method : hook.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    // Without this, invoke can fail when the hook's class is not public.
                    method.setAccessible(true);
                    method.invoke(hook, args);
                    return;
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no jshook." + name);
    }

    /** The value of the shop's cookie name, or null. */
    public static String cookie(String name) {
        String cookies = android.webkit.CookieManager.getInstance().getCookie(com.norrevan.android.config.Constants.DOMAIN);
        // getCookie returns null when there are no cookies. Pairs are separated by ";" and
        // optional spaces.
        for (String pair : cookies == null ? new String[0] : cookies.split(";\\s*")) {
            // The "=" in the prefix keeps a name from matching a longer name that starts with it.
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends View> T find(View view, Class<T> type) {
        // The search is depth-first and checks the view itself before its children. It returns
        // null if nothing matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The location service with fine location granted and GPS on. */
    public static LocationManager gps() {
        // The permission is granted before the provider is enabled, so screens asking for location
        // see both.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return manager;
    }

    /** A GPS fix at lat, lon, taken now. */
    public static Location at(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // Using the current wall clock makes each fix newer than any made earlier.
        fix.setTime(System.currentTimeMillis());
        return fix;
    }
}
