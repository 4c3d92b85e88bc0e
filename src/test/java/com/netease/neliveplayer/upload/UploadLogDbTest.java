/*
 * Checks UploadLogDb against a real SQLite database under Robolectric. Rows inserted through the
 * db field come back from queryAll newest first, and a row inserted without a status reads back as
 * 0. lastInsertId reports the second row's id, and after close queryAll returns null instead of
 * failing.
 */
package com.netease.neliveplayer.upload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UploadLogDbTest {
    @Test
    public void readsRowsBackNewestFirst() {
        UploadLogDb logDb = new UploadLogDb();
        assertTrue(logDb.open(RuntimeEnvironment.getApplication()));
        logDb.db.execSQL("INSERT INTO upload_log(sdkInfo, sdkLog, createTime) VALUES('v1', 'first', '2026-01-01')");
        logDb.db.execSQL("INSERT INTO upload_log(sdkInfo, sdkLog, status, createTime) VALUES('v1', 'second', 1, '2026-01-02')");
        assertEquals(2, logDb.lastInsertId());

        List<UploadLogEntry> rows = logDb.queryAll();
        assertEquals(2, rows.size());
        assertEquals("second", rows.get(0).sdkLog);
        assertEquals(1, rows.get(0).status);
        assertEquals("first", rows.get(1).sdkLog);
        assertEquals(0, rows.get(1).status);
        logDb.close();
        assertNull(logDb.queryAll());
    }
}
