package com.evlalor.player.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.evlalor.player.database.DatabaseManager;
import com.evlalor.player.database.PlaylistVideoDao;
import com.evlalor.player.database.VideoDao;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.entity.Playlist3;
import com.evlalor.player.entity.PlaylistVideo;
import com.evlalor.player.util.SessionPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * The local state of videos: favorites, history, cached files and the videos of local playlists.
 * A favorite or history entry takes the next value of its counter in SessionPrefs, so the newest
 * comes first in the lists. The list getters return null when nothing is stored.
 */
public class VideoRepository {

	private final Context context;
	private final VideoDao videoDao;
	private final PlaylistVideoDao playlistVideoDao;

	public VideoRepository(Context context) {
		this.context = context;
		SQLiteDatabase database = DatabaseManager.getDatabase(context);
		videoDao = new VideoDao(database);
		playlistVideoDao = new PlaylistVideoDao(database);
	}

	public EvlaLorYoutube getVideoById(String videoId) {
		return videoDao.getVideoByYoutubeId(videoId);
	}

	public List<EvlaLorYoutube> getAllVideos() {
		return videoDao.getVideosInPlaylists();
	}

	public ArrayList<EvlaLorYoutube> getFavoriteVideos() {
		return videoDao.getFavoriteVideos();
	}

	public ArrayList<EvlaLorYoutube> getVideoHistory() {
		return videoDao.getHistoryVideos();
	}

	public ArrayList<EvlaLorYoutube> getPlaylistVideos(Playlist3 playlist) {
		return videoDao.getVideosByPlaylist(playlist);
	}

	// Adds a row for the video unless one is stored
	public void storeVideo(EvlaLorYoutube video) {
		if (getVideoById(video.getVideoId()) == null) {
			videoDao.insertVideo(video);
		}
	}

	public void addToFavorites(EvlaLorYoutube video) {
		storeVideo(video);
		int value = SessionPrefs.getFavorite(context);
		SessionPrefs.setFavorite(context, value + 1);
		video.setFavorite(value);
		videoDao.updateFavorite(video);
	}

	public void removeFromFavorites(EvlaLorYoutube video) {
		video.setFavorite(0);
		videoDao.updateFavorite(video);
	}

	// Empties the favorites
	public void resetHistory() {
		videoDao.clearFavorites();
	}

	// Puts the video at the top of the history
	public void addToQueueEnd(EvlaLorYoutube video) {
		storeVideo(video);
		int value = SessionPrefs.getHistory(context);
		SessionPrefs.setHistory(context, value + 1);
		video.setHistory(value);
		videoDao.updateHistory(video, value);
	}

	// Takes the video out of the history
	public void addToQueueFront(EvlaLorYoutube video) {
		video.setHistory(0);
		videoDao.updateHistory(video, 0);
	}

	// Empties the history
	public void resetQueue() {
		videoDao.clearHistory();
	}

	// Sets the video's cached-file flag
	public void setQueuePosition(EvlaLorYoutube video, int downloaded) {
		storeVideo(video);
		video.setDownload(downloaded);
		videoDao.updateDownload(video, downloaded);
	}

	// Clears the video's cached-file flag
	public void deleteVideo(EvlaLorYoutube video) {
		video.setDownload(0);
		videoDao.clearDownload(video);
	}

	public void addToPlaylist(EvlaLorYoutube video, Playlist3 playlist) {
		storeVideo(video);
		playlistVideoDao.insertIfAbsent(new PlaylistVideo(playlist.getId(), video.getVideoId()));
	}

	// Takes the video out of the playlist
	public void linkVideoToPlaylist(EvlaLorYoutube video, Playlist3 playlist) {
		playlistVideoDao.deleteVideoFromPlaylist(video, playlist);
	}
}
