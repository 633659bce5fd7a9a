// Stand-in for the site's embedded player API (not served): initialize reports success, loading a video reports loading, loaded and started; no video is drawn.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Imitates the embedded player fragment with a black box and no video; unlike the library,
 * initialize ignores the developer key and calls onInitializationSuccess at once, before it
 * returns.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new FrameLayout(getActivity());
		view.setBackgroundColor(Color.BLACK);
		view.setMinimumHeight((int) (180 * getResources().getDisplayMetrics().density));
		return view;
	}

	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		listener.onInitializationSuccess(this, new Player(), false);
	}

	private static class Player implements YouTubePlayer {
		private PlayerStateChangeListener stateListener;
		private PlaybackEventListener playbackListener;
		private boolean released;
		private final Handler handler = new Handler(Looper.getMainLooper());

		// Reports each step a moment apart, on the main thread, as a player would
		@Override
		public void loadVideo(final String videoId) {
			if (released) {
				throw new IllegalStateException("This YouTubePlayer has been released");
			}
			handler.removeCallbacksAndMessages(null);
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (stateListener != null) stateListener.onLoading();
				}
			});
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (stateListener != null) stateListener.onLoaded(videoId);
				}
			}, 100);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (stateListener != null) stateListener.onVideoStarted();
					if (playbackListener != null) playbackListener.onPlaying();
				}
			}, 300);
		}

		/**
		 * The fullscreen, control-flag, style and playlist-listener setters do nothing in this
		 * stub, whereas the library's player applies them.
		 */
		@Override
		public void setFullscreen(boolean fullscreen) {
		}

		@Override
		public void setFullscreenControlFlags(int flags) {
		}

		@Override
		public void setPlayerStyle(PlayerStyle style) {
		}

		@Override
		public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
			stateListener = listener;
		}

		@Override
		public void setPlaybackEventListener(PlaybackEventListener listener) {
			playbackListener = listener;
		}

		@Override
		public void setPlaylistEventListener(PlaylistEventListener listener) {
		}

		@Override
		public void release() {
			released = true;
			handler.removeCallbacksAndMessages(null);
		}
	}
}
