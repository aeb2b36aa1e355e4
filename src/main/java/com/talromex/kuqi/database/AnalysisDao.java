/*
 * Records timing samples for login, listen and download actions in the analysis table and keeps at
 * most five rows per action. add inserts a sample, reloads all rows of that action and deletes the
 * surplus from the front of that list. get reads rows for one action or for all of them, and
 * delete removes rows that match every column of a sample. All methods use the database handed out
 * by DatabaseHelper.getInstance, and the nested Analysis class is the row object passed between
 * them.
 */
package com.talromex.kuqi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

public class AnalysisDao {

    /**
     * Kept for every call, since each method fetches the database anew through it.
     */
    private Context mContext;

    public static final String TABLE_NAME = "analysis";

    public static final String COLUMN_ACTION = "action";

    public static final String COLUMN_DURATION = "duration";

    public static final String COLUMN_TIME = "time";

    public static final String COLUMN_SPEED = "speed";

    public static final String COLUMN_NETWORK = "network";

    /**
     * Plain row object that mirrors the table's five columns. It carries no row id, so rows are
     * identified only by their values.
     */
    public static class Analysis {

        /**
         * Action keys stored in the action column. They also act as the grouping for the five-row
         * cap in add.
         */
        public final static String ACTION_LOGIN = "login";

        public final static String ACTION_LISTEN = "listen";

        public final static String ACTION_DOWNLOAD = "download";

        private String action;

        private long duration;

        private String time;

        private long speed;

        private String network;

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public long getDuration() {
            return duration;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public long getSpeed() {
            return speed;
        }

        public void setSpeed(long speed) {
            this.speed = speed;
        }

        public String getNetwork() {
            return network;
        }

        public void setNetwork(String network) {
            this.network = network;
        }

        @Override
        public String toString() {
            return "Analysis [action=" + action + ", duration=" + duration + ", time=" + time
                    + ", speed=" + speed + ", network=" + network + "]";
        }

        /**
         * Returns the type name of the connected active network, such as WIFI or MOBILE, or the
         * fixed text Unkown when none is connected. Querying ConnectivityManager needs the
         * network-state permission.
         */
        public static String getActiveNetworkName(Context context) {
            ConnectivityManager connMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                return networkInfo.getTypeName();
            }

            return "Unkown";
        }

    }

    public AnalysisDao(Context context) {
        mContext = context;
    }

    public void add(Analysis analysis) {
        // Insert errors aren't raised: insert returns -1, and trimming still runs afterwards.
        SQLiteDatabase db = DatabaseHelper.getInstance(mContext);
        ContentValues values = new ContentValues();
        values.put(COLUMN_ACTION, analysis.getAction());
        values.put(COLUMN_DURATION, analysis.getDuration());
        values.put(COLUMN_TIME, analysis.getTime());
        values.put(COLUMN_SPEED, analysis.getSpeed());
        values.put(COLUMN_NETWORK, analysis.getNetwork());
        db.insert(TABLE_NAME, null, values);

        // Reads back every row of this action, including the new one, and deletes the first size
        // minus 5 of them in the order the query returns them. For example, with 7 rows, indices 0
        // and 1 are deleted, which leaves 5.
        ArrayList<Analysis> dataList = get(analysis.getAction());
        if (dataList.size() > 5) {
            // dataList is a snapshot, so its size stays fixed while rows are deleted from the
            // table.
            for (int i = 0; i < dataList.size() - 5; i++) {
                delete(dataList.get(i));
            }
        }
    }

    /**
     * Rows come back in whatever order the query gives, since there is no ordering clause. An
     * empty result gives an empty list, never null.
     */
    public ArrayList<Analysis> get(String action) {
        ArrayList<Analysis> dataList = new ArrayList<Analysis>();
        SQLiteDatabase db = DatabaseHelper.getInstance(mContext);
        Cursor cursor =
                db.query(TABLE_NAME, null, "action=?", new String[] {
                    action
                }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int actionIndex = cursor.getColumnIndex(COLUMN_ACTION);
                int durationIndex = cursor.getColumnIndex(COLUMN_DURATION);
                int timeIndex = cursor.getColumnIndex(COLUMN_TIME);
                int speedIndex = cursor.getColumnIndex(COLUMN_SPEED);
                int networkIndex = cursor.getColumnIndex(COLUMN_NETWORK);
                do {
                    long duration = cursor.getLong(durationIndex);
                    String time = cursor.getString(timeIndex);
                    long speed = cursor.getLong(speedIndex);
                    String network = cursor.getString(networkIndex);
                    Analysis analysis = new Analysis();
                    // The action is set from the parameter rather than read from the cursor; the
                    // selection guarantees the two are equal.
                    analysis.setAction(action);
                    analysis.setDuration(duration);
                    analysis.setTime(time);
                    analysis.setSpeed(speed);
                    analysis.setNetwork(network);
                    dataList.add(analysis);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return dataList;
    }

    /**
     * Same mapping as get(action), but over the whole table, reading the action from each row.
     */
    public ArrayList<Analysis> get() {
        ArrayList<Analysis> dataList = new ArrayList<Analysis>();
        SQLiteDatabase db = DatabaseHelper.getInstance(mContext);
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int actionIndex = cursor.getColumnIndex(COLUMN_ACTION);
                int durationIndex = cursor.getColumnIndex(COLUMN_DURATION);
                int timeIndex = cursor.getColumnIndex(COLUMN_TIME);
                int speedIndex = cursor.getColumnIndex(COLUMN_SPEED);
                int networkIndex = cursor.getColumnIndex(COLUMN_NETWORK);
                do {
                    String action = cursor.getString(actionIndex);
                    long duration = cursor.getLong(durationIndex);
                    String time = cursor.getString(timeIndex);
                    long speed = cursor.getLong(speedIndex);
                    String network = cursor.getString(networkIndex);
                    Analysis analysis = new Analysis();
                    analysis.setAction(action);
                    analysis.setDuration(duration);
                    analysis.setTime(time);
                    analysis.setSpeed(speed);
                    analysis.setNetwork(network);
                    dataList.add(analysis);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return dataList;
    }

    /**
     * Matches on all five values, so every row identical to the sample is deleted, not just one.
     */
    public void delete(Analysis analysis) {
        SQLiteDatabase db = DatabaseHelper.getInstance(mContext);
        StringBuffer sb = new StringBuffer();
        sb.append(COLUMN_ACTION).append("=? AND ").append(COLUMN_DURATION + "=? AND ")
                .append(COLUMN_TIME + "=? AND ")
                .append(COLUMN_SPEED + "=? AND ")
                .append(COLUMN_NETWORK + "=?");
        String selection = sb.toString();
        // A null action, time or network becomes the text "null" here. It then matches only rows
        // that hold that text, not rows where the column is SQL NULL.
        String[] selectionArgs = new String[] {
                String.valueOf(analysis.getAction()), String.valueOf(analysis.getDuration()),
                String.valueOf(analysis.getTime()), String.valueOf(analysis.getSpeed()),
                String.valueOf(analysis.getNetwork())
        };
        db.delete(TABLE_NAME, selection, selectionArgs);
    }
}
