// Stand-in for the site's embedded player API (not served): initialize reports success, loading a video reports loading, loaded and started; no video is drawn.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
	SUCCESS
}
