/*
 * Holds one video comment as read from the API: the author's display name, profile image address
 * and displayed text, all fixed at construction.
 */
package com.evlalor.player.entity;

/**
 * A comment on a video.
 */
public class Comment {

	private String authorName;
	private String avatarUrl;
	private String content;

	public Comment(String authorName, String avatarUrl, String content) {
		this.authorName = authorName;
		this.avatarUrl = avatarUrl;
		this.content = content;
	}

	public String getAuthorName() { return authorName; }
	public String getAvatarUrl() { return avatarUrl; }
	public String getContent() { return content; }
}
