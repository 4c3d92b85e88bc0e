/*
 * Reads regions from an SQLite table that is created on first open, looking them up by level or by
 * parent id. Both lookups share one query routine that turns each row into an SPRegionModel, and
 * getInstance hands out one helper per process.
 */
package com.norrevan.android.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norrevan.android.model.person.SPRegionModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The region table (id, name, parent_id, level) in the app's database.
 */
public class SPPersonDao extends SQLiteOpenHelper {
    private static SPPersonDao instance;

    private SPPersonDao(Context context) {
        super(context, "person.db", null, 1);
    }

    public static synchronized SPPersonDao getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so the shared helper does
            // not hold on to an activity.
            instance = new SPPersonDao(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE region(id TEXT PRIMARY KEY, name TEXT, parent_id TEXT, level INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<SPRegionModel> queryRegionByLevel(int level) {
        return query("level = ?", String.valueOf(level));
    }

    public List<SPRegionModel> queryRegionByParentID(String parentID) {
        return query("parent_id = ?", parentID);
    }

    /**
     * Runs a parameterized select with the single argument bound to the one placeholder, sorted by
     * id as text (so "10" comes before "9"). No match yields an empty list, and the cursor is
     * closed even if reading a row throws.
     */
    private List<SPRegionModel> query(String where, String arg) {
        List<SPRegionModel> regions = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("region", new String[]{"id", "name", "parent_id", "level"},
                where, new String[]{arg}, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                SPRegionModel region = new SPRegionModel();
                // Column indexes follow the order of the projection array in the query.
                region.regionID = cursor.getString(0);
                region.name = cursor.getString(1);
                region.parentID = cursor.getString(2);
                region.level = cursor.getInt(3);
                regions.add(region);
            }
        } finally {
            cursor.close();
        }
        return regions;
    }
}
