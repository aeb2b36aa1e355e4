/*
 * Holds a temporary song list in the "temp_song_list" table and converts it to LocalSong objects.
 * Songs enter through two saveMusicInfo overloads: one takes a Song plus a data string, the other
 * a LocalSong. UpdateMusic overloads edit rows by song id. getTempSongList and getTempSongById
 * rebuild LocalSong objects from the same columns. hasData and getData scan all song ids in Java
 * to find a match, and deleteTable empties the whole list.
 */
package com.talromex.kuqi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talromex.kuqi.IConstants;
import com.talromex.kuqi.controller.model.LocalSong;
import com.talromex.kuqi.controller.model.Song;

import java.util.ArrayList;
import java.util.List;

public class TempSongListDao implements IConstants {
    public static final String TABLE_NAME = "temp_song_list";
    public static final String COLUMN_SONG_ID = "songid";
    public static final String COLUMN_SONG_NAME = "musicname";
    public static final String COLUMN_SINGER_NAME = "artist";
    public static final String COLUMN_SINGER_ID = "artist_key";
    public static final String COLUMN_SONG_PRICE = "song_price";
    public static final String COLUMN_RING_PRICE = "ring_price";
    public static final String COLUMN_RING_ID = "ring_id";
    public static final String COLUMN_SINGINTR = "singintr";
    public static final String COLUMN_DATA = "data";

    //创建一个专用私有的成员变量，代表的是你传进来的上下文
    private Context mContext;

    //在构造函数中为这个成员变量赋值
    public TempSongListDao(Context context) {
        super();
        this.mContext = context;
    }

    //保存一首歌曲信息
    public void saveMusicInfo(Song song, String data) {
        //获取数据库对象
        SQLiteDatabase db = DatabaseHelper.getInstance(mContext);
        //保存一首歌曲信息
        ContentValues values = new ContentValues();
        // Unlike the LocalSong overload, this one also stores singintr. Neither overload checks
        // for an existing row with the same song id, so saving twice gives two rows.
        values.put(COLUMN_SONG_ID, song.getsId());
        values.put(COLUMN_SONG_NAME, song.getsName());
        values.put(COLUMN_SINGER_NAME, song.getSingerName());
        values.put(COLUMN_SINGER_ID, song.getSingerId());
        values.put(COLUMN_SINGINTR, song.getsIntr());
        values.put(COLUMN_SONG_PRICE, song.getSongPrice());
        values.put(COLUMN_RING_PRICE, song.getRingPrice());
        values.put(COLUMN_RING_ID, song.getRingId());
        values.put(COLUMN_DATA, data);
        db.insert(TABLE_NAME, null, values);
    }

    /**
     * Copies the public fields of a LocalSong, including its own data, into a new row; singintr is
     * left unset.
     */
    public void saveMusicInfo(LocalSong music) {
        //获取数据库对象
        SQLiteDatabase db = DatabaseHelper.getInstance(mContext);
        //保存一首歌曲信息
        ContentValues values = new ContentValues();
        values.put(COLUMN_SONG_ID, music.songId);
        values.put(COLUMN_SONG_NAME, music.musicName);
        values.put(COLUMN_SINGER_NAME, music.artist);
        values.put(COLUMN_SINGER_ID, music.artistKey);
        values.put(COLUMN_DATA, music.data);
        values.put(COLUMN_SONG_PRICE, music.songPrice);
        values.put(COLUMN_RING_PRICE, music.ringPrice);
        values.put(COLUMN_RING_ID, music.ringId);
        db.insert(TABLE_NAME, null, values);
    }

    //更新一首歌曲信息
    public void UpdateMusic(Song music, String data) {
        //获取数据库对象
        SQLiteDatabase db = DatabaseHelper.getInstance(mContext);
        //更新歌曲表的信息
        ContentValues values = new ContentValues();
        // Only name, singer and data change; prices, ring id and singer id keep their stored
        // values. Every row with this song id is updated, and none is created if nothing matches.
        values.put(COLUMN_SONG_NAME, music.getsName());
        values.put(COLUMN_SINGER_NAME, music.getSingerName());
        values.put(COLUMN_DATA, data);
        db.update(TABLE_NAME, values, COLUMN_SONG_ID + "=?", new String[]{music.getsId()});
    }

    public void UpdateMusic(LocalSong music) {
        //获取数据库对象
        SQLiteDatabase db = DatabaseHelper.getInstance(mContext);
        //更新歌曲表的信息
        ContentValues values = new ContentValues();
        // Writes the same three columns as the Song overload, but the data comes from the
        // LocalSong itself rather than a separate argument.
        values.put(COLUMN_SONG_NAME, music.musicName);
        values.put(COLUMN_SINGER_NAME, music.artist);
        values.put(COLUMN_DATA, music.data);
        db.update(TABLE_NAME, values, COLUMN_SONG_ID + "=?", new String[]{music.songId});
    }

