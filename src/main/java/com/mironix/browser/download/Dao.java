package com.mironix.browser.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mironix.browser.bean.DownloadData;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored downloads, one row per URL with the file size and the bytes completed.
 */
public class Dao {

    private SQLiteDatabase db;

    public Dao(Context context) {
        // Each Dao opens its own connection. Callers make one per operation and close it with
        // closeDb.
        db = context.openOrCreateDatabase("download.db", Context.MODE_PRIVATE, null);
        // url is the primary key, so a URL has at most one row, and getInfos of a URL returns zero
        // or one item.
        db.execSQL("CREATE TABLE IF NOT EXISTS download (url TEXT PRIMARY KEY, file_size INTEGER, complete INTEGER)");
    }

    /** Stores a download unless its URL is stored already. */
    public void insert(String url, long fileSize, long complete) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("file_size", fileSize);
        values.put("complete", complete);
        // CONFLICT_IGNORE keeps the stored row and its progress when the URL is there already.
        db.insertWithOnConflict("download", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** Updates a stored download; one deleted meanwhile stays deleted. */
    public void update(String url, long fileSize, long complete) {
        // Matches no row for a URL not stored, so a deleted download is never brought back.
        db.execSQL("UPDATE download SET file_size = ?, complete = ? WHERE url = ?",
                new Object[] { fileSize, complete, url });
    }

    /** The stored download of url, or every stored download when url is null. */
    public List<DownloadData> getInfos(String url) {
        // A null url selects every row. Rows come in no set order.
        Cursor cursor = url == null
                ? db.rawQuery("SELECT file_size, complete, url FROM download", null)
                : db.rawQuery("SELECT file_size, complete, url FROM download WHERE url = ?", new String[] { url });
        List<DownloadData> list = new ArrayList<DownloadData>();
        while (cursor.moveToNext()) {
            list.add(new DownloadData(cursor.getLong(0), cursor.getLong(1), cursor.getString(2)));
        }
        cursor.close();
        return list;
    }

    public void delete(String url) {
        db.delete("download", "url = ?", new String[] { url });
    }

    public void deleteAll() {
        db.delete("download", null, null);
    }

    public void closeDb() {
        db.close();
    }
}
