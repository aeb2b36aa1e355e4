/*
 * Stores per-user download records in the "download" table and reads them back as LocalSong
 * objects. add inserts a row that holds all three name variants from a GetAllLanInfoResponse and
 * has status "0". update rewrites the base name, price and data fields of the rows keyed by user
 * name and song id. get chooses which name columns to read from the current language setting.
 * hasData, getData and deleteBySongId address rows by the same user name and song id pair, and
 * each method fetches the database from DatabaseHelper.getInstance on every call.
 */
package com.talromex.kuqi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talromex.kuqi.controller.model.LocalSong;
import com.talromex.kuqi.controller.model.Song;
import com.talromex.kuqi.controller.response.GetAllLanInfoResponse;
import com.talromex.kuqi.utils.SettingUtil;

import java.util.ArrayList;

public class DownloadedSongDao {
    public static final String TABLE_NAME = "download";
    public static final String COLUMN_SONG_ID = "songid";
    public static final String COLUMN_USERNAME = "username";
    public static final String COLUMN_SONG_NAME = "musicname";
    public static final String COLUMN_SINGER_NAME = "artist";

    public static final String COLUMN_SONG_NAME_UG = "musicname_ug"; //新疆语
    public static final String COLUMN_SINGER_NAME_UG = "artist_ug"; //新疆语
    public static final String COLUMN_SONG_NAME_UG_NEW = "musicname_ug_new"; //新疆语
    public static final String COLUMN_SINGER_NAME_UG_NEW = "artist_ug_new"; //新疆语

    public static final String COLUMN_SINGER_ID = "singer_id";
    public static final String COLUMN_RING_ID = "ringid";
    public static final String COLUMN_RING_PRICE = "ringprice";
    public static final String COLUMN_SONG_PRICE = "songprice";
    public static final String COLUMN_DATA = "data";
    public static final String COLUMN_STATUS = "status";

    /**
     * The context is used only to fetch the database and, in get, the language setting.
     */
    private Context mContext;

    public DownloadedSongDao(Context context) {
        this.mContext = context;
    }

