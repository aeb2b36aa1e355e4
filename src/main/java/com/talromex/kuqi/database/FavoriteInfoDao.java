/*
 * Keeps favourite songs in the "favorite_info" table, keyed only by song id and with no user
 * column. saveMusicInfo writes the song and singer name into the one column pair that matches the
 * current language setting. updateMusicLan later fills all three name pairs for the same song id
 * from a GetAllLanInfoResponse. getMusicInfo reads every row through parseCursor, which picks the
 * name pair by the language setting at read time, so a song saved under one setting shows names
 * under another setting only after updateMusicLan has filled them. hasData and getDataCount answer
 * membership and size questions over the whole table.
 */
package com.talromex.kuqi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talromex.kuqi.IConstants;
import com.talromex.kuqi.controller.model.Song;
import com.talromex.kuqi.controller.response.GetAllLanInfoResponse;
import com.talromex.kuqi.utils.SettingUtil;

import java.util.ArrayList;
import java.util.List;

public class FavoriteInfoDao implements IConstants {
    public static final String TABLE_NAME = "favorite_info";
    public static final String COLUMN_SONG_ID = "songid";
    public static final String COLUMN_SONG_NAME = "musicname";
    public static final String COLUMN_SINGER_NAME = "artist";

    public static final String COLUMN_SONG_NAME_UG = "musicname_ug"; //新疆语
    public static final String COLUMN_SINGER_NAME_UG = "artist_ug"; //新疆语
    public static final String COLUMN_SONG_NAME_UG_NEW = "musicname_ug_new"; //新疆语
    public static final String COLUMN_SINGER_NAME_UG_NEW = "artist_ug_new"; //新疆语

    public static final String COLUMN_SINGER_ID = "singer_id";
    public static final String COLUMN_LOGO = "logo";
    public static final String COLUMN_SINGINTR = "singintr";
    public static final String COLUMN_RING_ID = "ringid";
    //创建一个专用的私有的成员变量
    private Context mContext;

    public static final String COLUMN_SMODE = "smode";
    public static final String COLUMN_SONG_PRICE = "songprice";
    public static final String COLUMN_RING_PRICE = "ringprice";

    //在构造函数中为成员变量赋值
    public FavoriteInfoDao(Context context) {
        super();
        this.mContext = context;
    }

    //保存一首歌曲
    public void saveMusicInfo(Song music) {
        // The language value chooses which column pair receives the name and singer: 1 the base
        // pair, 2 the _ug pair, 3 the _ug_new pair. Any other value stores no names at all. The
        // remaining fields are written in every case, and the insert does not check for an
        // existing row with the same song id.
        int languageVauel = SettingUtil.getLanguageValue(mContext);
        //获得SQLiteDatabase对象
        SQLiteDatabase database = DatabaseHelper.getInstance(mContext);
        //保存一首歌曲
        ContentValues values = new ContentValues();

        values.putNull("favourite_id");

        values.put(COLUMN_SONG_ID, music.getsId());

        switch (languageVauel) {
            case 1:
                values.put(COLUMN_SONG_NAME, music.getsName());
                values.put(COLUMN_SINGER_NAME, music.getSingerName());
                break;
            case 2:
                values.put(COLUMN_SONG_NAME_UG, music.getsName());
                values.put(COLUMN_SINGER_NAME_UG, music.getSingerName());
                break;
            case 3:
                values.put(COLUMN_SONG_NAME_UG_NEW, music.getsName());
                values.put(COLUMN_SINGER_NAME_UG_NEW, music.getSingerName());
                break;
        }

        values.put(COLUMN_SINGER_ID, music.getSingerId());
        values.put(COLUMN_SINGINTR, music.getsIntr());
        values.put(COLUMN_LOGO, music.getLogo());
        values.put(COLUMN_RING_ID, music.getRingId());
        values.put(COLUMN_SMODE, music.getsMode());
        values.put(COLUMN_SONG_PRICE, music.getSongPrice());
        values.put(COLUMN_RING_PRICE, music.getRingPrice());
        database.insert(TABLE_NAME, null, values);
    }

    //更新一首歌曲
    public void updateMusicLan(GetAllLanInfoResponse response, String songId) {
        // Rewrites the singer id and all three name pairs for every row whose song id matches.
        // Logo, prices, mode and intro are left untouched, and nothing happens if no row has that
        // id.
        SQLiteDatabase database = DatabaseHelper.getInstance(mContext);
        ContentValues values = new ContentValues();
        values.put(COLUMN_SINGER_ID, response.getSingerId());
        values.put(COLUMN_SONG_NAME, response.getSongName1());
        values.put(COLUMN_SINGER_NAME, response.getSingerName1());
        values.put(COLUMN_SONG_NAME_UG, response.getSongName2());
        values.put(COLUMN_SINGER_NAME_UG, response.getSingerName2());
        values.put(COLUMN_SONG_NAME_UG_NEW, response.getSongName3());
        values.put(COLUMN_SINGER_NAME_UG_NEW, response.getSingerName3());
        database.update(TABLE_NAME, values, COLUMN_SONG_ID + "=?", new String[]{songId});
    }

