/*
 * A link row that pairs a local playlist's row id with a video's site id. The video repository
 * builds one when it adds a video to a playlist.
 */
package com.evlalor.player.entity;

/**
 * One video of one local playlist.
 */
public class PlaylistVideo {

	private long playlistLocalId;
	private String youtubeIdVideo;

	public PlaylistVideo(long playlistLocalId, String youtubeIdVideo) {
		this.playlistLocalId = playlistLocalId;
		this.youtubeIdVideo = youtubeIdVideo;
	}

	public long getPlaylistLocalId() { return playlistLocalId; }
	public String getYoutubeIdVideo() { return youtubeIdVideo; }
}
