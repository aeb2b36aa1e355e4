/*
 * Keeps a local SQLite table of adverts behind one lazily created shared instance, with each
 * advert stored as an id and a link URL. Each operation fetches the writable database from the
 * nested helper and stores it in db. close() then shuts db along with the helper. add appends rows
 * without removing old ones, so replacing the stored list takes clear() followed by add().
 * getAdverts reads every row back, with no ordering clause.
 */
package com.talromex.kuqi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talromex.kuqi.controller.model.Advert;
import com.talromex.kuqi.utils.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class AdvertStore {
    private static AdvertStore instance;
    public SQLiteDatabase db = null;
    public DatabaseHelper dbHelper = null;

    /**
     * Synchronized so that concurrent first calls create a single instance. The context passed on
     * that first call is the one the helper keeps.
     */
    public static synchronized AdvertStore getInstance(Context context) {
        if (instance == null) {
            instance = new AdvertStore(context);
        }
        return instance;
    }

    public AdvertStore(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * Each advert is inserted on its own, without a transaction. Duplicates are kept, because the
     * table has no unique constraint. A failed insert returns -1 without stopping the loop.
     */
    public void add(ArrayList<Advert> adverts) {
        db = dbHelper.getWritableDatabase();
        Iterator<Advert> it = adverts.iterator();
        while (it.hasNext()) {
            Advert advert = it.next();
            ContentValues c = new ContentValues();
            c.put("adId", advert.getAdId());
            c.put("linkUrl", advert.getLinkUrl());
            db.insert("advert", null, c);
        }
    }

    /**
     * Column indexes are looked up once, after at least one row is confirmed. An empty table
     * yields an empty list, never null.
     */
    public ArrayList<Advert> getAdverts() {
        ArrayList<Advert> adverts = new ArrayList<Advert>();
        db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("advert", new String[] {
                "adId", "linkUrl"
        }, null, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int adIdIdx = cursor.getColumnIndex("adId");
                int linkUrlIdx = cursor.getColumnIndex("linkUrl");
                do {
                    Advert advert = new Advert();
                    advert.setAdId(cursor.getString(adIdIdx));
                    advert.setLinkUrl(cursor.getString(linkUrlIdx));
                    adverts.add(advert);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return adverts;
    }

    public void clear() {
        db = dbHelper.getWritableDatabase();
        db.delete("advert", null, null);
    }

    /**
     * A later call still works, because each method fetches the database from the helper again,
     * which reopens it.
     */
    public void close() {
        if (db != null && db.isOpen()) {
            db.close();
        }
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    public static class DatabaseHelper extends SQLiteOpenHelper {

        private final static int DATABASE_VERSION = 1;

        private final static String DATABASE_NAME = "advert.db";

        private final static String SQL_CREATE_TABLE =
                "CREATE TABLE advert (_id INTEGER PRIMARY KEY AUTOINCREMENT,adId TEXT,linkUrl TEXT)";

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when advert.db doesn't exist yet. A failure is printed and swallowed,
            // which leaves the table absent.
            try {
                db.execSQL(SQL_CREATE_TABLE);
                LogUtils.d(SQL_CREATE_TABLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