    /**
     * Inserts one row without checking for an existing user and song pair, so a caller that needs
     * one row per pair checks hasData first. Names, singer id and prices come from response, while
     * the song id and ring id come from item.
     */
    public void add(String userName, Song item, String data,
            GetAllLanInfoResponse response) {
        SQLiteDatabase db = DatabaseHelper.getInstance(mContext);
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_SONG_ID, item.getsId());
        cv.put(COLUMN_USERNAME, userName);
        cv.put(COLUMN_SONG_NAME, response.getSongName1());
        cv.put(COLUMN_SINGER_NAME, response.getSingerName1());
        cv.put(COLUMN_SINGER_ID, response.getSingerId());
        cv.put(COLUMN_SONG_NAME_UG, response.getSongName2());
        cv.put(COLUMN_SINGER_NAME_UG, response.getSingerName2());
        cv.put(COLUMN_SONG_NAME_UG_NEW, response.getSongName3());
        cv.put(COLUMN_SINGER_NAME_UG_NEW, response.getSingerName3());
        cv.put(COLUMN_RING_ID, item.getRingId());
        cv.put(COLUMN_RING_PRICE, response.getRingPrice());
        cv.put(COLUMN_SONG_PRICE, response.getSongPrice());
        // New rows start with status "0", which is the value get(userName, false) filters on.
        cv.put(COLUMN_STATUS, "0");
        cv.put(COLUMN_DATA, data);
        db.insert(TABLE_NAME, null, cv);
        // Runs after the insert, so the caller's Song ends up carrying the same ring price that
        // was just stored.
        item.setRingPrice(response.getRingPrice());
    }

    /**
     * Rewrites only the base name and singer columns, prices, ring id and data from item. The _ug
     * and _ug_new name columns and status keep their stored values. Every row matching the user
     * name and song id changes, and no row is created when nothing matches.
     */
    public void update(String userName, Song item, String data) {
        SQLiteDatabase db = DatabaseHelper.getInstance(mContext);
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_SONG_ID, item.getsId());
        cv.put(COLUMN_SONG_NAME, item.getsName());
        cv.put(COLUMN_DATA, data);
        cv.put(COLUMN_SINGER_NAME, item.getSingerName());
        cv.put(COLUMN_SINGER_ID, item.getSingerId());
        cv.put(COLUMN_RING_ID, item.getRingId());
        cv.put(COLUMN_RING_PRICE, item.getRingPrice());
        cv.put(COLUMN_SONG_PRICE, item.getSongPrice());
        db.update(TABLE_NAME, cv, "username=? AND songid=?",
                new String[]{userName, String.valueOf(item.getsId())});
    }

    /**
     * With needDel true the method returns all of the user's rows; with false it returns only rows
     * whose status is "0". Each row becomes a LocalSong whose name and artist come from the column
     * pair chosen by the language setting. When nothing matches, the result is an empty list
     * rather than null.
     */
    public ArrayList<LocalSong> get(String userName, boolean needDel) {
        ArrayList<LocalSong> downloaded = new ArrayList<LocalSong>();
        SQLiteDatabase db = DatabaseHelper.getInstance(mContext);
        Cursor cursor = null;
        if (needDel) {
            cursor = db.query(TABLE_NAME, null, "username=?", new String[]{userName},
                    null, null, null);
        } else {
            cursor = db.query(TABLE_NAME, null, "username=? AND status=?",
                    new String[]{userName, "0"}, null, null, null);
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Column indexes are looked up once, before the loop, because every row of the
                // cursor has the same columns.
                int c_id = cursor.getColumnIndex(COLUMN_SONG_ID);

                int languageVauel = SettingUtil.getLanguageValue(mContext);
                int c_name = cursor.getColumnIndex(COLUMN_SONG_NAME);
                int c_artist = cursor.getColumnIndex(COLUMN_SINGER_NAME);
                // Value 2 switches to the _ug columns and 3 to the _ug_new columns; any other
                // value keeps the base musicname and artist columns set just above.
                switch (languageVauel) {
                    case 2:
                        c_name = cursor.getColumnIndex(COLUMN_SONG_NAME_UG);
                        c_artist = cursor.getColumnIndex(COLUMN_SINGER_NAME_UG);
                        break;
                    case 3:
                        c_name = cursor.getColumnIndex(COLUMN_SONG_NAME_UG_NEW);
                        c_artist = cursor.getColumnIndex(COLUMN_SINGER_NAME_UG_NEW);
                        break;
                }

                int c_data = cursor.getColumnIndex(COLUMN_DATA);
                int c_ringId = cursor.getColumnIndex(COLUMN_RING_ID);
                int c_ringPrice = cursor.getColumnIndex(COLUMN_RING_PRICE);
                int c_songPrice = cursor.getColumnIndex(COLUMN_SONG_PRICE);
                int c_artistId = cursor.getColumnIndex(COLUMN_SINGER_ID);
                do {
                    String songId = cursor.getString(c_id);
                    String name = cursor.getString(c_name);
                    String artist = cursor.getString(c_artist);
                    String data = cursor.getString(c_data);
                    String ringId = cursor.getString(c_ringId);
                    float ringPrice = cursor.getFloat(c_ringPrice);
                    float songPrice = cursor.getFloat(c_songPrice);
                    String artistId = cursor.getString(c_artistId);
                    LocalSong item = new LocalSong();
                    // The row id column "download_id" is not among the constants above, so it is
                    // looked up by name for each row.
                    item._id = cursor.getInt(cursor.getColumnIndex("download_id"));
                    item.songId = songId;
                    item.musicName = name;
                    item.artist = artist;
                    item.data = data;
                    item.ringId = ringId;
                    item.ringPrice = ringPrice;
                    item.songPrice = songPrice;
                    item.artistKey = artistId;
                    downloaded.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return downloaded;
    }

    /**
     * Returns true when at least one row has this user name and song id; the bound-parameter query
     * only needs its row count.
     */
    public boolean hasData(String userName, String songId) {
        boolean has = false;
        SQLiteDatabase db = DatabaseHelper.getInstance(mContext);
        String sql = "select * from " + TABLE_NAME + " where " + COLUMN_USERNAME + "=?" + " AND "
                + COLUMN_SONG_ID + "=?";
        Cursor cursor = db.rawQuery(sql, new String[]{userName, songId});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                has = true;
            }
            cursor.close();
        }
        return has;
    }

    /**
     * Returns the data column of the first row matching the user name and song id, or an empty
     * string when no row matches or the stored value is null.
     */
    public String getData(String userName, String songId) {
        String data = "";
        SQLiteDatabase db = DatabaseHelper.getInstance(mContext);
        String[] columns = new String[]{COLUMN_DATA};
        Cursor cursor = db.query(TABLE_NAME, columns, COLUMN_USERNAME + "=? AND " + COLUMN_SONG_ID
                + "=?", new String[]{userName, songId}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                data = cursor.getString(0);
            }
            cursor.close();
        }
        if (data == null) {
            data = "";
        }
        return data;
    }

    /**
     * Removes every row for this user name and song id; other users' rows for the same song stay.
     */
    public void deleteBySongId(String userName, String songId) {
        SQLiteDatabase db = DatabaseHelper.getInstance(mContext);
        db.delete(TABLE_NAME, "username=? AND songid=?", new String[]{userName, songId});
    }
}
