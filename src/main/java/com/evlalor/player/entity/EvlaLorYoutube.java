/*
 * Carries one video between the API parser, the local database and the screens, and is Parcelable
 * so that it can travel in intents, as the related list does. The site fields come from the search
 * helper. favorite, history and download hold the local state that the video repository sets, and
 * copyFrom moves that state onto a fresh copy of the same video. The parcel constructor must read
 * every field in the same order and with the same type as writeToParcel writes it.
 */
package com.evlalor.player.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video of the site. videoId is the site's id; id is the row id of the local database.
 * favorite, history and download are the local state: 0 is off, and favorites and history list
 * the highest value first.
 */
public class EvlaLorYoutube implements Parcelable {

	/**
	 * This is the local row id. It has only a setter, but it is still carried through the parcel.
	 */
	private int id;
	private String videoId;
	private String title;
	private int duration;
	private int viewCount;
	private String publisher;
	private String description;
	private String rating;
	private int likeCount;
	private int dislikeCount;
	private int favorite;
	private int history;
	private int download;
	private int indexPlaylist;
	private String playlistLocalId;
	private String hdUrl;
	private String sdUrl;

	public EvlaLorYoutube() {
	}

	// Takes the local state of a stored copy of the same video
	public void copyFrom(EvlaLorYoutube other) {
		favorite = other.favorite;
		history = other.history;
		download = other.download;
	}

	public void setId(int id) { this.id = id; }
	public String getVideoId() { return videoId; }
	public void setVideoId(String videoId) { this.videoId = videoId; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public int getDuration() { return duration; }
	public void setDuration(int duration) { this.duration = duration; }
	public int getViewCount() { return viewCount; }
	public void setViewCount(int viewCount) { this.viewCount = viewCount; }
	public String getPublisher() { return publisher; }
	public void setPublisher(String publisher) { this.publisher = publisher; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getRating() { return rating; }
	public void setRating(String rating) { this.rating = rating; }
	public int getLikeCount() { return likeCount; }
	public void setLikeCount(int likeCount) { this.likeCount = likeCount; }
	public int getDislikeCount() { return dislikeCount; }
	public void setDislikeCount(int dislikeCount) { this.dislikeCount = dislikeCount; }
	public int getFavorite() { return favorite; }
	public void setFavorite(int favorite) { this.favorite = favorite; }
	public int getHistoryState() { return history; }
	public void setHistory(int history) { this.history = history; }
	public int getDownloadStatus() { return download; }
	public void setDownload(int download) { this.download = download; }
	public void setIndexPlaylist(int indexPlaylist) { this.indexPlaylist = indexPlaylist; }
	public String getPlaylistLocalId() { return playlistLocalId; }
	public void setPlaylistLocalId(String playlistLocalId) { this.playlistLocalId = playlistLocalId; }
	public String getHdUrl() { return hdUrl; }
	public void setHighQualityUrl(String hdUrl) { this.hdUrl = hdUrl; }
	public String getSdUrl() { return sdUrl; }
	public void setStreamUrl(String sdUrl) { this.sdUrl = sdUrl; }

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order here is the parcel format. Each value must be read back by the parcel
		// constructor at the same position and with the same type, or every later field comes out
		// shifted.
		out.writeInt(id);
		out.writeString(videoId);
		out.writeString(title);
		out.writeInt(duration);
		out.writeInt(viewCount);
		out.writeString(publisher);
		out.writeString(description);
		out.writeString(rating);
		out.writeInt(likeCount);
		out.writeInt(dislikeCount);
		out.writeInt(favorite);
		out.writeInt(history);
		out.writeInt(download);
		out.writeInt(indexPlaylist);
		out.writeString(playlistLocalId);
		out.writeString(hdUrl);
		out.writeString(sdUrl);
	}

	/**
	 * Mirrors writeToParcel field for field, so a new field has to be added to both methods at the
	 * same place.
	 */
	private EvlaLorYoutube(Parcel in) {
		id = in.readInt();
		videoId = in.readString();
		title = in.readString();
		duration = in.readInt();
		viewCount = in.readInt();
		publisher = in.readString();
		description = in.readString();
		rating = in.readString();
		likeCount = in.readInt();
		dislikeCount = in.readInt();
		favorite = in.readInt();
		history = in.readInt();
		download = in.readInt();
		indexPlaylist = in.readInt();
		playlistLocalId = in.readString();
		hdUrl = in.readString();
		sdUrl = in.readString();
	}

	/**
	 * Android looks up this static CREATOR field by name to rebuild parcelled videos, such as the
	 * lists the related screen puts in its broadcasts.
	 */
	public static final Parcelable.Creator<EvlaLorYoutube> CREATOR = new Parcelable.Creator<EvlaLorYoutube>() {
		@Override
		public EvlaLorYoutube createFromParcel(Parcel in) {
			return new EvlaLorYoutube(in);
		}

		@Override
		public EvlaLorYoutube[] newArray(int size) {
			return new EvlaLorYoutube[size];
		}
	};
}
