/*
 * Stores upload log records in a private SQLite file whose upload_log table is created on open if
 * absent. Callers must call open with a Context before lastInsertId or queryAll. Those read
 * methods return -1 or null when db is null or a query throws. close releases the handle and nulls
 * it, so later reads return those failure values until open runs again.
 */
package com.netease.neliveplayer.upload;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public final class UploadLogDb {
    /**
     * Column order here fixes the indexes 0 to 4 that queryAll reads, and autoincrement gives each
     * new row a higher id, so the DESC query lists later inserts first.
     */
    private final String createTableSql = "CREATE TABLE IF NOT EXISTS upload_log(id INTEGER PRIMARY KEY autoincrement,sdkInfo TEXT,sdkLog VARCHAR,status INTEGER DEFAULT 0,createTime TEXT)";
    public SQLiteDatabase db;

    public UploadLogDb() {
    }

    public final void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    public final boolean open(Context context) {
        boolean result = true;

        try {
            db = context.openOrCreateDatabase("live_player_sdk.db", Context.MODE_PRIVATE, null);
            db.execSQL(createTableSql);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        // If only CREATE TABLE throws, db stays assigned and open, so a false return does not mean
        // db is null.
        return db != null ? result : false;
    }

    //成功返回lastinertId，失败返回-1
    public final int lastInsertId() {
        int id = -1;
        if (db != null) {
            Cursor cursor = null;
            try {
                // SQLite reports the rowid of the latest insert made through this same connection,
                // or 0 if none was made.
                cursor = db.rawQuery("SELECT last_insert_rowid()", null);
                cursor.moveToFirst();
                id = cursor.getInt(0);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        return id;
    }

    //失败返回null
    public final List<UploadLogEntry> queryAll() {
        List<UploadLogEntry> list = null;
        if (db != null) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT * FROM upload_log ORDER BY id DESC", null);
                // The list is built only after rawQuery succeeds, so an empty table gives an empty
                // list, unlike the null returned on failure.
                list = new ArrayList<>();
                while (cursor.moveToNext()) {
                    UploadLogEntry log = new UploadLogEntry();
                    // These indexes depend on SELECT * keeping the column order from
                    // createTableSql.
                    log.id = cursor.getInt(0);
                    log.sdkInfo = cursor.getString(1);
                    log.sdkLog = cursor.getString(2);
                    log.status = cursor.getInt(3);
                    log.createTime = cursor.getString(4);

                    list.add(log);
                }
            } catch (Exception e) {
                e.printStackTrace();
                list = null;
            } finally {
                if (cursor != null)
                    cursor.close();
            }

        }

        return list;
    }
}
