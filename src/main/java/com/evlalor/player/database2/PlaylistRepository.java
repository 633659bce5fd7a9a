package com.evlalor.player.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.evlalor.player.database.DatabaseManager;
import com.evlalor.player.database.PlaylistDao;
import com.evlalor.player.entity.Playlist3;

import java.util.ArrayList;

/**
 * The local playlists, newest first. A name is taken once: adding a taken name returns the id of
 * the playlist that has it.
 */
public class PlaylistRepository {

	private final PlaylistDao playlistDao;

	public PlaylistRepository(Context context) {
		SQLiteDatabase database = DatabaseManager.getDatabase(context);
		playlistDao = new PlaylistDao(database);
	}

	public long addPlaylist(Playlist3 playlist) {
		return playlistDao.insertPlaylist(playlist);
	}

	// Looks the playlist up by its name; null when no playlist has it
	public Playlist3 getPlaylistById(String name) {
		return playlistDao.getPlaylistByTitle(name);
	}

	public ArrayList<Playlist3> getAllPlaylists() {
		return playlistDao.getAllPlaylists();
	}
}
