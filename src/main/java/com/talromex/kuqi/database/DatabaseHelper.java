/*
 * Creates the five app tables in one SQLite file and hands every caller the same writable
 * connection. getInstance opens that connection lazily under the class lock and opens a new one if
 * a caller has closed it. The helper object is discarded once the connection is obtained. onCreate
 * runs only when the file does not exist yet, so an installed database keeps the schema it was
 * first created with.
 */
package com.talromex.kuqi.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The shared database of the DAOs: downloads, favourites, the temporary play list, search history
 * and the analysis records. getInstance hands out one open database.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
     * this one is higher.
     */
    private final static int DATABASE_VERSION = 1;

    private final static String DATABASE_NAME = "kuqi.db";

    /**
     * Static, so every DAO calling getInstance writes through this one shared handle.
     */
    private static SQLiteDatabase database;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized SQLiteDatabase getInstance(Context context) {
        // A closed handle is replaced rather than returned, so a DAO that closed it does not break
        // the next caller.
        if (database == null || !database.isOpen()) {
            // The application context keeps the static connection from holding on to an Activity.
            database = new DatabaseHelper(context.getApplicationContext()).getWritableDatabase();
        }
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + DownloadedSongDao.TABLE_NAME
                + " (download_id INTEGER PRIMARY KEY AUTOINCREMENT, songid TEXT, username TEXT,"
                + " musicname TEXT, artist TEXT, musicname_ug TEXT, artist_ug TEXT,"
                + " musicname_ug_new TEXT, artist_ug_new TEXT, singer_id TEXT, ringid TEXT,"
                + " ringprice REAL, songprice REAL, data TEXT, status TEXT)");
        db.execSQL("CREATE TABLE " + FavoriteInfoDao.TABLE_NAME
                + " (favourite_id INTEGER PRIMARY KEY AUTOINCREMENT, songid TEXT,"
                + " musicname TEXT, artist TEXT, musicname_ug TEXT, artist_ug TEXT,"
                + " musicname_ug_new TEXT, artist_ug_new TEXT, singer_id TEXT, singintr TEXT,"
                + " logo TEXT, ringid TEXT, smode INTEGER, songprice REAL, ringprice REAL)");
        db.execSQL("CREATE TABLE " + TempSongListDao.TABLE_NAME
                + " (temp_song_id INTEGER PRIMARY KEY AUTOINCREMENT, songid TEXT, musicname TEXT,"
                + " artist TEXT, artist_key TEXT, singintr TEXT, ring_id TEXT, data TEXT,"
                + " song_price REAL, ring_price REAL)");
        db.execSQL("CREATE TABLE " + SearchOptionsDao.TABLE_NAME
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, language INTEGER, key TEXT,"
                + " mode INTEGER, scope INTEGER, order_type INTEGER)");
        db.execSQL("CREATE TABLE " + AnalysisDao.TABLE_NAME
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, action TEXT, duration INTEGER,"
                + " time TEXT, speed INTEGER, network TEXT)");
    }

    /**
     * Only version 1 exists.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
