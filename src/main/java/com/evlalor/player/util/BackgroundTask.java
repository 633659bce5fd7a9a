package com.evlalor.player.util;

import android.app.Activity;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on one worker thread that all tasks share, one task at a time in the order
 * they were started, then onPostExecute on the UI thread unless cancel was called first.
 */
public abstract class BackgroundTask {

	private static final Executor WORKER = Executors.newSingleThreadExecutor();

	private final Activity activity;
	private volatile boolean cancelled;

	public BackgroundTask(Activity activity) {
		this.activity = activity;
	}

	protected abstract void doInBackground();

	protected void onPostExecute() {
	}

	public void start() {
		WORKER.execute(new Runnable() {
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
		});
	}

	public void cancel() {
		cancelled = true;
	}
}
