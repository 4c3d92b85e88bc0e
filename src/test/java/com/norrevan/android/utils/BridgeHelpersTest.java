/*
 * Checks the small helpers that the page bridge depends on: query-style page parameters, numeric
 * checks, rewriting URL parameters, and single location fixes. The parameter test is pure string
 * work. The location test starts a LocationInterface twice against Robolectric's shadow
 * LocationManager and collects each BDLocation the listener receives in the shared fixes list.
 * waitForFix pumps the main looper so that posted callbacks reach that list.
 */
package com.norrevan.android.utils;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** What the JS bridge and the web views rest on: page parameters, the https parameters, one location fix. */
@RunWith(RobolectricTestRunner.class)
public class BridgeHelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pageParametersAndUrlParameters() {
        // Each '&'-separated piece splits at its first '=' only, so the url value keeps its own
        // "?a=b". A piece with no '=' ("flag") maps to an empty string. The empty piece between
        // "&&" adds no key.
        Map<String, String> p = CommonTools.parseParam("imgs=a.png^b.png&position=1&&flag&url=https://h/?a=b");
        assertEquals("a.png^b.png", p.get("imgs"));
        assertEquals("1", p.get("position"));
        assertEquals("", p.get("flag"));
        assertEquals("https://h/?a=b", p.get("url"));
        assertNull(p.get("title"));
        assertTrue(CommonTools.isNumeric("60"));
        // Only plain digit strings count: a sign, a decimal point or an empty string each make
        // isNumeric false.
        assertFalse(CommonTools.isNumeric("-1") || CommonTools.isNumeric("1.5") || CommonTools.isNumeric(""));

        UrlPara url = new UrlPara("https://www.shop.example/p.html?token=old&x=1#top");
        // Setting an existing key replaces its value where it stands, and the value is
        // form-encoded, so "t 1" becomes "t+1".
        url.set("token", "t 1");
        // A new key is appended after the existing ones but before the "#top" fragment, its value
        // UTF-8 percent-encoded.
        url.set("area_name", "上海");
        assertEquals("https://www.shop.example/p.html?token=t+1&x=1&area_name=%E4%B8%8A%E6%B5%B7#top", url.tostring());
    }

    /**
     * Filled by the listener in the location test and read by waitForFix; it is cleared between
     * the two phases so that index 0 is always the newest run's first fix.
     */
    private final List<BDLocation> fixes = new ArrayList<>();

    /**
     * Polls at most 200 times at 10 ms (about 2 s), idling the main looper each time so callbacks
     * posted there run. It returns as soon as count fixes exist and never fails on its own, so
     * callers assert the size themselves.
     */
    private void waitForFix(int count) throws InterruptedException {
        for (int i = 0; i < 200 && fixes.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void locationGivesOneFixOrAFailureWithoutPermission() throws Exception {
        BDAbstractLocationListener listener = new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                fixes.add(location);
            }
        };
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With GPS enabled but both location permissions denied, start must still answer once,
        // with a failure fix of type TypeServerError rather than silence.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        new LocationInterface(app).start(listener);
        waitForFix(1);
        assertEquals(BDLocation.TypeServerError, fixes.get(0).getLocType());

        fixes.clear();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        new LocationInterface(app).start(listener);
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(31.23);
        gps.setLongitude(121.47);
        gps.setAccuracy(12);
        gps.setTime(System.currentTimeMillis());
        // The simulated GPS fix carries latitude, longitude and a 12 m accuracy, which the checks
        // below expect to see mapped onto the BDLocation.
        shadowOf(lm).simulateLocation(gps);
        waitForFix(1);
        // A second fix is sent after the first arrives; waitForFix(2) then runs its full 2 s, and
        // the size check shows start delivers only a single fix per call.
        shadowOf(lm).simulateLocation(gps);
        waitForFix(2);
        assertEquals(1, fixes.size());
        BDLocation fix = fixes.get(0);
        assertEquals(BDLocation.TypeGpsLocation, fix.getLocType());
        assertEquals(31.23, fix.getLatitude(), 1e-9);
        assertEquals(121.47, fix.getLongitude(), 1e-9);
        // The GPS accuracy comes back as the BDLocation radius.
        assertEquals(12f, fix.getRadius(), 1e-6);
    }
}
