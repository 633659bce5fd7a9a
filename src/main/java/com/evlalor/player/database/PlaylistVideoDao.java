package com.evlalor.player.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evlalor.player.entity.Playlist3;
import com.evlalor.player.entity.PlaylistVideo;
import com.evlalor.player.entity.EvlaLorYoutube;

/**
 * Data access object for the videos of local playlists
 *
 */
public class PlaylistVideoDao {

    /**
     * indexPlaylist grows with each insert. It records the order in which videos were added, which
     * VideoDao uses to list the newest first.
     */
    public static void createTable(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE PlaylistAndVideo(" +
                "playlistLocalId INTEGER, " +
                "indexPlaylist INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "youtubeIdVideo TEXT " +
                ");");
    }

    private final SQLiteDatabase database;

    /**
     * The DAO never opens or closes the handle; the caller owns its lifetime.
     */
    public PlaylistVideoDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Add a video to a local playlist unless it is already there
     *
     * @param playlistVideo the playlist and video pair
     */
    public void insertIfAbsent(PlaylistVideo playlistVideo) {
        ContentValues values = new ContentValues();
        values.put("youtubeIdVideo", playlistVideo.getYoutubeIdVideo());
        values.put("playlistLocalId", playlistVideo.getPlaylistLocalId());
        String youtubeIdVideo = String.valueOf(playlistVideo.getYoutubeIdVideo());
        // The existence check and the insert run as one statement, so this method never adds a
        // second row for the same playlist and video. Both placeholders take the same id.
        String sql_playlist = "INSERT INTO PlaylistAndVideo(playlistLocalId, youtubeIdVideo) " +
                "SELECT "+ playlistVideo.getPlaylistLocalId() +",? " +
                "WHERE NOT EXISTS(SELECT * FROM PlaylistAndVideo WHERE playlistLocalId = "+playlistVideo.getPlaylistLocalId()+" AND youtubeIdVideo = ?);";
        database.execSQL(sql_playlist, new Object[]{youtubeIdVideo, youtubeIdVideo});
    }

    /**
     * Detect video exist in local playlist
     *
     * @param playlistVideo the playlist and video pair
     * @return true if the video is in the playlist
     */
    public boolean containsVideo(PlaylistVideo playlistVideo) {
        String selectQuery = "SELECT * FROM PlaylistAndVideo WHERE youtubeIdVideo = ?" +
                " AND playlistLocalId = "+playlistVideo.getPlaylistLocalId();
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(playlistVideo.getYoutubeIdVideo())});
        boolean found = cursor.getCount() > 0;
        cursor.close();
        return found;
    }

    /**
     * Remove all videos of a playlist
     *
     * @param playlistLocal the playlist
     */
    public void deleteByPlaylist(Playlist3 playlistLocal) {
        try {
            // Removes every pairing for this playlist id. Failures are printed and swallowed, so
            // the caller cannot tell whether anything was deleted.
            database.delete("PlaylistAndVideo", "playlistLocalId = " + playlistLocal.getId(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteVideoFromPlaylist(EvlaLorYoutube youtubeVideo, Playlist3 playlistLocal) {
        try {
            // Only the pairing is removed; the video row in the video table stays.
            database.delete("PlaylistAndVideo", "playlistLocalId = " + playlistLocal.getId()+" AND youtubeIdVideo = ?", new String[]{String.valueOf(youtubeVideo.getVideoId())});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
