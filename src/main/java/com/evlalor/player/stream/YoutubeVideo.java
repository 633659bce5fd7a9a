/*
 * Immutable pairing of a quality tier with its stream URL; both fields are set only in the
 * constructor and neither value is checked.
 */
package com.evlalor.player.stream;

import com.evlalor.player.stream.QualityTypes.Quality;

public class YoutubeVideo {

	private Quality videoQuality;
	private String streamingUrl;

	public YoutubeVideo(Quality videoQuality, String streamingUrl) {
		this.videoQuality = videoQuality;
		this.streamingUrl = streamingUrl;
	}

	public Quality getQuality() {
		return videoQuality;
	}

	public String getStreamingUrl() {
		return streamingUrl;
	}

	@Override
	public String toString() {
		return "YoutubeVideo [videoQuality=" + videoQuality + ", streamingUrl=" + streamingUrl + "]";
	}

}
