package com.evlalor.player.util;

import android.app.Activity;

/**
 * Runs doInBackground on a worker thread, then onPostExecute on the UI thread unless cancel was
 * called first.
 */
public abstract class BackgroundTask {

	private final Activity activity;
	private volatile boolean cancelled;

	public BackgroundTask(Activity activity) {
		this.activity = activity;
	}

	protected abstract void doInBackground();

	protected void onPostExecute() {
	}

	public void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				doInBackground();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!cancelled) {
							onPostExecute();
						}
					}
				});
			}
		}).start();
	}

	public void cancel() {
		cancelled = true;
	}
}
