/*
 * Persists video records in the video table and maps them to and from EvlaLorYoutube objects. The
 * per-video flags favorite, history and download are updated by YouTube id. The list queries pick
 * rows whose flag is positive and put higher values first. Playlist contents are read by joining
 * video.youtubeId to PlaylistAndVideo.youtubeIdVideo through SqlQueryBuilder. The multi-row
 * getters return null rather than an empty list when no row matches, and getVideoByYoutubeId
 * returns null for no match. Update and clear methods log exceptions instead of throwing them.
 */
package com.evlalor.player.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evlalor.player.entity.Playlist3;
import com.evlalor.player.entity.EvlaLorYoutube;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access object for video
 *
 */
public class VideoDao {

    public static void createTable(SQLiteDatabase database) {
        // Called from DatabaseHelper.onCreate. youtubeId has no unique constraint, so one video
        // can occupy several rows. The flag columns are plain integers, where 0 or NULL both count
        // as unset for the queries below.
        database.execSQL("CREATE TABLE video(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "youtubeId TEXT, " +
                "title TEXT, " +
                "duration INTEGER, " +
                "viewCount INTEGER, " +
                "author TEXT, " +
                "description TEXT, " +
                "rating TEXT, " +
                "likeCount INTEGER, " +
                "dislikeCount INTEGER, " +
                "favorite INTEGER, " +
                "history INTEGER, " +
                "download INTEGER, " +
                "playlistLocalId TEXT " +
                ");");
    }

    /**
     * Connection passed in by the caller; this DAO never opens or closes it.
     */
    private final SQLiteDatabase database;

