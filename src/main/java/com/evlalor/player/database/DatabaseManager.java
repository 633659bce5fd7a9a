/*
 * Keeps one process-wide SQLite connection to PlayTubeDb. It opens the connection lazily through a
 * private open helper, which creates the video, playlist and playlist-video tables on first use.
 * getDatabase must succeed before the static transaction helpers do anything, since both silently
 * skip their work while the shared connection is null or closed.
 */
package com.evlalor.player.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseManager {
    private static SQLiteDatabase database;
    private static SQLiteOpenHelper openHelper;

    /**
     * Synchronized so that concurrent first calls open only one connection. If opening throws, the
     * error is logged and the previous value, which may be null or a closed connection, is
     * returned.
     */
    public static synchronized SQLiteDatabase getDatabase(Context context) {
        // Open the database if it was never opened or has been closed
        if (database == null || !database.isOpen()) {
            try {
                openHelper = new DatabaseHelper(context);
                database = openHelper.getWritableDatabase();
                Log.i("open()", "DEV.LOG------------>Create db");
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("open()", "DEV.LOG------------>" + ex.getMessage());
            }
        }

        return database;
    }

    public static void beginTransaction() {
        if (database != null && database.isOpen()) {
            database.beginTransaction();
        }
    }

    public static void endTransaction() {
        if (database != null && database.isOpen()) {
            // Marks success unconditionally, so ending the transaction here commits whatever ran
            // since beginTransaction.
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }


    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, "PlayTubeDb", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            VideoDao.createTable(database);
            PlaylistDao.createTable(database);
            PlaylistVideoDao.createTable(database);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        }
    }
}
