/*
 * An immutable search result for a site playlist, filled by the search helper from a search hit's
 * snippet and from the id and item count of the playlist's details. getPlaylistId returns id here,
 * and the channel subclass overrides it to return its uploads playlist, so one getter gives the
 * playlist to load for both.
 */
package com.evlalor.player.entity;

import java.io.Serializable;

/**
 * A playlist of the site, as a search lists it.
 */
public class Playlist4 implements Serializable {

	private String id;
	private String title;
	private String author;
	private String published;
	private String thumbnailUrl;
	private int videoCount;

	public Playlist4(String id, String title, String author, String published, String thumbnailUrl, int videoCount) {
		this.id = id;
		this.title = title;
		this.author = author;
		this.published = published;
		this.thumbnailUrl = thumbnailUrl;
		this.videoCount = videoCount;
	}

	public String getId() { return id; }
	// The playlist whose videos this entry lists
	public String getPlaylistId() { return id; }
	public String getTitle() { return title; }
	public String getAuthor() { return author; }
	public String getPublished() { return published; }
	public String getThumbnailUrl() { return thumbnailUrl; }
	public int getVideoCount() { return videoCount; }
}
