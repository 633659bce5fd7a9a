/*
 * Stores local playlists as id and title rows in PlaylistLocal and reads them back as Playlist3
 * objects. Titles are compared ignoring case. Apostrophes become spaces on insert and lookup, so
 * insertPlaylist and getPlaylistByTitle agree on the stored form. getAllPlaylists joins
 * PlaylistAndVideo to report how many videos each playlist holds.
 */
package com.evlalor.player.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evlalor.player.entity.Playlist3;

import java.util.ArrayList;

/**
 * Data access object for playlist
 *
 */
public class PlaylistDao {

    public static void createTable(SQLiteDatabase database) {
        // Called from DatabaseHelper.onCreate. id is autoincremented and title has no unique
        // constraint, so title uniqueness is kept only by the NOT EXISTS checks in the insert and
        // update below.
        database.execSQL("CREATE TABLE PlaylistLocal(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "title TEXT " +
                ");");
    }

    private final SQLiteDatabase database;

    public PlaylistDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Insert playlist to database unless one with the same title exists
     *
     * @param playlistLocal the playlist
     * @return id of the playlist with that title, or 0
     */
    public int insertPlaylist(Playlist3 playlistLocal) {
        ContentValues values = new ContentValues();
        values.put("title", playlistLocal.getName().replaceAll("'"," "));
        String title = playlistLocal.getName().replaceAll("'"," ");
        // Inserts only when no title matches ignoring case, then reads the id back either way. For
        // example, with "Rock" stored, inserting "rock" adds nothing and returns the id of "Rock".
        String sql_playlist = "INSERT INTO PlaylistLocal(title) " +
                "SELECT ? " +
                "WHERE NOT EXISTS(SELECT * FROM PlaylistLocal WHERE title = ? COLLATE NOCASE);";
        database.execSQL(sql_playlist, new Object[]{title, title});
        int id = 0;
        String selectQuery = "SELECT * FROM PlaylistLocal WHERE title = ? COLLATE NOCASE";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{title});
        // If several rows match, the id of the last row read is kept; 0 is returned only when none
        // match.
        if (cursor.moveToFirst()) {
            do {
                id = cursor.getInt(cursor.getColumnIndex("id"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return id;
    }

    /**
     * delete playlist
     *
     * @param playlistLocal the playlist
     */
    public void deletePlaylist(Playlist3 playlistLocal) {
        try {
            // Removes only the playlist row; its PlaylistAndVideo entries are deleted by
            // PlaylistVideoDao.deleteByPlaylist.
            database.delete("PlaylistLocal", "id = " + playlistLocal.getId(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Update info playlist
     * @param playlistLocal  playlist info
     */
    public void updatePlaylist(Playlist3 playlistLocal) {
        ContentValues values = new ContentValues();
        values.put("title", playlistLocal.getName());
        try {
            // The NOT EXISTS clause also sees the row being renamed, so a rename that differs only
            // in case, such as "Rock" to "ROCK", updates nothing. Failures are logged, not thrown.
            database.update("PlaylistLocal", values, "id = "+playlistLocal.getId()+" AND NOT EXISTS(SELECT * FROM PlaylistLocal WHERE title = ? COLLATE NOCASE)", new String[]{playlistLocal.getName().replaceAll("'"," ")});

        } catch (Exception ex) {
            Log.e("updateBookmark()", "DEV.LOG------------>" + ex.getMessage());
        }
    }

    /**
     * Get all playlist exist in database
     * @return playlist list
     */
    public ArrayList<Playlist3> getAllPlaylists() {
         ArrayList<Playlist3> arrayPlaylistLocal = new ArrayList<>();
        // COUNT of the joined column ignores the NULLs produced by the LEFT JOIN, so a playlist
        // with no videos still appears, with count 0. Newest ids come first.
        String selectQuery = "SELECT COUNT(PlaylistAndVideo.playlistLocalId) as 'count', PlaylistLocal.id, PlaylistLocal.title FROM PlaylistLocal LEFT JOIN PlaylistAndVideo ON PlaylistLocal.id = PlaylistAndVideo.playlistLocalId GROUP BY PlaylistLocal.id ORDER BY PlaylistLocal.id DESC";
        Cursor cursor = database.rawQuery(selectQuery, null);
        Log.i("getAllPlaylistLocal()", "PlayTube------------>" + cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                Playlist3 playlistLocal = new Playlist3();
                playlistLocal.setId(cursor.getInt(cursor.getColumnIndex("id")));
                playlistLocal.setName(cursor.getString(cursor.getColumnIndex("title")));
                playlistLocal.setVideoCount(cursor.getInt(cursor.getColumnIndex("count")));
                arrayPlaylistLocal.add(playlistLocal);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return arrayPlaylistLocal;
    }

    public Playlist3 getPlaylistByTitle(String title) {
        Playlist3 playlistLocal = null;
        // Returns null when nothing matches; with several case-insensitive matches the last row
        // read wins.
        String selectQuery = "SELECT * FROM PlaylistLocal WHERE title = ? COLLATE NOCASE";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{title.replaceAll("'"," ")});
        if (cursor.moveToFirst()) {
            do {
                playlistLocal = new Playlist3();
                playlistLocal.setId(cursor.getInt(cursor.getColumnIndex("id")));
                playlistLocal.setName(cursor.getString(cursor.getColumnIndex("title")));

            } while (cursor.moveToNext());
        }
        cursor.close();
        return playlistLocal;
    }

}
