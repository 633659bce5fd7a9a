/*
 * Static helpers for playback. One turns a millisecond length into a minutes:seconds label. The
 * other two fill a video's stream URLs from a list of quality-tagged links. Both link methods
 * write into the video object passed in and return whether any link came back, and they prefer a
 * medium stream over a low one in the same way.
 */
package com.stream.download;

import android.content.Context;
import android.util.Log;

import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.stream.QualityTypes;
import com.evlalor.player.stream.YoutubeExtractor;
import com.evlalor.player.stream.YoutubeVideo;
import com.evlalor.player.util.SessionPrefs;

import java.util.List;

public class PlaybackUtils {

	/**
	 * Example: 3725000 ms gives 3725 s, which is 62 minutes and 5 seconds, shown as 62:05; zero or
	 * negative input gives 00:00.
	 */
	public static String formatDuration(long duration) {
		String result;

		if (duration <= 0)
			result = "00:00";
		else {
			long seconds = duration / 1000;
			// total minutes, hours are not split off
			int m = (int) (seconds / 60);
			int s = (int) (seconds % 60);

			result = String.format("%02d:%02d", m, s);
		}

		return result;
	}

	public static boolean fetchStreamLinks(final Context context, EvlaLorYoutube video) {
		boolean playBackAllowed = true;
		List<YoutubeVideo> streamLinks = null;
		// A parser setting of 0 picks extractLinks and any other value picks getJsonLinks; either
		// way there are up to three tries, stopping at the first non-empty list.
		if (SessionPrefs.getParserOnline(context) == 0) {
			for (int i = 0; i < 3; i++) {
				Log.i("VIRALLOG", "------------> get link by client : " + i);
				streamLinks = YoutubeExtractor.extractLinks(video.getVideoId(), SessionPrefs.getKeyYoutube(context));
				if (streamLinks.size() > 0) {
					Log.i("VIRALLOG", "-----------------  break");
					break;
				}
			}
		} else {
			for (int i = 0; i < 3; i++) {
				Log.i("VIRALLOG", "------------> get link by sever : " + i);
				streamLinks = YoutubeExtractor.getJsonLinks(video.getVideoId(), SessionPrefs.getKeyYoutube(context));
				if (streamLinks.size() > 0) {
					Log.i("VIRALLOG", "-----------------  break");
					break;
				}
			}
		}
		// Medium wins over Low whatever their order: for Low then Medium, Medium overwrites the
		// URL, and for Medium then Low, the flag keeps Medium. High always goes to its own field.
		boolean gotMedium = false;
		for (YoutubeVideo streamLink : streamLinks) {
			if (streamLink.getQuality() == QualityTypes.Quality.High) {
				video.setHighQualityUrl(streamLink.getStreamingUrl());
			}
			else if (streamLink.getQuality() == QualityTypes.Quality.Medium) {
				video.setStreamUrl(streamLink.getStreamingUrl());
				gotMedium = true;
			}
			else if (streamLink.getQuality() == QualityTypes.Quality.Low) {
				if (!gotMedium) {
					video.setStreamUrl(streamLink.getStreamingUrl());
				}
			}
		}
		// An empty result leaves the video's URLs as they were and reports failure.
		if (streamLinks.size() <= 0) {
			playBackAllowed = false;
		}
		return playBackAllowed;
	}
	
	/**
	 * Uses the same quality mapping as fetchStreamLinks, but with a single getJsonLinks call and
	 * no retries.
	 */
	public static boolean fetchLinksFromServer(final Context context, EvlaLorYoutube video) {
		boolean isSuccess = true;
		Log.e("VIRALLOG", "get link stream from server");
		List<YoutubeVideo> streamLinks = YoutubeExtractor.getJsonLinks(video.getVideoId(), SessionPrefs.getKeyYoutube(context));
		boolean gotMedium = false;
		for (YoutubeVideo streamLink : streamLinks) {
			if (streamLink.getQuality() == QualityTypes.Quality.High) {
				video.setHighQualityUrl(streamLink.getStreamingUrl());
			}
			else if (streamLink.getQuality() == QualityTypes.Quality.Medium) {
				video.setStreamUrl(streamLink.getStreamingUrl());
				gotMedium = true;
			}
			else if (streamLink.getQuality() == QualityTypes.Quality.Low) {
				if (!gotMedium) {
					video.setStreamUrl(streamLink.getStreamingUrl());
				}
			}
		}
		if (streamLinks.size() <= 0) {
			isSuccess = false;
		}
		return isSuccess;
	}
}