    //删除表中的所有数据
    public void deleteTable() {
        //获取数据库对象
        SQLiteDatabase db = DatabaseHelper.getInstance(mContext);
        // A null where clause deletes every row, leaving the table empty but still present.
        db.delete(TABLE_NAME, null, null);
    }

    //得到歌曲列表
    public List<LocalSong> getTempSongList() {
        //获取数据库对象
        SQLiteDatabase db = DatabaseHelper.getInstance(mContext);
        String sql = "select * from " + TABLE_NAME;
        Cursor c = db.rawQuery(sql, null);
        return parseCursor(c);
    }

    //分析数据
    private List<LocalSong> parseCursor(Cursor c) {
        //创建一个集合
        List<LocalSong> list = new ArrayList<LocalSong>();
        // The cursor starts before its first row, so every row is visited. The cursor is closed
        // here, so the caller must not reuse it.
        while (c.moveToNext()) {
            //实例化一个LocalSong对象
            LocalSong music = new LocalSong();
            // The row id column "temp_song_id" is not among the constants above, so it is looked
            // up by name.
            music._id = c.getInt(c.getColumnIndex("temp_song_id"));
            music.songId = c.getString(c.getColumnIndex(COLUMN_SONG_ID));
            music.musicName = c.getString(c.getColumnIndex(COLUMN_SONG_NAME));
            music.artist = c.getString(c.getColumnIndex(COLUMN_SINGER_NAME));
            music.artistKey = c.getString(c.getColumnIndex(COLUMN_SINGER_ID));
            music.data = c.getString(c.getColumnIndex(COLUMN_DATA));
            music.songPrice = c.getFloat(c.getColumnIndex(COLUMN_SONG_PRICE));
            music.ringPrice = c.getFloat(c.getColumnIndex(COLUMN_RING_PRICE));
            music.ringId = c.getString(c.getColumnIndex(COLUMN_RING_ID));

            //将一首歌加入集合中
            list.add(music);
        }
        //关闭光标
        c.close();
        return list;
    }

    //根据ID得到信息
    public LocalSong getTempSongById(String songId) {
        // Returns a LocalSong built from the first row with this song id, filled the same way
        // parseCursor fills it, or null when no row matches.
        LocalSong music = null;
        //得到数据库对象
        SQLiteDatabase db = DatabaseHelper.getInstance(mContext);
        //进行查询
        Cursor c = db.query(TABLE_NAME, null, COLUMN_SONG_ID + "=?", new String[]{songId}, null,
                null, null);
        if (c != null) {
            //移动游标
            if (c.moveToFirst()) {
                //然后进行赋值
                music = new LocalSong();
                music._id = c.getInt(c.getColumnIndex("temp_song_id"));
                music.songId = c.getString(c.getColumnIndex(COLUMN_SONG_ID));
                music.musicName = c.getString(c.getColumnIndex(COLUMN_SONG_NAME));
                music.artist = c.getString(c.getColumnIndex(COLUMN_SINGER_NAME));
                music.artistKey = c.getString(c.getColumnIndex(COLUMN_SINGER_ID));
                music.data = c.getString(c.getColumnIndex(COLUMN_DATA));
                music.songPrice = c.getFloat(c.getColumnIndex(COLUMN_SONG_PRICE));
                music.ringPrice = c.getFloat(c.getColumnIndex(COLUMN_RING_PRICE));
                music.ringId = c.getString(c.getColumnIndex(COLUMN_RING_ID));
            }
            c.close();
        }
        return music;
    }

    //判断表中是否有这条歌曲
    public boolean hasData(String songId) {
        // Reads every song id in the table and compares each in Java with equals, stopping at the
        // first match. An empty table gives false.
        boolean has = false;
        String id = null;
        SQLiteDatabase database = DatabaseHelper.getInstance(mContext);
        String sql = "select " + COLUMN_SONG_ID + " from " + TABLE_NAME;
        Cursor cursor = database.rawQuery(sql, null);
        if (null != cursor) {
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

    //根据歌曲ID得到数据
    public String getData(String songId) {
        String data = "";
        String id = null;
        SQLiteDatabase database = DatabaseHelper.getInstance(mContext);
        String[] columns = new String[]{COLUMN_SONG_ID, COLUMN_DATA};
        // Fetches the song id and data of all rows, then takes the data of the first row whose id
        // equals songId. With no match the result stays the empty string.
        Cursor cursor = database.query(TABLE_NAME, columns, null, null, null, null, null);
        if (null != cursor) {
            //移动到第一个
            if (cursor.moveToFirst()) {
                do {
                    id = cursor.getString(0);
                    if (id.equals(songId)) {
                        data = cursor.getString(1);
                        break;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return data;
    }

    //查出数据表中共有多少首歌
    public int getDataCount() {
        SQLiteDatabase dateBase = DatabaseHelper.getInstance(mContext);
        // count(*) returns a single row holding the table size, so index is replaced by that
        // count.
        String sql = "select count(*) from " + TABLE_NAME;
        Cursor cursor = dateBase.rawQuery(sql, null);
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
