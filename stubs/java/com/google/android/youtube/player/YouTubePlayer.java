// Stand-in for the site's embedded player API (not served): initialize reports success, loading a video reports loading, loaded and started; no video is drawn.
package com.google.android.youtube.player;

/**
 * Declares the player, its style and error enums and its listener callbacks; this stub has fewer
 * methods and enum values than the library's interface.
 */
public interface YouTubePlayer {

	enum PlayerStyle { DEFAULT, MINIMAL }

	enum ErrorReason { UNKNOWN }

	interface Provider {
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	interface PlayerStateChangeListener {
		void onLoading();

		void onLoaded(String videoId);

		void onAdStarted();

		void onVideoStarted();

		void onVideoEnded();

		void onError(ErrorReason reason);
	}

	interface PlaybackEventListener {
		void onPlaying();

		void onPaused();

		void onStopped();

		void onBuffering(boolean isBuffering);

		void onSeekTo(int newPositionMillis);
	}

	interface PlaylistEventListener {
		void onPrevious();

		void onNext();

		void onPlaylistEnded();
	}

	void loadVideo(String videoId);

	void setFullscreen(boolean fullscreen);

	void setFullscreenControlFlags(int flags);

	void setPlayerStyle(PlayerStyle style);

	void setPlayerStateChangeListener(PlayerStateChangeListener listener);

	void setPlaybackEventListener(PlaybackEventListener listener);

	void setPlaylistEventListener(PlaylistEventListener listener);

	void release();
}
