/*
 * Persists sets of search options in the "search" table and rebuilds them as SearchOptions
 * objects. add writes the five fields of one option set, and get reads every row back. delete
 * removes only rows whose five fields all match, so the same five values identify a record for
 * both insert and removal.
 */
package com.talromex.kuqi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talromex.kuqi.controller.task.option.SearchOptions;

import java.util.ArrayList;

public class SearchOptionsDao {

    public static final String TABLE_NAME = "search";
    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_MODE = "mode";
    public static final String COLUMN_SCOPE = "scope";
    public static final String COLUMN_ORDER_TYPE = "order_type";
    public static final int MAX_COUNT_OF_SEARCH_OPTIONS_RECORD = 20;

    private Context mContext;

    public SearchOptionsDao(Context context) {
        mContext = context;
    }

    /**
     * Inserts without looking for an identical row, so adding the same options twice produces two
     * rows.
     */
    public void add(SearchOptions item) {
        SQLiteDatabase db = DatabaseHelper.getInstance(mContext);
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_LANGUAGE, item.getLanguage());
        cv.put(COLUMN_KEY, item.getKey());
        cv.put(COLUMN_MODE, item.getMode());
        cv.put(COLUMN_SCOPE, item.getScope());
        cv.put(COLUMN_ORDER_TYPE, item.getOrderType());
        db.insert(TABLE_NAME, null, cv);
    }

    /**
     * With no selection and no ORDER BY, every row comes back in whatever order the query yields.
     * Column indexes are resolved once, before the loop.
     */
    public ArrayList<SearchOptions> get() {
        ArrayList<SearchOptions> list = new ArrayList<SearchOptions>();
        SQLiteDatabase db = DatabaseHelper.getInstance(mContext);
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int c_language = cursor.getColumnIndex(COLUMN_LANGUAGE);
                int c_key = cursor.getColumnIndex(COLUMN_KEY);
                int c_mode = cursor.getColumnIndex(COLUMN_MODE);
                int c_scope = cursor.getColumnIndex(COLUMN_SCOPE);
                int c_order_type = cursor.getColumnIndex(COLUMN_ORDER_TYPE);
                do {
                    int language = cursor.getInt(c_language);
                    String key = cursor.getString(c_key);
                    int mode = cursor.getInt(c_mode);
                    int scope = cursor.getInt(c_scope);
                    int order_type = cursor.getInt(c_order_type);
                    // The key is passed through the constructor, while the numeric fields are set
                    // afterwards.
                    SearchOptions item = new SearchOptions(key);
                    item.setLanguage(language);
                    item.setMode(mode);
                    item.setScope(scope);
                    item.setOrderType(order_type);
                    list.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Builds "language=? AND key=? AND mode=? AND scope=? AND order_type=?" and binds the item's
     * values as strings. For example, language 1, key "abc", mode 0, scope 2 and order type 1 bind
     * {"1","abc","0","2","1"}. Every matching row is deleted, duplicates included.
     */
    public void delete(SearchOptions item) {
        SQLiteDatabase db = DatabaseHelper.getInstance(mContext);
        StringBuffer sb = new StringBuffer();
        sb.append(COLUMN_LANGUAGE).append("=?");
        sb.append(" AND ");
        sb.append(COLUMN_KEY).append("=?");
        sb.append(" AND ");
        sb.append(COLUMN_MODE).append("=?");
        sb.append(" AND ");
        sb.append(COLUMN_SCOPE).append("=?");
        sb.append(" AND ");
        sb.append(COLUMN_ORDER_TYPE).append("=?");
        String whereClause = sb.toString();
        String whereArgs[] = new String[]{String.valueOf(item.getLanguage()), item.getKey(),
                String.valueOf(item.getMode()), String.valueOf(item.getScope()),
                String.valueOf(item.getOrderType())};
        db.delete(TABLE_NAME, whereClause, whereArgs);
    }
}
