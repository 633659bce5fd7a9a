package com.evlalor.player.entity;

/**
 * A channel of the site: its videos are those of its uploads playlist.
 */
public class Playlist2 extends Playlist4 {

	private String uploadsPlaylistId;
	private int viewCount;

	public Playlist2(String id, String title, String published, String thumbnailUrl, int videoCount,
			String uploadsPlaylistId, int viewCount) {
		super(id, title, title, published, thumbnailUrl, videoCount);
		this.uploadsPlaylistId = uploadsPlaylistId;
		this.viewCount = viewCount;
	}

	@Override
	public String getPlaylistId() { return uploadsPlaylistId; }
	public int getViewCount() { return viewCount; }
}
