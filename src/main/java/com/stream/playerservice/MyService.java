/*
 * Plays a playlist of videos through one shared MediaPlayer. For each video it picks a cached
 * file, a stored stream URL, or a background link lookup as the source. Clients bind through
 * LocalBinder, set the playlist, and call playAt, playNext or playPrevious; playAt resets
 * per-video state and calls prepareMediaPlayer. The player callbacks then move playbackState and
 * broadcast intents that a UI can follow. Notification actions arrive through onStartCommand and
 * in-app broadcasts through actionReceiver. play, pause and seekTo run the player call on a new
 * thread that first checks, under the service lock, that the player is still the current one.
 */
package com.stream.playerservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.stream.download.AppConstants;
import com.stream.download.PlaybackUtils;
import com.stream.download.PlayerNotification;
import com.stream.download.VideoDownloadThread;
import com.stream.download.VolumePreferences;
import com.evlalor.player.database2.VideoRepository;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.stream.QualityTypes;
import com.evlalor.player.util.SessionPrefs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/**
 * Implementing every MediaPlayer listener lets this one object receive all player callbacks;
 * DOWNLOAD_DIR is reached through the implemented AppConstants interface.
 */
public class MyService extends Service implements
				MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
				MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
				MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
				MediaPlayer.OnVideoSizeChangedListener, AppConstants {
	
			/**
			 * Static, so it is shared by every instance of this class; it is null between
			 * releasePlayer and the next prepareMediaPlayer.
			 */
			public static MediaPlayer mediaPlayer;
			
			/**
			 * Read by getCurrentSong through playlistIndex and by the notification methods through
			 * currentIndex; playAt keeps both indices equal.
			 */
			public ArrayList<EvlaLorYoutube> playlist;
			
			/**
			 * Only the notification code reads this index, while getCurrentSong and next/previous
			 * use playlistIndex, so setCurrentIndex alone does not change which video plays.
			 */
			public int currentIndex;
			/**
			 * This is the service's own record of the player state, and calls are gated on it
			 * rather than on the player: END after release, IDLE while preparing, PREPARED after
			 * onPrepared, STARTED or PAUSED from play and pause, ERROR from onError.
			 */
			private PlaybackState playbackState = PlaybackState.END;
			private SurfaceHolder surfaceHolder;
			private VolumePreferences volumePreferences;
			
			/**
			 * Set only when a stored row exists, to the expected cached file path DOWNLOAD_DIR
			 * plus the video id plus ".mp4".
			 */
			private String currentUrl = "";
			
			/**
			 * resolveUrlForQuality switches on this field: High gives the HD URL, Medium the SD
			 * URL, and any other value an empty link.
			 */
			private QualityTypes.Quality quality = QualityTypes.Quality.High;
			
			/**
			 * Picks the fallback in resolveStreamUrl when resolveUrlForQuality yields nothing;
			 * setHighQuality keeps it paired with quality (true with High, false with Low).
			 */
			private boolean highQuality = true;
			
			/**
			 * Set to 0 by playAt, 100 when a cached file is played, and otherwise from the percent
			 * extra of download status broadcasts.
			 */
			private int downloadPercent = 0;
			
			private VideoDownloadThread downloadManager;
			
			private PlayerNotification notificationHelper;
			
			private boolean notificationEnabled;
			
			/**
			 * Set by onError and cleared only in playAt; while it is set, onCompletion does not
			 * start another video.
			 */
			private boolean errorOccurred = false;
			
			private LocalBinder binder = new LocalBinder();
			
			/**
			 * Returned from onBind so a bound client in the same process can call the service's
			 * public methods directly.
			 */
			public class LocalBinder extends Binder {
				public MyService getService() {
				return MyService.this;
			}
		}
		
			/**
			 * Holds the most recent link lookup thread; prepareMediaPlayer and stopPlayback
			 * interrupt it so a stale result is dropped.
			 */
			private Thread linkThread;
			
			/**
			 * Counts server retries inside fetchLinksAfterError; fetchLinksAndPlay resets it to 0
			 * for each new lookup.
			 */
			private int retryCount = 0;
			
			/**
			 * Keeps actionReceiver from being registered twice, since both onBind and
			 * onStartCommand register it, and lets onDestroy unregister it only once.
			 */
			private boolean receiverRegistered = false;
			
			private VideoRepository videoRepository;
			
			/**
			 * Only this class assigns these values; STOP is never assigned in the code shown.
			 */
			public static enum PlaybackState {
			IDLE, PREPARED, STARTED, PAUSED, STOP, END, ERROR
		}
		
		private final String logTag = "JONAS";
		
		@Override
		public void onCreate() {
			super.onCreate();
			notificationHelper = new PlayerNotification(getApplicationContext());
		}
		
		/**
		 * Neither constructor does any work; the notification helper is built in onCreate and the
		 * preferences and receiver in registerReceivers.
		 */
		public MyService() {
			
		}
		
		public MyService(Context context) {
			
		}
		
		public ArrayList<EvlaLorYoutube> getPlaylist() {
			return playlist;
		}
		
		public void setPlaylist(ArrayList<EvlaLorYoutube> playlist) {
			this.playlist = playlist;
		}
		
		public int getCurrentIndex() {
			return currentIndex;
		}
		
		public void setCurrentIndex(int currentIndex) {
			this.currentIndex = currentIndex;
		}
		
		/**
		 * Binding also registers the receivers, so a client that only binds still gets repeat,
		 * shuffle and download broadcasts handled.
		 */
		@Override
		public IBinder onBind(Intent i) {
			registerReceivers();
			return binder;
		}
		
		/**
		 * With START_STICKY the system may restart the service with a null intent, so the action
		 * is read only when an intent is present.
		 */
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			if (intent != null) {
				String action = intent.getAction();
				
				if (action != null && action.equals("action.notification.back")) {
					playPrevious();
					
				} else if (action != null && action.equals("action.notification.pause")) {
					// The pause action toggles: a STARTED player is paused and the notification is
					// redrawn as paused, while a PREPARED or PAUSED player is started and drawn as
					// playing.
					if (isActive()) {
						if (playbackState == PlaybackState.STARTED) {
							pause();
							notificationHelper.showNotification(getPlaylist().get(getCurrentIndex()), false);
							
						} else {
							play();
							notificationHelper.showNotification(getPlaylist().get(getCurrentIndex()), true);
						}
					}
					
				} else if (action != null && action.equals("action.notification.next")) {
					playNext();
					
				} else if (action != null && action.equals("action.notification.close")) {
					// The notification is removed and the player released before the finish
					// broadcast, so the activity closes with no sound left playing.
					cancelNotification();
					releasePlayer();
					sendBroadcast(new Intent("action.finish.activity"));
				}
			}
			
			// Registration runs on every start command; the receiverRegistered flag makes the
			// repeated calls no-ops.
			registerReceivers();
			return START_STICKY;
		}
		
		/**
		 * Builds VolumePreferences lazily and registers actionReceiver once for the in-app actions
		 * listed below.
		 */
		private void registerReceivers() {
			if (volumePreferences == null) {
				volumePreferences = new VolumePreferences(getApplicationContext());
			}
			
			if (!receiverRegistered) {
				IntentFilter filter = new IntentFilter();
				filter.addAction("action.media.repeat.on");
				filter.addAction("action.media.repeat.off");
				filter.addAction("action.media.shuffle.on");
				filter.addAction("action.media.shuffle.off");
				filter.addAction("action.quality.hd");
				filter.addAction("action.quality.sd");
				filter.addAction("action.change.to.play.local");
				filter.addAction("action.cancel.download");
				filter.addAction("action.update.download.status");
				filter.addAction("action.download.complete");
				filter.addAction("action.cant.find.link");
				filter.addAction("action.download.done.hehe");
				// From Android 13, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from
				// reaching this receiver; older versions use the plain registration.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(actionReceiver, filter);
				}
				receiverRegistered = true;
			}
		}
		
		/**
		 * Runs on the main thread; the repeat and shuffle branches set the flags directly and then
		 * again through the setters, which store the same value.
		 */
		private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				int percent = 0;
				
				if ("action.media.repeat.on".equals(action)) {
					isRepeat = true;
					Log.i(logTag, "isRepeat : " + isRepeat);
					setRepeatEnabled(true);
					
				} else if ("action.media.repeat.off".equals(action)) {
					isRepeat = false;
					Log.i(logTag, "isRepeat : " + isRepeat);
					setRepeatEnabled(false);
					
				} else if ("action.media.shuffle.on".equals(action)) {
					isShuffle = true;
					Log.i(logTag, "isShuffle : " + isShuffle);
					setShuffleEnabled(true);
					
				} else if ("action.media.shuffle.off".equals(action)) {
					isShuffle = false;
					Log.i(logTag, "isShuffle : " + isShuffle);
					setShuffleEnabled(false);
					
				} else if ("action.change.to.play.local".equals(action)) {
					// The position is read before prepareMediaPlayer, because that call releases
					// the player and later reads would return 0.
					if (mediaPlayer != null && mediaPlayer.isPlaying()) {
						int videoDuration = getCurrentPosition();
						prepareMediaPlayer(getPlaylist().get(playlistIndex));
						seekTo(videoDuration);
					}
					
				} else if ("action.cancel.download".equals(action)) {
					cancelDownload();
					
				} else if ("action.update.download.status".equals(action)) {
					// Download progress is recorded only while the download preference is 1; a
					// missing percent extra is stored as 0.
					if (SessionPrefs.getDownload(getApplicationContext()) == 1) {
						percent = intent.getIntExtra("percent", 0);
						setDownloadPercent(percent);
					}
					
				} else if ("action.download.complete".equals(action)) {
					if (SessionPrefs.getDownload(getApplicationContext()) == 1) {
						Toast.makeText(getApplicationContext(), "Cached complete", Toast.LENGTH_SHORT).show();
					}
					
				} else if ("action.download.done.hehe".equals(action)) {
					// The video id comes from the SONG_TO_UPDATE_DOWNLOAD extra; a video with no
					// stored row is ignored.
					String songId = intent.getStringExtra("SONG_TO_UPDATE_DOWNLOAD");
					EvlaLorYoutube storedSong;
					videoRepository = new VideoRepository(getApplicationContext());
					
					storedSong = videoRepository.getVideoById(songId);
					
					if (storedSong != null) {
						updateDownload(storedSong, getApplicationContext());
					}
				}
			}
		};
		
		/**
		 * Chooses a source in this order. A cached file is used when it exists and downloadStatus
		 * is 1, then a stream URL from resolveStreamUrl, then a background link lookup.
		 * prepareAsync returns at once, and the state stays IDLE until onPrepared. A source that
		 * cannot be set is reported as an error.
		 */
		private void prepareMediaPlayer(EvlaLorYoutube video) {
			Log.i(logTag, "-----------------  prepareMediaPlayer()");
			// An interrupted lookup ends without touching the player, so a replaced request
			// neither rebuilds nor fails the new one.
			if (linkThread != null) {
				linkThread.interrupt();
			}
			// Releasing first means at most one MediaPlayer exists at a time, and it also stops
			// the progress loop that reads the old player.
			releasePlayer();
			showNotification();
			mediaPlayer = new MediaPlayer();
			// Stays IDLE until onPrepared, so play, seekTo and getDuration refuse to touch the
			// player during preparation.
			playbackState = PlaybackState.IDLE;
			mediaPlayer.setLooping(false);
			
			if (volumePreferences == null) {
				VolumePreferences volumePreferences = new VolumePreferences(getApplicationContext());
				setVolume(volumePreferences.getVolume());
			} else {
				setVolume(volumePreferences.getVolume());
			}
			
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnInfoListener(this);
			mediaPlayer.setOnSeekCompleteListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			
			// A surface is attached only if a client has set one; otherwise the video plays with
			// audio only until setSurfaceHolder supplies a display.
			if (surfaceHolder != null) {
				try {
					mediaPlayer.setDisplay(surfaceHolder);
					
				} catch (Exception e) {
					e
							.printStackTrace();
				}
			}
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			try {
				VideoRepository videoRepository = new VideoRepository(getApplicationContext());
				EvlaLorYoutube song = videoRepository.getVideoById(video.getVideoId());
				
				// With no stored row there can be no cached file, so only a stream URL or a link
				// lookup remains.
				if (song == null) {
					Log.e(logTag, "-----------------  song = null");
					String streamUrl = resolveStreamUrl(video);
					
					if (TextUtils.isEmpty(streamUrl)) {
						Log.e(logTag, "-----------------  song = null - 1 : parseLinksAndPlay");
						fetchLinksAndPlay(video);
						
					} else {
						Log.e(logTag, "-----------------  song = null - 2 : setDataSource");
						mediaPlayer.setDataSource(this, Uri.parse(streamUrl));
						mediaPlayer.prepareAsync();
					}
					
				} else {
					// Cached copy of the video in the download folder
					currentUrl = DOWNLOAD_DIR + song.getVideoId() + ".mp4";
					
					// The file alone is not enough: the stored row must also report downloadStatus
					// 1, so a partial file left by a cancelled download is not played.
					if (new File(currentUrl).exists() && song.getDownloadStatus() == 1) {
						cancelDownload();
						Log.e(logTag, "-----------------  CHANGE TO PLAY LOCAL");
						
						setDownloadPercent(100);
						mediaPlayer.setDataSource(currentUrl);
						mediaPlayer.prepareAsync();
						
						// Makes play send a one-time buffer 100 broadcast, since a local file
						// needs no buffering.
						isLocalPlayback = true;
						
					} else {
						String streamUrl = resolveStreamUrl(video);
						
						if (TextUtils.isEmpty(streamUrl)) {
							Log.e(logTag, "-----------------  song # null - 1 : parseLinksAndPlay");
							fetchLinksAndPlay(video);
							
						} else {
							Log.e(logTag, "-----------------  song # null - 2 : setDataSource");
							mediaPlayer.setDataSource(this, Uri.parse(streamUrl));
							mediaPlayer.prepareAsync();
						}
					}
				}
				
			} catch (IllegalArgumentException e) {
				// Every failure while choosing or setting the source is reported as onError with
				// what 0 and extra 0, which sets the ERROR state and shows the error hint.
				e.printStackTrace();
				onError(mediaPlayer, 0, 0);
			} catch (SecurityException e) {
				e.printStackTrace();
				onError(mediaPlayer, 0, 0);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				onError(mediaPlayer, 0, 0);
			} catch (IOException e) {
				e.printStackTrace();
				onError(mediaPlayer, 0, 0);
			} catch (Exception e) {
				e.printStackTrace();
				onError(mediaPlayer, 0, 0);
			}
		}
		
		/**
		 * The lock is shared with the threads in play, pause and seekTo, so a player cannot be
		 * released while one of them is calling it.
		 */
		public synchronized void releasePlayer() {
			stopProgressTracking();
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
				playbackState = PlaybackState.END;
			}
		}
		
		/**
		 * Unlike releasePlayer, this also stops the background download and any pending link
		 * lookup.
		 */
		public void stopPlayback() {
			cancelDownload();
			if (linkThread != null) {
				linkThread.interrupt();
			}
			releasePlayer();
		}
		
		/**
		 * Created while the service is constructed, so the progress runnables run on the main
		 * thread.
		 */
		private Handler progressHandler = new Handler();
		private boolean progressTracking = false;
		private boolean stopRequested = false;
		
		/**
		 * Posts a single tick one second out; a tick schedules the next only while the state is
		 * STARTED and tracking is on, so the loop ends on its own after pause or error.
		 */
		private void scheduleProgressUpdate() {
			progressHandler
					.postDelayed(new Runnable() {
						@Override
						public void run() {
							// After shutdown a pending tick stops the service instead of reporting
							// progress.
							if (stopRequested) {
								stopSelf();
							}
							
							else {
								if (getPlaybackState() == PlaybackState.STARTED) {
									if (progressTracking) {
										// The saved position lets notifyMediaReady resume at the
										// same point after the player is rebuilt for a new surface
										// or quality.
										savedPosition = getCurrentPosition();
										scheduleProgressUpdate();
										sendBroadcast(new Intent("action.media.progress.updated"));
										
										// With no surface attached, each tick asks the UI to
										// supply one.
										if (surfaceHolder == null) {
											MyService.this.sendBroadcast(new Intent("action.update.surface.view"));
										}
									}
									
								}
							}
						}
					}, 1000);
		}
		
		/**
		 * The flag guards against starting a second chain of ticks while one is already running.
		 */
		private void startProgressTracking() {
			if (!progressTracking) {
				progressTracking = true;
				scheduleProgressUpdate();
			}
		}
		
		/**
		 * Removes every pending callback on this handler, which also drops the tick already
		 * queued.
		 */
		private void stopProgressTracking() {
			progressHandler.removeCallbacksAndMessages(null);
			progressTracking = false;
		}
					
		public PlaybackState getPlaybackState() {
			return playbackState;
		}
		
		/**
		 * Ignored unless a player exists in PREPARED, STARTED or PAUSED; the seek runs on a new
		 * thread that holds the service lock.
		 */
		public void seekTo(final int position) {
			if (mediaPlayer != null && isActive()) {
				final MediaPlayer player = mediaPlayer;
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						// skipped when the player was released or replaced meanwhile
						synchronized (MyService.this) {
							if (player != mediaPlayer) return;
							player.seekTo(position);
						}
						// Tracking is stopped once the seek is issued; onSeekComplete starts it
						// again, so no tick reports a position from before the seek.
						stopProgressTracking();
					}
				});
				thread.start();
			}
		}
		
		/**
		 * Set every second while playing and reset to 0 by playAt, so a new video is not seeked to
		 * the previous one's position.
		 */
		private int savedPosition = 0;
		
		/**
		 * Returns -1 without a player or outside PREPARED, STARTED and PAUSED, the states in which
		 * this class asks the player for its duration.
		 */
		public int getDuration() {
			if (mediaPlayer == null) return -1;
			
			if (this.playbackState == PlaybackState.PAUSED
					|| this.playbackState == PlaybackState.PREPARED
					|| this.playbackState == PlaybackState.STARTED) {

				return mediaPlayer.getDuration();
			}
			return -1;
		}
		
		/**
		 * Returns 0 instead of failing when there is no player, when it is not STARTED or PAUSED,
		 * or when the player throws.
		 */
		public int getCurrentPosition() {
			if (mediaPlayer == null) return 0;
			
			if (this.playbackState == PlaybackState.PAUSED || playbackState == PlaybackState.STARTED) {
				try {
					return mediaPlayer.getCurrentPosition();
					
				} catch (Exception e) {
					return 0;
				}
			}
			return 0;
		}
		
		/**
		 * True in PREPARED, STARTED and PAUSED, the states in which play and seekTo will act.
		 */
		public boolean isActive() {
			return this.playbackState == PlaybackState.PAUSED
					|| this.playbackState == PlaybackState.PREPARED
					|| this.playbackState == PlaybackState.STARTED;
		}
		
		public SurfaceHolder getSurfaceHolder() {
			return this.surfaceHolder;
		}
		
		/**
		 * Returns false only when no player exists; the holder is stored either way, so the next
		 * prepareMediaPlayer attaches it.
		 */
		public boolean setSurfaceHolder(SurfaceHolder surfaceHolder) {
			this.surfaceHolder = surfaceHolder;
			
			if (mediaPlayer != null) {
				Log.e(logTag, "changeSurfaceView : != null");
				
				if (this.surfaceHolder != null) {
					Log.i(logTag, "surfaceHolder not null");
					
					mediaPlayer.setDisplay(this.surfaceHolder);
					
				} else {
					Log.i(logTag, "surfaceHolder is null");
					// When the surface goes away, a non-zero HD preference rebuilds the player
					// without a display, and otherwise playback is paused.
					if (SessionPrefs.getHd(getApplicationContext()) != 0) {
						prepareMediaPlayer(getCurrentSong());
						
					} else {
						pause();
					}
				}
				
				if (surfaceHolder != null) {
					// A holder whose surface is missing or invalid cannot show video, so the
					// player is rebuilt; notifyMediaReady then seeks back to savedPosition.
					if (surfaceHolder.getSurface() == null || !surfaceHolder.getSurface().isValid()) {
						Log.i(logTag, "blaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
						
						prepareMediaPlayer(getCurrentSong());
						
						return true;
					}
				}
				
				return true;
				
			} else {
				Log.e(logTag, "changeSurfaceView : == null");
				
				return false;
			}
		}
		
		@Override
		public void onCompletion(MediaPlayer player) {
			Log.e(logTag, "-----------------  onCompletion  -------------------");
			
			// Without an earlier error, repeat re-plays the same index and otherwise the next item
			// starts. After an error nothing is queued.
			playbackState = PlaybackState.STARTED;
			
			if (!errorOccurred) {
				// Repeat is read from SessionPrefs here, not from the isRepeat field that the
				// repeat broadcasts set.
				if (SessionPrefs.getRepeat(getApplicationContext()) == 1) {
					playAt(playlistIndex);
					
				} else {
					playNext();
				}
			}
		}
		
		/**
		 * Only values from 1 to 99 are broadcast, so a start at 0 or a finished buffer at 100
		 * sends nothing.
		 */
		@Override
		public void onBufferingUpdate(MediaPlayer arg0, int percent) {
			if (percent > 0 && percent < 100) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setAction("action.media.buffering.updated");
				intent.putExtra("percentUpdate", percent);
				sendBroadcast(intent);
			}
		}
		
		/**
		 * Preparing does not start playback; a client is expected to call play after the ready
		 * broadcast.
		 */
		@Override
		public void onPrepared(MediaPlayer player) {
			playbackState = PlaybackState.PREPARED;
			Log.e(logTag, "-----------------  onPrepared");
			
			updateHistory();
			
			// A height of 0 means the video size is not known yet; onVideoSizeChanged sends the
			// ready broadcast later while the state is still PREPARED.
			if (mediaPlayer.getVideoHeight() > 0) {
				notifyMediaReady();
			}
		}
		
		/**
		 * Also called directly: with what 0 and extra 0 from prepareMediaPlayer's catch blocks,
		 * and with extra -10 when a link lookup fails. In the prepareMediaPlayer case mp may
		 * already be null.
		 */
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			errorOccurred = true;
			
			playbackState = PlaybackState.ERROR;
			stopProgressTracking();
			
			Log.e(logTag, "-----------------  onError : " + what + " " + extra);
			
			sendBroadcast(new Intent("action.show.error.hint"));
			// Returning true keeps MediaPlayer from calling onCompletion after this error, which
			// would mark the failed player as started. The errorOccurred flag set above also keeps
			// a completion from advancing the playlist, and only playAt clears it.
			return true;
		}
		
		/**
		 * Buffering start and end are passed to the UI as waiting and ready broadcasts; returning
		 * true marks every info event as handled.
		 */
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			Log.e(logTag, "-----------------  onInfo");
			
			if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
				Log.i(logTag, "-----------------  MEDIA_INFO_BUFFERING_START");
				
				sendBroadcast(new Intent("action.media.waiting.for.loading"));
				
			} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
				Log.i(logTag, "-----------------  MEDIA_INFO_BUFFERING_END");
				
				sendBroadcast(new Intent("action.media.ready"));
			}
			
			return true;
		}
		
		/**
		 * Paired with seekTo, which stops tracking; the progress loop resumes only once the seek
		 * has landed.
		 */
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			startProgressTracking();
		}
		
		/**
		 * Reports ready only while PREPARED, so size changes during playback do not repeat the
		 * ready broadcast or the seek to savedPosition.
		 */
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, final int width, final int height) {
			Log.e(logTag, "-----------------  onVideoSizeChanged");
			
			if (playbackState == PlaybackState.PREPARED) {
				notifyMediaReady();
			}
		}
		
		/**
		 * The same value goes to both channels; in ERROR the call is skipped.
		 */
		public void setVolume(float volume) {
			if (mediaPlayer != null && this.playbackState != PlaybackState.ERROR) {
				mediaPlayer.setVolume(volume, volume);
			}
		}
		
		/**
		 * When savedPosition is above 0, the rebuilt player is seeked there. For example, a player
		 * rebuilt for a new surface at 42000 ms resumes at 42000 instead of 0.
		 */
		private void notifyMediaReady() {
			Log.i(logTag, "-----------------  notifyMediaReadyToPlay");
			
			sendBroadcast(new Intent("action.media.ready"));
			
			if (savedPosition > 0) {
				mediaPlayer.seekTo(savedPosition);
			}
		}
		
		/**
		 * Releases the player before unregistering, and unregisters only if registered, since a
		 * second unregisterReceiver call would throw.
		 */
		@Override
		public void onDestroy() {
			super.onDestroy();
			releasePlayer();
			
			if (receiverRegistered) {
				unregisterReceiver(actionReceiver);
				receiverRegistered = false;
			}
		}
		
		
		/**
		 * Plays the loaded stream This will not work if the player has not been
		 * prepared.
		 * 
		 * @return boolean tells if it played or not
		 **/
		public boolean play() {
			boolean changed = false;
			// A player that is already playing is not started again, but the state and progress
			// tracking are still set and true is returned.
			if (mediaPlayer != null && isActive()) {
				if (!mediaPlayer.isPlaying()) {
					final MediaPlayer player = mediaPlayer;
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							synchronized (MyService.this) {
								if (player != mediaPlayer) return;
								player.start();
							}
							sendBroadcast(new Intent("action.media.controller.ui.reloaded"));
							
							if (isLocalPlayback) {
								sendBroadcast(new Intent("action.buffer.100"));
								isLocalPlayback = false;
							}
						}
						});
					thread.start();
				}
				// The state becomes STARTED on the calling thread before the worker thread has
				// called start, so getters report STARTED at once.
				playbackState = PlaybackState.STARTED;
				startProgressTracking();
				changed = true;
			}
			return changed;
		}
		
		/**
		 * Pauses the currently playing stream. Can't be called when stopped.
		 * 
		 * @return boolean tells if it paused or not
		 **/
		public boolean pause() {
			Log.i(logTag, "PAUSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSEEEEEEEEEEE");
			// Tracking stops even when nothing is paused; play restarts it.
			stopProgressTracking();
			boolean changed = false;
			if (this.playbackState == PlaybackState.STARTED && mediaPlayer != null) {
				// Only STARTED can be paused, and the state changes before the worker thread
				// pauses the player.
				playbackState = PlaybackState.PAUSED;
				
				final MediaPlayer player = mediaPlayer;
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						synchronized (MyService.this) {
							if (player != mediaPlayer) return;
							player.pause();
						}
						sendBroadcast(new Intent("action.media.controller.ui.reloaded"));
					}
				});
				
				thread.start();
				
				changed = true;
			}
			return changed;
		}
		
		/**
		 * The index that getCurrentSong, playNext and playPrevious use.
		 */
		private int playlistIndex = 0;
		
		/**
		 * Resets per-video state (download, error flag, percent, saved position, tracking) before
		 * building the player, so nothing from the previous video carries over.
		 */
		public void playAt(int position) {
			cancelDownload();
			sendBroadcast(new Intent("action.play.at.position"));
			errorOccurred = false;
			setDownloadPercent(0);
			ArrayList<EvlaLorYoutube> currentSongList = getPlaylist();
			int index;
			// Wrap around at both ends of the playlist
			if (currentSongList != null && currentSongList.size() > 0) {
				// Wraps around: in a list of 5, position 5 becomes 0 and position -1 becomes 4.
				if (position >= currentSongList.size()) {
					index = 0;
					
				} else if (position < 0) {
					index = currentSongList.size() - 1;
					
				} else {
					index = position;
				}
				
			} else {
				// With a null or empty list the position is kept as given and getCurrentSong
				// returns null.
				index = position;
			}
			sendBroadcast(new Intent("action.media.waiting.for.loading"));
			Log.i(logTag, "Position : " + index);
			setCurrentIndex(index);
			// Both indices are set so the notification and the playback code point at the same
			// video.
			this.playlistIndex = index;
			EvlaLorYoutube currentSong = getCurrentSong();
			if (currentSong != null) {
				insertSongIfMissing(currentSong);
				updateBookedStatus(currentSong);
			}
			
			stopProgressTracking();
			// Clearing the saved position before preparing keeps notifyMediaReady from seeking the
			// new video.
			savedPosition = 0;
			playbackState = PlaybackState.IDLE;
			sendBroadcast(new Intent("action.media.video.changed"));
			
			prepareMediaPlayer(getCurrentSong());
		}
		
		/**
		 * Does nothing on an empty list; with shuffle on, a random index is chosen and may be the
		 * current one.
		 */
		public void playPrevious() {
			if (getPlaylist() == null || getPlaylist().size() <= 0) return;
			
			if (getShuffleEnabled()) {
				playAt(randomBetween(0, getPlaylist().size() - 1));
				
			} else {
				playAt(playlistIndex - 1);
			}
		}
		
		/**
		 * Stepping past the last item wraps to 0 through playAt; shuffle works as in playPrevious.
		 */
		public void playNext() {
			if (getPlaylist() == null || getPlaylist().size() <= 0) return;
			
			if (getShuffleEnabled()) {
				playAt(randomBetween(0, getPlaylist().size() - 1));
				
			} else {
				playAt(playlistIndex + 1);
			}
		}
		
		/**
		 * Both bounds are inclusive: min 0 and max 4 gives nextInt(5) plus 0, a value from 0 to 4.
		 */
		public int randomBetween(int min, int max) {
			Random rand = new Random();
			return rand.nextInt((max - min) + 1) + min;
		}
		
		public boolean getNotificationEnabled() {
			return notificationEnabled;
		}
		
		public void setNotificationEnabled(boolean value) {
			notificationEnabled = value;
		}
		
		/**
		 * Also clears the enabled flag, so showNotification and hideNotification do nothing until
		 * it is set again.
		 */
		public void cancelNotification() {
			notificationHelper.cancelNotification();
			setNotificationEnabled(false);
		}
		
		/**
		 * Draws the playing form of the notification for the video at currentIndex, but only while
		 * notifications are enabled.
		 */
		public void showNotification() {
			if (getNotificationEnabled()) {
				notificationHelper.showNotification(getPlaylist().get(getCurrentIndex()), true);
			}
		}
		
		public void hideNotification() {
			if (getNotificationEnabled()) {
				notificationHelper.showNotificationWithThumbnail(getPlaylist().get(getCurrentIndex()), true);
			}
		}
		
		/**
		 * Returns null for a null or empty list; otherwise the item at playlistIndex.
		 */
		public EvlaLorYoutube getCurrentSong() {
			if (this.playlist == null || this.playlist.size() <= 0) return null;
			
			return this.playlist.get(this.playlistIndex);
		}
		
		/**
		 * Tries the link for the current quality first. If that is empty, high quality prefers HD
		 * and falls back to SD, and low quality uses SD in both branches. Example: with quality
		 * Low the first step returns an empty link, so highQuality false yields the SD URL.
		 */
		private String resolveStreamUrl(EvlaLorYoutube song) {
			String streamLink = "";
			
			if (song != null) {
				streamLink = resolveUrlForQuality(quality);
				
				if (TextUtils.isEmpty(streamLink)) {
					if (getHighQuality()) {
						if (!TextUtils.isEmpty(song.getHdUrl())) {
							streamLink = song.getHdUrl();
							
						} else {
							streamLink = song.getSdUrl();
						}
						
					} else {
						if (!TextUtils.isEmpty(song.getHdUrl())) {
							streamLink = song.getSdUrl();
							
						} else {
							streamLink = song.getSdUrl();
						}
					}
				}
			}
			return streamLink;
		}
				
		/**
		 * Switches on the quality field rather than the parameter, and takes URLs from
		 * getCurrentSong, not from the video being prepared.
		 */
		private String resolveUrlForQuality(final QualityTypes.Quality quality) {
			String link = "";
			EvlaLorYoutube currentSong = this.getCurrentSong();
			
			switch (this.quality) {
				case High:
					link = currentSong.getHdUrl();
					break;
					
				case Medium:
					link = currentSong.getSdUrl();
					break;
					
				default:
					break;
			}
			
			return link;
		}
		
		/**
		 * The field is assigned before the check, so the check uses the new quality; the player is
		 * rebuilt only when that quality has a non-empty link.
		 */
		public void setQuality(final QualityTypes.Quality quality) {
			if (this.quality != quality) {
				this.quality = quality;
				
				if (!TextUtils.isEmpty(resolveUrlForQuality(quality))) {
					prepareMediaPlayer(getCurrentSong());
				}
			}
			
		}
		
		/**
		 * Looks up links on a background thread. Playback and download start only when the HD URL
		 * contains "signature". Otherwise the server lookup is tried. A failure broadcasts that no
		 * link was found; a lookup that another video's replaced ends silently.
		 */
		private void fetchLinksAndPlay(final EvlaLorYoutube video) {
			sendBroadcast(new Intent("action.media.waiting.for.loading"));
			final Context context = getApplicationContext();
			// Starts each new lookup with a fresh retry budget for fetchLinksAfterError.
			retryCount = 0;
			
			linkThread = new Thread(new Runnable() {
				@Override
				public void run() {
					boolean getLinksStatus = PlaybackUtils.fetchStreamLinks(context, video);
					// The lookup blocks, so interruption is checked only after it returns; a
					// replaced request then ends without touching the player.
					if (Thread.currentThread().isInterrupted()) {
						return;
					}
					
					if (getLinksStatus) {
						if (linkThread != null && !linkThread.isInterrupted()) {
							linkThread = null;
						}
						
						Log.e(logTag, "getVideoStreamingUrls : true");
						
						if (!TextUtils.isEmpty(video.getHdUrl())) {
							// An HD link without "signature" is sent to the server lookup instead
							// of being played.
							if (!video.getHdUrl().contains("signature")) {
								Log.e(logTag, "signature - noooooooooo ");
								
								fetchLinksAfterError(video);
								
							} else {
								Log.e(logTag, "Abc : " + video.getHdUrl());
								Log.e(logTag, "signature - yes ");
								
								prepareMediaPlayer(video);
								startDownload(video);
							}
							
						} else {
							fetchLinksAfterError(video);
						}
						
					} else {
						Log.e(logTag, "getVideoStreamingUrls : false");
						
						// The error is raised only while the linkThread field is set and not
						// interrupted; the cannot-find-link broadcast is sent in any case.
						if (linkThread != null && !linkThread.isInterrupted()) {
							linkThread = null;
							
							onError(mediaPlayer, 0, -10);
						}
						sendBroadcast(new Intent("action.cant.find.link"));
					}
				}
			});
			linkThread.start();
			}
		
		/**
		 * Repeats the server lookup, at most three times in a row, while the HD link is non-empty
		 * and lacks "signature". An empty HD link goes straight to playback.
		 */
		private void fetchLinksAfterError(final EvlaLorYoutube video) {
			Log.e(logTag, "parser when errorrrrrrrrrr get from server ");
		
			final Context context = getApplicationContext();
			
			linkThread = new Thread(new Runnable() {
				@Override
				public void run() {
					boolean getLinksStatus = PlaybackUtils.fetchLinksFromServer(context, video);
					if (Thread.currentThread().isInterrupted()) {
						return;
					}
					
					if (getLinksStatus) {
						if (linkThread != null && !linkThread.isInterrupted()) {
							linkThread = null;
						}
						
						// Retry while the HD link has no signature
						if (!TextUtils.isEmpty(video.getHdUrl()) && !video.getHdUrl().contains("signature")
								&& retryCount++ < 3) {
							// With retryCount at 0, 1 and 2 the test passes and the lookup
							// repeats; at 3 it fails and the video is prepared with whatever link
							// it has.
							fetchLinksAfterError(video);
							
						} else {
							prepareMediaPlayer(video);
							startDownload(video);
						}
						
					} else {
						if (linkThread != null && !linkThread.isInterrupted()) {
							linkThread = null;
							
							onError(mediaPlayer, 0, -10);
						}
						
						sendBroadcast(new Intent("action.cant.find.link"));
					}
				}
			});
			linkThread.start();
		}
		
		/**
		 * Bound to the thread that creates the service; message 1 shows a broken link toast, 2 a
		 * no network toast, and any other code is consumed without a toast.
		 */
		private Handler toastHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				if (message.what == 1) {
					Toast.makeText(getApplicationContext(), "The video link is broken", Toast.LENGTH_SHORT).show();
					
				} else if (message.what == 2) {
					Toast.makeText(getApplicationContext(), "No Network", Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});
		
	public boolean getHighQuality() {
		return highQuality;
	}
	
	/**
	 * True maps to High and false to Low; with Low, resolveUrlForQuality returns an empty link, so
	 * resolveStreamUrl falls back to the SD URL.
	 */
	public void setHighQuality(boolean highQuality) {
		if (this.highQuality != highQuality) {
			this.highQuality = highQuality;
			
			QualityTypes.Quality newQuality;
			if (highQuality) {
				newQuality = QualityTypes.Quality.High;
				
			} else {
				newQuality = QualityTypes.Quality.Low;
			}
			
			// the rebuild below uses the new quality
			quality = newQuality;
			// getCurrentPosition returns 0 once the player is released, so the position is taken
			// before the rebuild.
			int videoDuration = getCurrentPosition();
			prepareMediaPlayer(getCurrentSong());
			seekTo(videoDuration);
		}
	}
	
	/**
	 * Raises stopRequested before releasing, so a tick that is already running calls stopSelf
	 * instead of reporting progress.
	 */
	public void shutdown() {
		stopRequested = true;
		releasePlayer();
		stopSelf();
	}
	
	public boolean getRepeatEnabled() {
		return isRepeat;
	}
	
	/**
	 * The repeat and shuffle flags are set by broadcasts and setters; playNext and playPrevious
	 * read shuffle through getShuffleEnabled.
	 */
	private boolean isRepeat = false;
	
	private boolean isShuffle = false;
	
	private boolean isLocalPlayback = false;
	
	public void setRepeatEnabled(boolean newValue) {
		isRepeat = newValue;
	}
	
	public boolean getShuffleEnabled() {
		return isShuffle;
	}
	
	public void setShuffleEnabled(boolean newValue) {
		isShuffle = newValue;
	}
	
	/**
	 * Runs on its own thread because of the repository calls. A video with no stored row is stored
	 * first and then added to the queue end. Both paths send the history broadcast.
	 */
	private void updateHistory() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				VideoRepository videoRepository = new VideoRepository(getApplicationContext());
				EvlaLorYoutube song = getCurrentSong();
				if (song == null) return;
				
				EvlaLorYoutube storedSong = videoRepository.getVideoById(song.getVideoId());
				
				if (storedSong == null) {
					Log.i(logTag, "Insert song to database before update history");
					videoRepository.storeVideo(song);
					videoRepository.addToQueueEnd(song);
					
					sendBroadcast(new Intent("com.hteck.playermusic.action.UPDATE_HISTORY"));
					
				} else {
					videoRepository.addToQueueEnd(storedSong);
					
					sendBroadcast(new Intent("com.hteck.playermusic.action.UPDATE_HISTORY"));
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Stores the video on a background thread only when no row with its id exists, so repeated
	 * plays do not store a second copy.
	 */
	private void insertSongIfMissing(final EvlaLorYoutube song) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				VideoRepository videoRepository = new VideoRepository(getApplicationContext());
				
				EvlaLorYoutube storedSong = videoRepository.getVideoById(song.getVideoId());
				
				if (storedSong == null) {
					videoRepository.storeVideo(song);
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Sends the booked on broadcast when the stored favorite value is above 0, and booked off when
	 * it is 0 or the video has no row; a negative value sends neither.
	 */
	private void updateBookedStatus(final EvlaLorYoutube song) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i(logTag, "-----------------  " + song.getTitle());
				VideoRepository videoRepository = new VideoRepository(getApplicationContext());
				
				EvlaLorYoutube storedSong = videoRepository.getVideoById(song.getVideoId());
				
				if (storedSong != null) {
					if (storedSong.getFavorite() == 0) {
						sendBroadcast(new Intent("action.booked.video.off"));
						
					} else if (storedSong.getFavorite() > 0) {
						sendBroadcast(new Intent("action.booked.video.on"));
					}
					
				} else {
					sendBroadcast(new Intent("action.booked.video.off"));
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Writes queue position 1 for the video on a background thread, using the context passed in; a
	 * null video is skipped.
	 */
	public void updateDownload(final EvlaLorYoutube song, final Context context) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (song != null) {
					VideoRepository videoRepository = new VideoRepository(context);
					videoRepository.setQueuePosition(song, 1);
					
					Log.i(logTag, "----------------- updateDownload() : " + song.getTitle());
				}
			}
		});
		
		thread.start();
	}
	
	/**
	 * Downloads only with a connected network and the download preference set to 1, using the
	 * shared VideoDownloadThread instance.
	 */
	private void startDownload(EvlaLorYoutube song) {
		if (isNetworkConnected(getApplicationContext()) && SessionPrefs.getDownload(getApplicationContext()) == 1) {
			Log.e(logTag, "-----------------  START DOWNLOAD : " + song.getTitle());
			
			downloadManager = VideoDownloadThread.getInstance(getApplicationContext());
			downloadManager.startDownload(song);
		}
	}
	
	/**
	 * Returns true as soon as any network reports CONNECTED, and false when the manager or its
	 * network list is missing.
	 */
	public static boolean isNetworkConnected(Context context) {
		boolean connected = false;
		
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (connectivityManager != null) {
			NetworkInfo[] networks = connectivityManager.getAllNetworkInfo();
			
			if (networks != null) {
				for (int i = 0; i < networks.length; i++) {
					if (networks[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		
		return connected;
	}
	
	/**
	 * Fetches the shared download instance each time, so it works even if startDownload never ran,
	 * and turns its downloading flag off.
	 */
	private void cancelDownload() {
		Log.e(logTag, "-----------------  CANCEL DOWNLOAD");
		downloadManager = VideoDownloadThread.getInstance(getApplicationContext());
		downloadManager.setDownloading(false);
	}
	
	public int getDownloadPercent() {
		return downloadPercent;
	}
	
	/**
	 * A plain store with no range check; only the service's own code sets it, to 0, to 100, or to
	 * a broadcast percent.
	 */
	public void setDownloadPercent(int downloadPercent) {
		this.downloadPercent = downloadPercent;
	}
}
