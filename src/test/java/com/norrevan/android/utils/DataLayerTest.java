/*
 * Checks the persistent stores: AppData's encrypted preferences, SPMyFileTool's encoded file
 * cache, and SPCityUtil's region lookups. AppData values are written through both static setters
 * and the application's own AppData instance, then read back through a new AppData. The raw
 * preferences XML is inspected to show that no key or value appears in plain text. SPCityUtil
 * reads rows seeded into the region table through SPPersonDao and answers on a main-looper
 * Handler, so the test pumps the looper until the expected messages arrive.
 */
package com.norrevan.android.utils;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norrevan.android.BaseApplication;
import com.norrevan.android.config.Constants;
import com.norrevan.android.dao.SPPersonDao;
import com.norrevan.android.model.person.SPRegionModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test runs in Robolectric with the manifest's application class, which the first test
 * asserts is BaseApplication.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appDataStoresEveryTypeEncrypted() throws Exception {
        assertTrue(app instanceof BaseApplication);
        // The static setters and get_appdata() on the application write to one store;
        // AppData.save() must run before a fresh AppData can read them.
        AppData.setString("token", "tok-123");
        AppData.setBool("has_login", true);
        AppData.setInt("count", 42);
        ((BaseApplication) app).get_appdata().setLong("lasttime", 1700000000123L);
        AppData.save();

        AppData data = new AppData(app);
        assertEquals("tok-123", data.getString("token"));
        assertTrue(data.getBool("has_login"));
        assertEquals(Integer.valueOf(42), data.getInt("count"));
        assertEquals(Long.valueOf(1700000000123L), data.getLong("lasttime"));
        // Missing keys read as "" for strings, as the supplied default when one is given, and as 0
        // for ints.
        assertEquals("", data.getString("missing"));
        assertEquals("d", data.getString("missing", "d"));
        assertEquals(Integer.valueOf(0), data.getInt("missing"));
        assertTrue(data.contains("token"));
        // The application's token getter reads the same "token" entry.
        assertEquals("tok-123", ((BaseApplication) app).__get_token());

        // The preferences file is named after Constants.APP_DATA; its XML is searched for the key
        // name and the stored values to show that both are encrypted.
        File prefs = new File(app.getDataDir(), "shared_prefs/" + Constants.APP_DATA + ".xml");
        String xml = new String(Files.readAllBytes(prefs.toPath()), "UTF-8");
        assertFalse(xml.contains("token"));
        assertFalse(xml.contains("tok-123"));
        assertFalse(xml.contains("1700000000123"));
    }

    @Test
    public void fileToolCachesUpdatesAndClearsEncodedEntries() throws Exception {
        // cacheValue accepts a context, a null context, or no context, and all three forms land in
        // the same sp.txt under the files dir.
        SPMyFileTool.cacheValue(app, SPMyFileTool.key3, "www.shop.example");
        SPMyFileTool.cacheValue(app, SPMyFileTool.key5, "100");
        SPMyFileTool.cacheValue(null, "mall", "1");
        // Writing key3 again replaces its value in place, so the decoded file still lists it
        // first, with the newer host.
        SPMyFileTool.cacheValue(SPMyFileTool.key3, "m.shop.example");
        // The key4 value does not appear in the decoded text, so that key is not stored.
        SPMyFileTool.cacheValue(app, SPMyFileTool.key4, "not kept");
        SPMyFileTool.cacheValue(app, SPMyFileTool.key6, "a b");

        File cache = new File(app.getFilesDir(), "sp.txt");
        String raw = new String(Files.readAllBytes(cache.toPath()), "UTF-8");
        assertFalse(raw.contains("domain"));
        // The file holds Base64n text. Decoded, each entry reads "#key=value" in first-write
        // order, with values form-encoded ("a b" becomes "a+b").
        assertEquals("#domain=m.shop.example#install_time=100#mall=1#appname=a+b", Base64n.decode(raw));

        SPMyFileTool.clearCacheData(app);
        assertFalse(cache.exists());
    }

    @Test
    public void cityUtilHandsProvincesAndChildren() throws Exception {
        // Provinces are rows with parent_id "0"; "1101" is the only child of "11".
        SQLiteDatabase db = SPPersonDao.getInstance(app).getWritableDatabase();
        insertRegion(db, "11", "Province A", "0", 1);
        insertRegion(db, "12", "Province B", "0", 1);
        insertRegion(db, "1101", "City A1", "11", 2);

        final List<Message> got = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) keeps a copy because the looper recycles the original after
                // handleMessage returns.
                got.add(Message.obtain(msg));
            }
        };
        SPCityUtil util = new SPCityUtil(app, handler);
        // Each lookup answers asynchronously, so the test waits for one message before starting
        // the next. That keeps provinces at index 0 (what 1) and children at index 1 (what 2).
        util.initProvince();
        awaitMessages(got, 1);
        util.initChildrenRegion("11", 2);
        awaitMessages(got, 2);

        assertEquals(1, got.get(0).what);
        List<SPRegionModel> provinces = (List<SPRegionModel>) got.get(0).obj;
        assertEquals(2, provinces.size());
        assertEquals("Province A", provinces.get(0).name);
        assertEquals(2, got.get(1).what);
        List<SPRegionModel> cities = (List<SPRegionModel>) got.get(1).obj;
        assertEquals(1, cities.size());
        assertEquals("1101", cities.get(0).regionID);
    }

    private static void insertRegion(SQLiteDatabase db, String id, String name, String parent, int level) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", name);
        values.put("parent_id", parent);
        values.put("level", level);
        db.insert("region", null, values);
    }

    /**
     * Polls up to 500 × 10 ms, idling the main looper each round, then fails unless exactly count
     * messages arrived, so an extra message also fails.
     */
    private static void awaitMessages(List<Message> got, int count) throws InterruptedException {
        for (int i = 0; i < 500 && got.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, got.size());
    }
}
