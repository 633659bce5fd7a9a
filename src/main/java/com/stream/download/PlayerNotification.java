/*
 * Builds and shows one ongoing playback notification with a custom layout. The layout holds the
 * title, a thumbnail, and back, play/pause, next and close buttons, whose taps go to MyService as
 * action intents. The two show paths differ only in which activity a tap on the notification body
 * opens. Each public show call posts at once with the cached thumbnail; a background thread then
 * fetches the video's thumbnail from i.ytimg.com and posts again if it decodes. All posts share
 * one notification id, so each replaces the last, and cancelNotification removes it.
 */
package com.stream.download;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.stream.activity.MainStreamActivity;
import com.stream.activity.StreamActivity;
import com.stream.playerservice.MyService;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player3.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

@SuppressLint("NewApi")
public class PlayerNotification {
	/**
	 * Every post and cancelNotification use this id, so the notification is updated in place
	 * instead of being stacked.
	 */
	private static int NOTIFICATION_ID = 1;
	public static boolean visible = false;
	private Context context;
	private NotificationManager notificationManager;
	private int progress = -1;
	/**
	 * Holds the last fetched thumbnail, shared across calls and written by the background threads.
	 * It stays null until a fetch succeeds or the fallback sets it, so the first notification may
	 * show no image.
	 */
	private Bitmap largeIcon;
	
