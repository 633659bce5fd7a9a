package com.stream.download;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evlalor.player.entity.EvlaLorYoutube;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * One shared background downloader. getInstance hands out the same thread, and run clears it on
 * exit so the next call builds a new one.
 */
public class VideoDownloadThread extends Thread {

	private final String LOG_TAG = "VIRALLOG";
	private static VideoDownloadThread instance;
	// set by other threads while this one downloads
	private volatile EvlaLorYoutube currentVideo;
	private Intent statusIntent;
	private volatile boolean downloading = false;
	private boolean ended = false;
	private Context appContext;

	public VideoDownloadThread(Context context) {
		appContext = context.getApplicationContext();
		statusIntent = new Intent("action.update.download.status");
	}

	public static VideoDownloadThread getInstance(Context context) {
		if (instance == null) {
			instance = new VideoDownloadThread(context);
		}
		return instance;
	}

	@Override
	public void run() {
		super.run();
		// keeps retrying the current video until it succeeds or the download is stopped
		while (downloading && currentVideo != null) {
			downloadVideo(currentVideo);
		}
		Log.e(LOG_TAG, "-----------------  run() : stop download");
		// A finished Thread cannot be started again, so clearing the singleton lets getInstance
		// create a fresh one; a request that came in as the loop ended goes on to that one.
		synchronized (this) {
			instance = null;
			ended = true;
		}
		if (downloading && currentVideo != null) {
			getInstance(appContext).startDownload(currentVideo);
		}
	}

	private void downloadVideo(EvlaLorYoutube video) {
		Log.i(LOG_TAG, "-----------------  downloadVideoYoutube");
		String url = video.getSdUrl();
		boolean isSuccess = downloadFile(url, video.getVideoId());

		if (isSuccess) {
			Log.i(LOG_TAG, "-----------------  isSuccess : true");
			Intent updateDownload = new Intent("action.download.done.hehe");
			updateDownload.putExtra("SONG_TO_UPDATE_DOWNLOAD", video.getVideoId());
			appContext.sendBroadcast(updateDownload);
			appContext.sendBroadcast(new Intent("action.reload.playlist"));
			appContext.sendBroadcast(new Intent("action.change.to.play.local"));
			appContext.sendBroadcast(new Intent("action.download.complete"));
			// Only success ends the loop in run, unless another video was asked for meanwhile. A
			// failure leaves downloading true, so run calls downloadVideo again for the same video.
			synchronized (this) {
				if (currentVideo == video) {
					downloading = false;
				}
			}
		} else {
			Log.i(LOG_TAG, "PlayTube------------>isSuccess: false");
		}
		
	}

	private boolean downloadFile(String url, String videoId) {
		try {
			// Bails out before connecting if downloading was switched off or startDownload moved
			// on to another video.
			if (!downloading || !videoId.equals(currentVideo.getVideoId())) {
				// stop download
				return false;
			}
			int count;
			URL fileUrl = new URL(url);
			URLConnection connection = fileUrl.openConnection();
			connection.connect();

			int lengthOfFile = connection.getContentLength();
			long total = 0;
			InputStream inputStream = new BufferedInputStream(
					fileUrl.openStream(), 8192);
			OutputStream outputStream = new FileOutputStream(AppConstants.DOWNLOAD_DIR + videoId + ".mp4");
			
			int notifyPercent = 1;
			byte[] data = new byte[1024];
			appContext.sendBroadcast(new Intent("action.show.start.caching"));
			while ((count = inputStream.read(data)) != -1) {
				// Checked on every 1 KB chunk, so a stop or a switch of video takes effect
				// mid-transfer and the partial file is deleted.
				if (!downloading || !videoId.equals(currentVideo.getVideoId())) {
					// stop download
					FileUtils.deleteFile(AppConstants.DOWNLOAD_DIR + videoId + ".mp4");
					outputStream.flush();
					outputStream.close();
					inputStream.close();
					
					Log.i(LOG_TAG, "-----------------  Delete file download");
					return false;
				}
				total += count;
				// publishing the progress....
				int percent = (int) ((total * 100) / lengthOfFile);
				// Percent is total*100/lengthOfFile, e.g. 512000 of 2048000 bytes gives 25. A
				// broadcast goes out at 5, 10, 15 percent and so on, at most one per chunk, so a
				// large jump catches up over the next chunks.
				if (percent >= 5 * notifyPercent) {
					notifyPercent++;
					statusIntent.putExtra("percent", percent);
					appContext.sendBroadcast(statusIntent);
					Log.i(LOG_TAG, "downloaded : -- " + percent + " % -- " + currentVideo.getTitle());
				}
				// writing data to file
				outputStream.write(data, 0, count);
			}
			// flushing output
			outputStream.flush();
			// closing streams
			outputStream.close();
			inputStream.close();

			return true;

		} catch (Exception e) {
			Log.e(LOG_TAG, "-----------------  download error : " + e.getMessage());
			// Any exception removes the partial file and returns false, which makes run retry
			// while downloading is still set, after a pause.
			FileUtils.deleteFile(AppConstants.DOWNLOAD_DIR + videoId + ".mp4");
			try {
				Thread.sleep(3000);
			} catch (InterruptedException ignored) {
			}
			return false;
		}

	}

	/**
	 * Call this on the instance from getInstance. The shared thread is started only while still
	 * NEW; later calls just swap the target video, and the copy in progress abandons itself. Once
	 * the thread has ended, the request goes to a new one.
	 */
	public synchronized void startDownload(EvlaLorYoutube video) {
		if (ended) {
			getInstance(appContext).startDownload(video);
			return;
		}
		currentVideo = video;
		downloading = true;
		if(getState() == State.NEW){
			start();
		}
	}

	/**
	 * Passing false ends the loop in run, and an active transfer deletes its file at the next
	 * chunk.
	 */
	public void setDownloading(boolean isDownloading) {
		downloading = isDownloading;
	}
}