    //根据ID删除一首歌曲
    public void deleteById(String songId) {
        //获得SQLiteDatabase对象
        SQLiteDatabase db = DatabaseHelper.getInstance(mContext);
        //根据Id删除一首歌曲
        db.delete(TABLE_NAME, "songid=?", new String[]{songId});
    }

    //获得收藏的所有歌曲
    public List<Song> getMusicInfo() {
        //获得SQLiteDatabase对象
        SQLiteDatabase database = DatabaseHelper.getInstance(mContext);
        // Reads all columns of every favourite row; the cursor goes to parseCursor, which also
        // closes it.
        String sql = "select * from " + TABLE_NAME;
        Cursor cursor = database.rawQuery(sql, null);
        return parseCursor(cursor);
    }

    //分析数据
    private List<Song> parseCursor(Cursor cursor) {
        // A fresh cursor sits before its first row, so the plain moveToNext loop visits every row,
        // and an empty table yields an empty list.
        List<Song> list = new ArrayList<Song>();

        //遍历cursor
        while (cursor.moveToNext()) {
            Song music = new Song();
            music.setsId(cursor.getString(cursor.getColumnIndex(COLUMN_SONG_ID)));

            // The setting is read once per row, inside the loop. With any value other than 1, 2 or
            // 3 the Song is left without a name or singer name.
            int languageVauel = SettingUtil.getLanguageValue(mContext);
            switch (languageVauel) {
                case 1:
                    music.setsName(cursor.getString(cursor.getColumnIndex(COLUMN_SONG_NAME)));
                    music.setSingerName(cursor.getString(cursor.getColumnIndex(COLUMN_SINGER_NAME)));
                    break;
                case 2:
                    music.setsName(cursor.getString(cursor.getColumnIndex(COLUMN_SONG_NAME_UG)));
                    music.setSingerName(cursor.getString(cursor.getColumnIndex(COLUMN_SINGER_NAME_UG)));
                    break;
                case 3:
                    music.setsName(cursor.getString(cursor.getColumnIndex(COLUMN_SONG_NAME_UG_NEW)));
                    music.setSingerName(cursor.getString(cursor.getColumnIndex(COLUMN_SINGER_NAME_UG_NEW)));
                    break;
            }

            music.setSingerId(cursor.getString(cursor.getColumnIndex(COLUMN_SINGER_ID)));
            music.setsIntr(cursor.getString(cursor.getColumnIndex(COLUMN_SINGINTR)));
            music.setLogo(cursor.getString(cursor.getColumnIndex(COLUMN_LOGO)));
            music.setRingId(cursor.getString(cursor.getColumnIndex(COLUMN_RING_ID)));
            // smode is read back as an int and the prices as floats, mirroring the values
            // saveMusicInfo took from Song.
            music.setsMode(cursor.getInt(cursor.getColumnIndex(COLUMN_SMODE)));
            music.setSongPrice(cursor.getFloat(cursor.getColumnIndex(COLUMN_SONG_PRICE)));
            music.setRingPrice(cursor.getFloat(cursor.getColumnIndex(COLUMN_RING_PRICE)));
            list.add(music);
        }
        //关闭光标
        cursor.close();
        return list;
    }

    //判断表中是否有这条歌曲
    public boolean hasData(String songId) {
        // Loads every song id in the table and compares each in Java with equals, stopping at the
        // first match. An empty table returns false.
        boolean has = false;
        String id = null;
        SQLiteDatabase database = DatabaseHelper.getInstance(mContext);
        String sql = "select " + COLUMN_SONG_ID + " from " + TABLE_NAME;
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor != null) {
            //移动到第一个
            if (cursor.moveToFirst()) {
                do {
                    id = cursor.getString(0);
                    if (id.equals(songId)) {
                        has = true;
                        break;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return has;
    }

    //查出数据表中共有多少首歌
    public int getDataCount() {
        //获得SQLiteDatabase对象
        SQLiteDatabase database = DatabaseHelper.getInstance(mContext);
        // count(*) always yields exactly one row, so the moveToFirst branch supplies the row
        // count; the initial 0 is only a fallback.
        String sql = "select count(*) from " + TABLE_NAME;
        Cursor cursor = database.rawQuery(sql, null);
        int index = 0;
        //移向第一行
        if (cursor.moveToFirst()) {
            //得到第一行第0列的值
            index = cursor.getInt(0);
        }
        cursor.close();
        return index;
    }
}