    public VideoDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Insert info video
     *
     * @param video  video info
     * @return long  row id of the inserted video, or -1
     */
    public long insertVideo(EvlaLorYoutube video) {
        // history is not set here, so a new row has NULL history and stays out of getHistoryVideos
        // until updateHistory gives it a positive value.
        ContentValues values = new ContentValues();
        values.put("youtubeId", video.getVideoId());
        values.put("title", video.getTitle());
        values.put("duration", video.getDuration());
        values.put("viewCount", video.getViewCount());
        values.put("author", video.getPublisher());
        values.put("description", video.getDescription());
        values.put("rating", video.getRating());
        values.put("likeCount", video.getLikeCount());
        values.put("dislikeCount", video.getDislikeCount());
        // favorite is copied as is, so a video inserted with a positive favorite shows up in
        // getFavoriteVideos at once.
        values.put("favorite", video.getFavorite());
        values.put("download", video.getDownloadStatus());
        // playlistLocalId is a TEXT column in this table, unlike the INTEGER column of the same
        // name in PlaylistAndVideo.
        values.put("playlistLocalId", video.getPlaylistLocalId());
        // With CONFLICT_IGNORE, a failed insert returns -1 instead of throwing. Because id is the
        // only unique column and it is not supplied, repeated calls for one video add new rows.
        return database.insertWithOnConflict("video", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }


    /**
     * Update favorite flag info
     * @param video the video info
     */
    public void updateFavorite(EvlaLorYoutube video) {
        ContentValues values = new ContentValues();
        // The favorite value is stored as given. getFavoriteVideos lists rows above 0, largest
        // first, so the value also acts as a sort key.
        values.put("favorite", video.getFavorite());
        try {
            // Changes every row with this youtubeId. Exceptions are logged, not thrown.
            database.update("video", values, "youtubeId = ?", new String[]{String.valueOf(video.getVideoId())});
        } catch (Exception ex) {
            Log.e("updateBookmark()", "DEV.LOG------------>" + ex.getMessage());
        }
    }


    /**
     * Update download flag info
     *
     * @param video the video info
     * @param downloadFlag download flag info
     */
    public void updateDownload(EvlaLorYoutube video, int downloadFlag) {
        ContentValues values = new ContentValues();
        // Writes the flag to every row sharing this youtubeId, since youtubeId is not unique.
        values.put("download", downloadFlag);
        try {
            // If no row has this youtubeId, nothing changes and no error is raised; the
            // updated-row count from update is ignored.
            database.update("video", values, "youtubeId = ?", new String[]{String.valueOf(video.getVideoId())});
        } catch (Exception ex) {
            Log.e("updateBookmark()", "DEV.LOG------------>" + ex.getMessage());
        }
    }


    /**
     * Update history flag info
     *
     * @param youtube  the video info
     * @param history the history flag info
     */
    public void updateHistory(EvlaLorYoutube youtube, int history) {
        ContentValues values = new ContentValues();
        // Any positive value puts the video in getHistoryVideos, where larger values sort first; 0
        // hides it again, as clearHistory does for all rows.
        values.put("history", history);
        try {
            database.update("video", values, "youtubeId = ?", new String[]{String.valueOf(youtube.getVideoId())});
        } catch (Exception ex) {
            Log.e("updateBookmark()", "DEV.LOG------------>" + ex.getMessage());
        }
    }

    /**
     * Get video by video id
     * @param videoYoutubeId the YouTube id of the video
     * @return the video, or null if none is stored
     */
    public EvlaLorYoutube getVideoByYoutubeId(String videoYoutubeId) {
         EvlaLorYoutube myVideoYoutube = null;
        String selectQuery = "SELECT * FROM video WHERE youtubeId = ?";
        // String.valueOf turns a null id into the text "null", which matches only a row whose
        // youtubeId holds that text.
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(videoYoutubeId)});
        // Every matching row is mapped, but only the last one read is returned; null is returned
        // when nothing matches.
        if (cursor.moveToFirst()) {
            do {
                myVideoYoutube = new EvlaLorYoutube();
                myVideoYoutube.setVideoId(cursor.getString(cursor.getColumnIndex("youtubeId")));
                myVideoYoutube.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                myVideoYoutube.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
                myVideoYoutube.setViewCount(cursor.getInt(cursor.getColumnIndex("viewCount")));
                myVideoYoutube.setPublisher(cursor.getString(cursor.getColumnIndex("author")));
                myVideoYoutube.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                myVideoYoutube.setRating(cursor.getString(cursor.getColumnIndex("rating")));
                myVideoYoutube.setLikeCount(cursor.getInt(cursor.getColumnIndex("likeCount")));
                myVideoYoutube.setDislikeCount(cursor.getInt(cursor.getColumnIndex("dislikeCount")));
                // Flags are copied as their stored integers, so callers see the sort values and
                // not just on or off.
                myVideoYoutube.setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")));
                myVideoYoutube.setHistory(cursor.getInt(cursor.getColumnIndex("history")));
                myVideoYoutube.setDownload(cursor.getInt(cursor.getColumnIndex("download")));
                // id is the local row id, separate from the YouTube id kept in youtubeId.
                myVideoYoutube.setId(cursor.getInt(cursor.getColumnIndex("id")));
                // Read as a string because the column is TEXT.
                myVideoYoutube.setPlaylistLocalId(cursor.getString(cursor.getColumnIndex("playlistLocalId")));

            } while (cursor.moveToNext());
        }
        cursor.close();
        return myVideoYoutube;
    }

    /**
     * get all videos joined with their playlist entries
     * @return video list
     */
    public List<EvlaLorYoutube> getVideosInPlaylists() {
        List<EvlaLorYoutube> videoArrayList = new ArrayList<>();
        // Produces: select distinct * from video t1 left join PlaylistAndVideo t2 on t1.youtubeId
        // = t2.youtubeIdVideo. A video appears once per playlist entry, and once with empty join
        // columns if it is in no playlist.
        String selectQuery = SqlQueryBuilder.buildLeftJoinQuery("video", "PlaylistAndVideo", "youtubeId", "youtubeIdVideo");
        // No bind arguments are passed because the builder has already pasted every name into the
        // SQL.
        Cursor cursor = database.rawQuery(selectQuery, null);
        // An empty result gives null, not an empty list, so callers must check for null.
        if (cursor.moveToFirst()) {
            do {
                EvlaLorYoutube myVideoYoutube = new EvlaLorYoutube();
                myVideoYoutube.setVideoId(cursor.getString(cursor.getColumnIndex("youtubeId")));
                myVideoYoutube.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                myVideoYoutube.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
                myVideoYoutube.setViewCount(cursor.getInt(cursor.getColumnIndex("viewCount")));
                myVideoYoutube.setPublisher(cursor.getString(cursor.getColumnIndex("author")));
                myVideoYoutube.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                myVideoYoutube.setRating(cursor.getString(cursor.getColumnIndex("rating")));
                myVideoYoutube.setLikeCount(cursor.getInt(cursor.getColumnIndex("likeCount")));
                myVideoYoutube.setDislikeCount(cursor.getInt(cursor.getColumnIndex("dislikeCount")));
                myVideoYoutube.setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")));
                myVideoYoutube.setHistory(cursor.getInt(cursor.getColumnIndex("history")));
                myVideoYoutube.setDownload(cursor.getInt(cursor.getColumnIndex("download")));
                myVideoYoutube.setId(cursor.getInt(cursor.getColumnIndex("id")));
                // indexPlaylist comes from the joined PlaylistAndVideo row and is empty for videos
                // in no playlist.
                myVideoYoutube.setIndexPlaylist(cursor.getInt(cursor.getColumnIndex("indexPlaylist")));
                myVideoYoutube.setPlaylistLocalId(cursor.getString(cursor.getColumnIndex("playlistLocalId")));
                videoArrayList.add(myVideoYoutube);
            } while (cursor.moveToNext());
            cursor.close();
            return videoArrayList;
        } else {
            cursor.close();
            return null;
        }
    }

    /**
     * Get all video by local playlist
     * @param playlistLocal local playlist info
     * @return video list
     */
    public ArrayList<EvlaLorYoutube> getVideosByPlaylist(Playlist3 playlistLocal) {
        ArrayList<EvlaLorYoutube> videoArrayList = new ArrayList<>();
        // The ORDER BY clause rides on the value argument. For playlist id 7 this gives: where
        // t2.playlistLocalId = 7 ORDER BY t2.indexPlaylist DESC. indexPlaylist is autoincremented
        // per entry, so the most recently added videos come first.
        String selectQuery = SqlQueryBuilder.buildInnerJoinQuery("video", "PlaylistAndVideo", "youtubeId", "youtubeIdVideo", "playlistLocalId", playlistLocal.getId()+ " ORDER BY t2.indexPlaylist DESC");
        Cursor cursor = database.rawQuery(selectQuery, null);
        // A playlist with no matching entries returns null rather than the empty list created
        // above.
        if (cursor.moveToFirst()) {
            do {
                EvlaLorYoutube myVideoYoutube = new EvlaLorYoutube();
                myVideoYoutube.setVideoId(cursor.getString(cursor.getColumnIndex("youtubeId")));
                myVideoYoutube.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                myVideoYoutube.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
                myVideoYoutube.setViewCount(cursor.getInt(cursor.getColumnIndex("viewCount")));
                myVideoYoutube.setPublisher(cursor.getString(cursor.getColumnIndex("author")));
                myVideoYoutube.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                myVideoYoutube.setRating(cursor.getString(cursor.getColumnIndex("rating")));
                myVideoYoutube.setLikeCount(cursor.getInt(cursor.getColumnIndex("likeCount")));
                myVideoYoutube.setDislikeCount(cursor.getInt(cursor.getColumnIndex("dislikeCount")));
                myVideoYoutube.setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")));
                myVideoYoutube.setHistory(cursor.getInt(cursor.getColumnIndex("history")));
                // download is read back into setDownload, while insertVideo filled it from
                // getDownloadStatus; both go through the same download column.
                myVideoYoutube.setDownload(cursor.getInt(cursor.getColumnIndex("download")));
                myVideoYoutube.setId(cursor.getInt(cursor.getColumnIndex("id")));
                myVideoYoutube.setIndexPlaylist(cursor.getInt(cursor.getColumnIndex("indexPlaylist")));
                myVideoYoutube.setPlaylistLocalId(cursor.getString(cursor.getColumnIndex("playlistLocalId")));

                videoArrayList.add(myVideoYoutube);
            } while (cursor.moveToNext());
             cursor.close();
        } else {
            cursor.close();
            return null;
        }

        return videoArrayList;
    }

    /**
     * Get all favorite videos
     * @return array list video
     */
    public ArrayList<EvlaLorYoutube> getFavoriteVideos() {
        ArrayList<EvlaLorYoutube> videoArrayList = new ArrayList<>();

        // Example: rows with favorite 5, 2 and 0 give the 5 row, then the 2 row; 0 and NULL are
        // excluded.
        String selectQuery = "SELECT * FROM video WHERE favorite > 0 ORDER BY favorite DESC";
        Cursor cursor = database.rawQuery(selectQuery, null);
        // Returns null when no video is favorited.
        if (cursor.moveToFirst()) {
            do {
                EvlaLorYoutube myVideoYoutube = new EvlaLorYoutube();
                myVideoYoutube.setVideoId(cursor.getString(cursor.getColumnIndex("youtubeId")));
                myVideoYoutube.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                myVideoYoutube.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
                myVideoYoutube.setViewCount(cursor.getInt(cursor.getColumnIndex("viewCount")));
                myVideoYoutube.setPublisher(cursor.getString(cursor.getColumnIndex("author")));
                myVideoYoutube.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                myVideoYoutube.setRating(cursor.getString(cursor.getColumnIndex("rating")));
                myVideoYoutube.setLikeCount(cursor.getInt(cursor.getColumnIndex("likeCount")));
                myVideoYoutube.setDislikeCount(cursor.getInt(cursor.getColumnIndex("dislikeCount")));
                myVideoYoutube.setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")));
                myVideoYoutube.setHistory(cursor.getInt(cursor.getColumnIndex("history")));
                myVideoYoutube.setDownload(cursor.getInt(cursor.getColumnIndex("download")));
                myVideoYoutube.setId(cursor.getInt(cursor.getColumnIndex("id")));
                myVideoYoutube.setPlaylistLocalId(cursor.getString(cursor.getColumnIndex("playlistLocalId")));
                videoArrayList.add(myVideoYoutube);
            } while (cursor.moveToNext());
            // The cursor is closed on both branches, before the list or null is returned.
            cursor.close();
        } else {
            cursor.close();
            return null;
        }

        return videoArrayList;
    }

    /**
     * get history
     * @return video list
     */
    public ArrayList<EvlaLorYoutube> getHistoryVideos() {
        ArrayList<EvlaLorYoutube> videoArrayList = new ArrayList<>();

        // Same pattern as favorites, on the history column: with history values 9, 4 and 0, the
        // result holds the 9 row, then the 4 row.
        String selectQuery = "SELECT * FROM video WHERE history > 0  ORDER BY history DESC";
        Cursor cursor = database.rawQuery(selectQuery, null);
        Log.i("getVideoFavorite()", "PlayTube------------>" + cursor.getCount());
        // Returns null, not an empty list, when the history is empty.
        if (cursor.moveToFirst()) {
            do {
                EvlaLorYoutube myVideoYoutube = new EvlaLorYoutube();
                myVideoYoutube.setVideoId(cursor.getString(cursor.getColumnIndex("youtubeId")));
                myVideoYoutube.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                myVideoYoutube.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
                myVideoYoutube.setViewCount(cursor.getInt(cursor.getColumnIndex("viewCount")));
                myVideoYoutube.setPublisher(cursor.getString(cursor.getColumnIndex("author")));
                myVideoYoutube.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                myVideoYoutube.setRating(cursor.getString(cursor.getColumnIndex("rating")));
                myVideoYoutube.setLikeCount(cursor.getInt(cursor.getColumnIndex("likeCount")));
                myVideoYoutube.setDislikeCount(cursor.getInt(cursor.getColumnIndex("dislikeCount")));
                myVideoYoutube.setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")));
                myVideoYoutube.setHistory(cursor.getInt(cursor.getColumnIndex("history")));
                myVideoYoutube.setDownload(cursor.getInt(cursor.getColumnIndex("download")));
                myVideoYoutube.setId(cursor.getInt(cursor.getColumnIndex("id")));
                myVideoYoutube.setPlaylistLocalId(cursor.getString(cursor.getColumnIndex("playlistLocalId")));
                videoArrayList.add(myVideoYoutube);
            } while (cursor.moveToNext());
            cursor.close();
        } else {
            cursor.close();
            return null;
        }

        return videoArrayList;
    }


    /**
     * Reset the history flag of all videos
     *
     */
    public void clearHistory() {
        ContentValues values = new ContentValues();
        // Only the history column changes; favorite and download values survive the reset.
        values.put("history", 0);
        try {
            // A null where clause updates every row, so all videos drop out of getHistoryVideos
            // while the rows themselves are kept.
            database.update("video", values, null, null);

        } catch (Exception ex) {
            Log.e("updateBookmark()", "DEV.LOG------------>" + ex.getMessage());
        }
    }


    /**
     * Reset the favorite flag of all videos
     *
     */
    public void clearFavorites() {
        ContentValues values = new ContentValues();
        values.put("favorite", 0);
        try {
            // Resets every row, emptying getFavoriteVideos without deleting any video data.
            database.update("video", values, null, null);

        } catch (Exception ex) {
            Log.e("updateBookmark()", "DEV.LOG------------>" + ex.getMessage());
        }
    }

    /**
     * Reset the download flag of a video
     *
     * @param youtubeVideo  the video info
     */
    public void clearDownload(EvlaLorYoutube youtubeVideo) {
        ContentValues values = new ContentValues();
        values.put("download", 0);
        try {
            // Only rows for this youtubeId are reset, to 0; the videos stay in the table and in
            // any playlist.
            database.update("video", values, "youtubeId = ?", new String[]{String.valueOf(youtubeVideo.getVideoId())});
        } catch (Exception ex) {
            Log.e("deleteDownload()", "DEV.LOG------------>" + ex.getMessage());
        }
    }
}
