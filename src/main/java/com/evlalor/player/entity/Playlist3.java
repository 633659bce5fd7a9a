package com.evlalor.player.entity;

import java.io.Serializable;

/**
 * A local playlist: its row id, its unique name and the number of its videos.
 */
public class Playlist3 implements Serializable {

	private long id;
	private String name;
	private int videoCount;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public int getVideoCount() { return videoCount; }
	public void setVideoCount(int videoCount) { this.videoCount = videoCount; }
}
