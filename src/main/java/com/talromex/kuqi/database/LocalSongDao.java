/*
 * Its constructor takes a Context and keeps none of it; the type holds no state.
 */
package com.talromex.kuqi.database;

import android.content.Context;

/**
 * Songs stored on the device. Its users only construct it; the downloaded songs are read through
 * DownloadedSongDao.
 */
public class LocalSongDao {

    public LocalSongDao(Context context) {
    }
}