	public PlayerNotification(Context c) {
		// Keeps the application context so this object can outlive the activity or service that
		// created it.
		this.context = c.getApplicationContext();
		notificationManager = (NotificationManager) 
				this.context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	public void showNotification(final EvlaLorYoutube youtube, final boolean isPlaying) {
		// Posts right away with whatever icon is cached, so the notification appears before the
		// network fetch finishes.
		showMainActivityNotification(youtube, largeIcon, isPlaying);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL("https://i.ytimg.com/vi/" + youtube.getVideoId() + "/hqdefault.jpg");
					// getContent yields the response as a stream. A network failure lands in the
					// IOException catch and leaves largeIcon as it was, while an image that cannot
					// be decoded sets it to null.
					InputStream thumbnail = (InputStream) url.getContent();
					largeIcon = BitmapFactory.decodeStream(thumbnail);
					thumbnail.close();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (largeIcon != null) {
					showMainActivityNotification(youtube, largeIcon, isPlaying);
				} else {
					// The launcher icon is only cached for later calls; the notification already
					// posted keeps its earlier image.
					largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
				}
			}
		}).start();
	}

	/**
	 * Uses the same two-step post as showNotification, but goes through showJellyBeanNotification
	 * and has no launcher-icon fallback when decoding fails.
	 */
	public void showNotificationWithThumbnail(final EvlaLorYoutube youtube, final boolean isPlaying) {
		showJellyBeanNotification(youtube, largeIcon, isPlaying);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL("https://i.ytimg.com/vi/" + youtube.getVideoId() + "/hqdefault.jpg");
					InputStream thumbnail = (InputStream) url.getContent();
					largeIcon = BitmapFactory.decodeStream(thumbnail);
					thumbnail.close();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (largeIcon != null) {
					showJellyBeanNotification(youtube, largeIcon, isPlaying);
				}
			}
		}).start();
	}
	
	public void showMainActivityNotification(EvlaLorYoutube youtube, Bitmap bitmap, boolean isPlaying) {
		Intent resultIntent = new Intent(context,MainStreamActivity.class);
		resultIntent.setAction(Intent.ACTION_MAIN);
		resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(MainStreamActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		// FLAG_UPDATE_CURRENT reuses any matching PendingIntent and replaces its extras. Tapping
		// the body opens MainStreamActivity through a launcher-style main intent.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 100, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT );
		
		// ----------------------------------------------------------------------
		
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
		// The middle button shows pause while playing and play while paused, but its click always
		// sends action.notification.pause, whatever the icon shows.
		remoteViews.setImageViewResource(R.id.pb_play, 
				isPlaying ? R.drawable.pb_pause_selector : R.drawable.pb_play_selector);
		remoteViews.setImageViewBitmap(R.id.thumb, bitmap);
		remoteViews.setTextViewText(R.id.song_name, youtube.getTitle());
		// Each button has its own action string and a request code from 1 to 4, so the four
		// service PendingIntents stay separate and each tap reaches MyService with the matching
		// action.
		ComponentName serviceName = new ComponentName(context, MyService.class);
		// Action custom for button
		Intent backIntent = new Intent("action.notification.back").setComponent(serviceName);
		remoteViews.setOnClickPendingIntent(R.id.pb_back, PendingIntent.getService(context, 1, backIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		Intent playIntent = new Intent("action.notification.pause").setComponent(serviceName);
		remoteViews.setOnClickPendingIntent(R.id.pb_play, PendingIntent.getService(context, 2, playIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		Intent nextIntent = new Intent("action.notification.next").setComponent(serviceName);
		remoteViews.setOnClickPendingIntent(R.id.pb_next, PendingIntent.getService(context, 3, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		Intent closeIntent = new Intent("action.notification.close").setComponent(serviceName);
		remoteViews.setOnClickPendingIntent(R.id.pb_close, PendingIntent.getService(context, 4, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		
		// ----------------------------------------------------------------------
		
		NotificationCompat.Builder builder = new 	NotificationCompat.Builder(context)
					.setContent(remoteViews)
					.setSmallIcon(R.drawable.ic_launcher)
					.setAutoCancel(false)
					.setContentIntent(resultPendingIntent)
					.setPriority(NotificationCompat.PRIORITY_MAX);
		
		Notification n = builder.build();
		 
		// If we are running on Jelly Bean, we need to manually set BigView
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			n.bigContentView = remoteViews;
		}
		
		// Ongoing means the user cannot swipe the notification away; it changes only through
		// cancelNotification or a later notify with this id.
		n.flags |= Notification.FLAG_ONGOING_EVENT;
		// Posting again with the same id replaces the visible notification, which is how the
		// thumbnail update appears.
		notificationManager.notify(NOTIFICATION_ID, n);
	}

	/**
	 * Differs from showMainActivityNotification only in its logging and in the body tap target,
	 * which is StreamActivity with request code 0; the buttons, layout and id are the same.
	 */
	public void showJellyBeanNotification(EvlaLorYoutube youtube, Bitmap bitmap, boolean isPlaying) {
		Log.i("VIRALLOG", "showNotificationForJellyBeanStreamActivity");
		Intent resultIntent = new Intent(context, StreamActivity.class);
		Log.i("VIRALLOG", "resultIntent : StreamActivity");
		resultIntent.setAction(Intent.ACTION_MAIN);
		resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(MainStreamActivity.class);
		Log.i("VIRALLOG", "addParentStack : StreamActivity");
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT );
		
		// ----------------------------------------------------------------------
		
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
		remoteViews.setImageViewResource(R.id.pb_play, 
				isPlaying ? R.drawable.pb_pause_selector : R.drawable.pb_play_selector);
		remoteViews.setImageViewBitmap(R.id.thumb, bitmap);
		remoteViews.setTextViewText(R.id.song_name, youtube.getTitle());
		
		ComponentName serviceName = new ComponentName(context, MyService.class);
		
		// Action custom for button
		Intent backIntent = new Intent("action.notification.back").setComponent(serviceName);
		remoteViews.setOnClickPendingIntent(R.id.pb_back, PendingIntent.getService(context, 1, backIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		Intent playIntent = new Intent("action.notification.pause").setComponent(serviceName);
		remoteViews.setOnClickPendingIntent(R.id.pb_play, PendingIntent.getService(context, 2, playIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		Intent nextIntent = new Intent("action.notification.next").setComponent(serviceName);
		remoteViews.setOnClickPendingIntent(R.id.pb_next, PendingIntent.getService(context, 3, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		Intent closeIntent = new Intent("action.notification.close").setComponent(serviceName);
		remoteViews.setOnClickPendingIntent(R.id.pb_close, PendingIntent.getService(context, 4, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		
		// ----------------------------------------------------------------------
		
		NotificationCompat.Builder builder = new 	NotificationCompat.Builder(context)
					.setContent(remoteViews)
					.setSmallIcon(R.drawable.ic_launcher)
					.setAutoCancel(false)
					.setContentIntent(resultPendingIntent)
					.setPriority(NotificationCompat.PRIORITY_MAX);
		
		Notification n = builder.build();
		 
		// If we are running on Jelly Bean, we need to manually set BigView
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			n.bigContentView = remoteViews;
		}
		
		n.flags |= Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(NOTIFICATION_ID, n);

	}

	/**
	 * Removes the notification posted under the shared id.
	 */
	public void cancelNotification() {
		notificationManager.cancel(NOTIFICATION_ID);
	}
}
