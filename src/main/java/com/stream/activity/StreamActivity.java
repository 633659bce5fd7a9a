/*
 * Runs a video player screen: a SurfaceView with overlay controls sits above a four-tab ViewPager,
 * and a bound MyService owns the media player and the playlist. onCreate calls setupAll, which
 * reads the song list and index from the intent and, when the index is in range, starts and binds
 * the service. onServiceConnected then either hands the list to the service and plays the index,
 * or, when the screen was opened from the controller, only resyncs the UI with what the service
 * already holds. After that, the service drives the screen through broadcasts that actionReceiver
 * maps onto progress, buffering, play state and playlist changes. Clicks and surface callbacks
 * call the service directly, and orientation switches between a fullscreen landscape layout and a
 * portrait layout with tabs.
 */
package com.stream.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.stream.download.AppConstants;
import com.stream.download.FileUtils;
import com.stream.download.PlaybackUtils;
import com.stream.download.TimeFormatter;
import com.stream.download.VolumePreferences;
import com.stream.fragment.PlaylistFragment;
import com.evlalor.player.fragment.RelatedFragment;
import com.stream.playerservice.MyService;
import com.evlalor.player.adapter.DetailPagerAdapter;
import com.evlalor.player.database2.PlaylistRepository;
import com.evlalor.player.database2.VideoRepository;
import com.evlalor.player.entity.Playlist3;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.fragment.BaseFragment;
import com.evlalor.player.fragment.CommentFragment;
import com.evlalor.player.fragment.InfoFragment;
import com.evlalor.player.util.AppUtils;
import com.evlalor.player.util.SessionPrefs;
import com.evlalor.player.widget.PagerSlidingTabStrip;
import com.evlalor.player3.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements AppConstants so DOWNLOAD_DIR can be used unqualified when building cache file paths.
 * It is its own SurfaceHolder callback and the click listener for every control wired in
 * findViews.
 */
public class StreamActivity extends ActionBarActivity implements SurfaceHolder.Callback, View.OnClickListener, AppConstants {
    /**
     * Tracks whether actionReceiver is registered, so registerActionReceiver adds it only once and
     * onDestroy unregisters it only when it was added.
     */
    private boolean receiverRegistered = false;

    public final String logTag = "PLAYER";
    private ViewPager viewPager;
    private DetailPagerAdapter pagerAdapter;
    private List<BaseFragment> fragments;
    private InfoFragment infoFragment;
    private RelatedFragment relatedFragment;
    private CommentFragment commentsFragment;
    private PlaylistFragment queueFragment;
    private PagerSlidingTabStrip tabStrip;
    private ActionBar actionBar;
    private RelativeLayout surfaceLayout;
    private LinearLayout seekbarLayout, viewPagerLayout;
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    private ProgressBar loadingBar;
    private LinearLayout topLayout;
    private SeekBar progressBar, voiceSeekBar;
    private TextView nowDurationView, durationView, songNameView;
    private RelativeLayout bottomLayout;
    private Button playPauseButton, prevButton, nextButton, qualityButton;
    private Button button360, button720;
    private Button shuffleButton, repeatButton, addToButton, shareButton, settingButton, voiceButton;
    private VideoRepository videoRepository;
    /**
     * Set by startPlayingVideo and pausePlayingVideo. onVideoChanged reads it so that a newly
     * selected video keeps the paused or playing state the user last chose.
     */
    private boolean paused = false;
    /**
     * Last duration read from the service. It is also the seek bar maximum and the base that
     * updateBufferProgress scales a percentage against.
     */
    private int duration = 0;
    int playPosition = 0;
    /**
     * True between surfaceChanged and surfaceDestroyed. The connection and broadcast paths give
     * the service the holder only while this is set.
     */
    private boolean surfaceReady = false;
    /**
     * Grows by tickInterval on each progress update and is reset to 0 by any click; the overlay
     * hides once it exceeds hideControlsDelay. With 1000 and 4000, the fourth update after a click
     * reaches 4000, which is not greater than the delay, so the controls hide on the fifth (5000 >
     * 4000).
     */
    private int controlsIdleTime = 0;
    private final int tickInterval = 1000;
    private final int hideControlsDelay = 4000;
    /**
     * True while the user drags the progress bar, so that polled positions don't pull the thumb
     * away from the finger.
     */
    private boolean seeking = false;
    /**
     * Read from the Click_controller extra. When true, the service already holds a playlist, so
     * onServiceConnected resyncs the UI instead of handing over a list and restarting playback,
     * and quality changes hide the loading bar at once.
     */
    private boolean fromController = false;
    /**
     * Set as soon as bindService is called, so onDestroy unbinds only a connection that was
     * requested.
     */
    private boolean serviceBound = false;
    /**
     * Playlist shown in the tabs and handed to the service, indexed by currentIndex. It is
     * replaced by the intent extras and by the stream.playing and stream.related broadcasts.
     */
    private ArrayList<EvlaLorYoutube> songList = new ArrayList<EvlaLorYoutube>();
    private boolean shuffleOn = false, repeatOn = false;
    private boolean hdQuality = true;
    /**
     * Orientation flag set in findViews and onConfigurationChanged; updateLayoutForOrientation
     * picks the fullscreen or the portrait layout from it.
     */
    private boolean landscape = false;
    int topPadding = 0;
    int spareCounter = 0;
    /**
     * Pixel width given to the seek bar container, taken from the landscape or the portrait
     * dimension.
     */
    int seekbarWidth = 0;
    private LinearLayout qualityLayout;
    /**
     * The builder and the dialog are shared by every dialog in the screen. dialog holds the most
     * recently created one, so the receiver and the menu handlers can dismiss it, and showing a
     * new dialog replaces the reference.
     */
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    private InputMethodManager inputMethodManager;
    private PlaylistRepository playlistRepository;
    private ArrayList<Playlist3> playlists;
    private CharSequence originalTitle, currentTitle;
    private AudioManager audioManager;
    DisplayMetrics displayMetrics;
    public List<EvlaLorYoutube> videoList;

    // Player
    private MyService playerService;
    /**
     * Position of the current video in songList. It comes from the intent or a broadcast, or is
     * read back from the service in onVideoChanged.
     */
    private int currentIndex;
    /**
     * Last computed cache file path: DOWNLOAD_DIR, then the video id, then .mp4.
     */
    private String cachePath = "";
    /**
     * Stores the player volume as a float; setupVolumeControl maps it to and from the 0 to 100
     * progress of voiceSeekBar.
     */
    private VolumePreferences volumePreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this window is visible, so the screen doesn't dim
        // during playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_stream);
        // Leaves MainStreamActivity.isInForeground true while this screen is open. onStop and
        // showNotificationAtMain act only when it is true, and closeAndReturn leaves it false.
        MainStreamActivity.isInForeground = false;
        MainStreamActivity.isInForeground = true;
        setupAll();
    }

    /**
     * Order matters. setupActionBar comes first because setTitle and the layout methods use
     * actionBar. findViews sets landscape and the views before setupViewPager and applyWindowFlags
     * use them. The receiver is registered before readIntentExtras starts the service.
     * setupMusicVolumeBar runs last, so its listener and its music-stream progress replace the
     * ones setupVolumeControl put on voiceSeekBar.
     */
    private void setupAll() {
        setupActionBar();
        findViews();
        setupViewPager();
        applyWindowFlags();
        registerActionReceiver();
        readIntentExtras();
        setupVolumeControl();
        setupMusicVolumeBar();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home button leaves the screen the same way as the close menu item,
        // through closeAndReturn and its slide animation.
        switch (item.getItemId()) {
            case android.R.id.home:
                closeAndReturn();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Adds FULLSCREEN and clears FORCE_NOT_FULLSCREEN; disableFullscreenFlags does the reverse, so
     * after either call only one of the two flags is set.
     */
    private void enableFullscreenFlags() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    private void disableFullscreenFlags() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Applies the window flags for the current orientation, then rebuilds the layout;
     * enterFullscreen and showPortraitLayout set the same flags again as their first step.
     */
    private void applyWindowFlags() {
        if (landscape) {
            enableFullscreenFlags();
        } else {
            disableFullscreenFlags();
        }
        updateLayoutForOrientation();
    }

    /**
     * Records the activity title in originalTitle and currentTitle before any setTitle call
     * replaces it, installs a transparent icon and up navigation, then hides the bar. Both
     * orientation layouts leave the bar hidden.
     */
    private void setupActionBar() {
        currentTitle = originalTitle = getTitle();
        actionBar = getSupportActionBar();
        actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Playing");
        actionBar.hide();
    }

    /**
     * Binds every view, wires this activity as click listener for the controls and the surface,
     * creates the repository and preference helpers, and reads the starting orientation. For an
     * orientation that is neither portrait nor landscape, landscape keeps its default false, so
     * the portrait layout is used.
     */
    private void findViews() {
        seekbarLayout = (LinearLayout) findViewById(R.id.layoutSeekbar);
        songNameView = (TextView) findViewById(R.id.tvSongName);
        topPadding = getResources().getDimensionPixelSize(R.dimen.top_padding);
        volumePreferences = new VolumePreferences(this);
        videoRepository = new VideoRepository(this);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            landscape = false;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
        }
        surfaceLayout = (RelativeLayout) findViewById(R.id.layoutSurfaceView);
        viewPagerLayout = (LinearLayout) findViewById(R.id.layoutViewpager);
        surfaceView = (SurfaceView) findViewById(R.id.activity_stream_player_surface);
        loadingBar = (ProgressBar) findViewById(R.id.activity_stream_pbLoading);
        topLayout = (LinearLayout) findViewById(R.id.layout_top);
        progressBar = (SeekBar) findViewById(R.id.skProgress);
        nowDurationView = (TextView) findViewById(R.id.tvNowDuration);
        durationView = (TextView) findViewById(R.id.tvDuration);
        addToButton = (Button) findViewById(R.id.btnAddto);
        shareButton = (Button) findViewById(R.id.btnShare);
        qualityLayout = (LinearLayout) findViewById(R.id.layoutQuality);
        button360 = (Button) findViewById(R.id.btn360);
        button720 = (Button) findViewById(R.id.btn720);
        bottomLayout = (RelativeLayout) findViewById(R.id.layout_bottom);
        shuffleButton = (Button) findViewById(R.id.btnShuffle);
        repeatButton = (Button) findViewById(R.id.btnRepeat);
        prevButton = (Button) findViewById(R.id.btnPrev);
        playPauseButton = (Button) findViewById(R.id.btnPlayPause);
        nextButton = (Button) findViewById(R.id.btnNext);
        settingButton = (Button) findViewById(R.id.btnSetting);
        voiceButton = (Button) findViewById(R.id.btnVoice);
        voiceSeekBar = (SeekBar) findViewById(R.id.skVoice);
        settingButton.setOnClickListener(this);
        qualityButton = (Button) findViewById(R.id.btnQuality);
        addToButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        qualityButton.setOnClickListener(this);
        button360.setOnClickListener(this);
        button720.setOnClickListener(this);
        surfaceView.setOnClickListener(this);
    }

    /**
     * Sends titles to the support action bar and remembers them in currentTitle. It reads
     * actionBar, so it works only after setupActionBar has run.
     */
    @Override
    public void setTitle(CharSequence title) {
        currentTitle = title;
        actionBar.setTitle(currentTitle);
    }

    /**
     * Creates the four tab fragments in the order info, related, comments, queue. loadFragments
     * later feeds each one through its field, not through its page index.
     */
    private void setupViewPager() {
        infoFragment = new InfoFragment();
        relatedFragment = new RelatedFragment();
        commentsFragment = new CommentFragment();
        queueFragment = new PlaylistFragment();
        fragments = new ArrayList<BaseFragment>();
        fragments.add(infoFragment);
        fragments.add(relatedFragment);
        fragments.add(commentsFragment);
        fragments.add(queueFragment);
        viewPager = (ViewPager) findViewById(R.id.activity_stream_view_pager);
        // The offscreen limit equals the fragment count, which is 4, so every page stays created
        // and can receive setVideo calls even when it is not on screen.
        viewPager.setOffscreenPageLimit(fragments.size());
        pagerAdapter = new DetailPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.layout_playing_tabs);
        tabStrip.setViewPager(viewPager);
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                return;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                return;
            }
        });
    }

    /**
     * Registers one receiver for the system minute tick and the player's custom actions. An action
     * missing here never reaches actionReceiver, so a new branch there needs a matching addAction.
     * The flag stops a second call from registering twice.
     */
    private void registerActionReceiver() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
            filter.addAction("action.media.buffering.updated");
            filter.addAction("action.media.completed");
            filter.addAction("action.media.error");
            filter.addAction("action.media.ready");
            filter.addAction("action.media.waiting.for.loading");
            filter.addAction("action.media.progress.updated");
            filter.addAction("action.media.video.changed");
            filter.addAction("action.media.controller.ui.reloaded");
            filter.addAction("action.update.surface.view");
            filter.addAction("action.media.play");
            filter.addAction("action.play.video.at.position");
            filter.addAction("action.media.repeat.on");
            filter.addAction("action.media.repeat.off");
            filter.addAction("action.reload.bookmark");
            filter.addAction("action.booked.video.on");
            filter.addAction("action.booked.video.off");
            filter.addAction("action.add.to.playlist");
            filter.addAction("action.exist.in.playlist");
            filter.addAction("action.add.to.favorite");
            filter.addAction("action.exist.in.favorite");
            filter.addAction("action.delete.from.favorite");
            filter.addAction("action.update.download.status");
            filter.addAction("action.change.to.play.local");
            filter.addAction("action.buffer.100");
            filter.addAction("action.play.stream");
            filter.addAction("action.show.error.hint");
            filter.addAction("action.show.start.caching");
            filter.addAction("action.play.at.position");
            filter.addAction("action.finish.activity");
            filter.addAction("action.stream.related");
            filter.addAction("action.stream.playing");
            registerReceiver(actionReceiver, filter);
            receiverRegistered = true;
        }
    }

    /**
     * When the HD session value is non-zero, the service is switched to notification mode; when it
     * is 0, playback is paused on stop. Both branches act only while
     * MainStreamActivity.isInForeground is true.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.i(logTag, "--------------- onStop() : Stream Activity : isHD = "
                + SessionPrefs.getHd(this));
        if (SessionPrefs.getHd(this) != 0) {
            showNotificationAtMain();
        } else {
            if (MainStreamActivity.isInForeground) {
                if (playerService != null) {
                    playerService.pause();
                }
            }
        }
    }

    /**
     * Treats the player as live when the static media player exists or the service state is
     * anything but END; because the test is an OR, a non-END state alone is enough. It then
     * enables the notification flag and calls hideNotification.
     */
    private void showNotificationAtMain() {
        Log.i(logTag, "showNotiAtMainActivity : Stream Activity");
        if (MainStreamActivity.isInForeground) {
            if (playerService != null) {
                if (MyService.mediaPlayer != null
                        || playerService.getPlaybackState() != MyService.PlaybackState.END) {
                    playerService.setNotificationEnabled(true);
                    playerService.hideNotification();
                }
            }
        }
    }

    // Cancels the player notification when the player setting is enabled
    private void resumeDownload() {
        if (SessionPrefs.getEnablePlayer(this) == 1) {
            if (playerService != null) {
                // Cancels only when the service reports the notification as enabled, which is the
                // flag showNotificationAtMain sets.
                if (playerService.getNotificationEnabled()) {
                    playerService.cancelNotification();
                }
            }
        }
    }

    /**
     * Unregisters the receiver and unbinds. The service was also started with startService, so
     * unbinding alone does not stop it, and playback can continue after this screen is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            unregisterReceiver(actionReceiver);
            receiverRegistered = false;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
        }
    }

    private void showStartCachingToast() {
        Toast.makeText(this, "Start caching ...", Toast.LENGTH_LONG).show();
    }

    /**
     * Called on each progress broadcast and once after connecting from the controller. It polls
     * duration and position from an active service, refreshes the bar and the labels, advances the
     * idle timer and installs the drag listener. While the service is missing or inactive, nothing
     * changes, including the timer.
     */
    private void updateProgress() {
        if (playerService != null) {
            if (playerService.isActive()) {
                duration = playerService.getDuration();
                progressBar.setMax(duration);
                durationView.setText(TimeFormatter.formatTime(playerService.getDuration()));
                playPosition = playerService.getCurrentPosition();
                // the thumb and time stay where the user drags them
                if (!seeking) {
                    nowDurationView.setText(TimeFormatter.formatTime(playPosition));
                    progressBar.setProgress(playPosition);
                }
                // Each call counts as one tick of 1000, however often the service actually sends
                // progress broadcasts.
                controlsIdleTime += tickInterval;
                if (controlsIdleTime > hideControlsDelay) {
                    hideControls();
                }
                // A new listener is set on every tick and replaces the previous one, so the drag
                // handling always reads the current field values.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // seeking is cleared before the seek so the next poll drives the thumb again.
                    // The released progress is in the same units as the duration used as the bar
                    // maximum, so it goes straight to the service.
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        seeking = false;
                        seekTo(progressBar.getProgress(), progressBar.getProgress());
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                        seeking = true;
                    }

                    // While dragging, the label follows the thumb. Progress changes made by
                    // polling are ignored here because seeking is false then.
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (seeking)
                            nowDurationView.setText(PlaybackUtils.formatDuration(progress));
                    }
                });
            }
        }
    }

    /**
     * Turns a buffer percentage into seek bar units by scaling the current duration. Example:
     * duration 240000 and percent 25 give 240000 * 25 / 100 = 60000. Multiplying first keeps
     * integer precision, the product is an int, and a duration of 0 leaves the secondary bar at 0.
     */
    private void updateBufferProgress(int percent) {
        if (playerService != null) {
            duration = playerService.getDuration();
        }
        int secondaryProgress = duration * percent / 100;
        progressBar.setSecondaryProgress(secondaryProgress);
    }

    /**
     * Takes the target position and the progress to display separately; its one caller,
     * onStopTrackingTouch, passes the same value for both.
     */
    private void seekTo(int seekTo, int progress) {
        playerService.seekTo(seekTo);
        progressBar.setProgress(progress);
        nowDurationView.setText(PlaybackUtils.formatDuration(progress));
    }

    /**
     * Precondition: playerService is non-null and its current index lies inside songList, because
     * both are used before the null check below. The method refreshes the label, the title and the
     * tabs, then restores the play state.
     */
    private void onVideoChanged() {
        currentIndex = playerService.getCurrentIndex();
        songNameView.setText(songList.get(currentIndex).getTitle());
        setTitle(songList.get(currentIndex).getTitle());
        loadFragments();
        if (playerService != null) {
            if (playerService.getCurrentSong() != null) {
                if (playerService.isActive()) {
                    // Reapplies the user's last choice: a screen that was paused keeps the new
                    // video paused, otherwise the video starts playing.
                    if (paused) {
                        pausePlayingVideo();
                    } else {
                        startPlayingVideo();
                    }
                }
                updatePlayIcon();
            }
        }
    }

    /**
     * Reached from the ready broadcast, the play button and onVideoChanged. Only an active service
     * is told to play, but the loading bar is hidden in every case.
     */
    public void startPlayingVideo() {
        loadingBar.setVisibility(View.GONE);
        if (playerService != null) {
            if (playerService.isActive()) {
                Log.i(logTag, " ");
                Log.i(logTag, "startPlayingVideo");
                playerService.play();
                playPauseButton.setBackgroundResource(R.drawable.video_icon_selector_playpause);
                // Duration is read again here because the ready broadcast can be the first point
                // at which the service knows it; the bar maximum follows it.
                duration = playerService.getDuration();
                progressBar.setMax(duration);
                durationView.setText(TimeFormatter.formatTime(playerService.getDuration()));
                loadingBar.setVisibility(View.GONE);
                paused = false;
            }
        }
    }

    /**
     * Pauses an active service, switches to the play icon and records paused, so onVideoChanged
     * keeps later videos paused too. It also shows the loading bar, which startPlayingVideo or the
     * controller reload broadcast hides again.
     */
    public void pausePlayingVideo() {
        if (playerService != null) {
            if (playerService.isActive()) {
                Log.i(logTag, " ");
                Log.i(logTag, "pausePlayingVideo");
                playerService.pause();
                loadingBar.setVisibility(View.VISIBLE);
                Log.i(logTag, "------------------------------pausePlayingVideo : visible");
                playPauseButton.setBackgroundResource(R.drawable.video_icon_selector_play);
                paused = true;
            }
        }
    }

    /**
     * Registers the surface callbacks, then starts and binds MyService. Until onServiceConnected
     * replaces it with the instance from the binder, playerService holds the locally constructed
     * MyService, and surface callbacks that fire first go to that instance. Because the service
     * was started as well as bound, it outlives the binding.
     */
    private void startPlaybackService() {
        initSurfaceView();
        playerService = new MyService(this);
        Intent playIntent = new Intent(this, MyService.class);
        startService(playIntent);
        bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    /**
     * STARTED shows the pause-style icon and PAUSED shows the play icon; every other state leaves
     * the icon as it is.
     */
    protected void updatePlayIcon() {
        if (playerService != null) {
            switch (playerService.getPlaybackState()) {
                case STARTED:
                    playPauseButton.setBackgroundResource(R.drawable.video_icon_selector_playpause);
                    break;
                case PAUSED:
                    playPauseButton.setBackgroundResource(R.drawable.video_icon_selector_play);
                    break;
                case ERROR:
                    Log.i(logTag, "-----------------  case ERROR");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Marks the surface usable and passes the stored holder to the service. The field and the
     * argument are the same holder, because initSurfaceView registered on surfaceView's own
     * holder; after surfaceDestroyed has nulled the field, only the log line runs.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceReady = true;
        if (playerService != null && surfaceHolder != null) {
            playerService.setSurfaceHolder(surfaceHolder);
        } else {
            Log.e(logTag, "Service is null");
        }
    }

    /**
     * Hands the holder over only when its surface is already valid. surfaceReady is set by
     * surfaceChanged, which always follows creation.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (playerService != null) {
            if (holder.getSurface() != null && holder.getSurface().isValid()) {
                playerService.setSurfaceHolder(surfaceHolder);
            }
        }
    }

    /**
     * Detaches the holder only if the service still uses this one, so a holder installed elsewhere
     * is not cleared. The field is then nulled, which makes onResume call initSurfaceView again.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (playerService != null && playerService.getSurfaceHolder() == surfaceHolder) {
            playerService.setSurfaceHolder(null);
        } else {
            Log.i(logTag, "surfaceDestroyed - Not same surface, don't do anything");
        }
        surfaceHolder = null;
    }

    /**
     * Takes the view's holder and registers this activity for its callbacks. Before API 11 the
     * push-buffer surface type is set, which older releases needed for a media player to render
     * into the surface.
     */
    private void initSurfaceView() {
        surfaceHolder = surfaceView.getHolder();
        Log.i(logTag, "-----------------  initSurfaceView()");
        if (Build.VERSION.SDK_INT < 11) {
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        surfaceHolder.addCallback(this);
    }

    /**
     * Reads the list under key_list_Song and the index under key_position, which defaults to 0.
     * The service is started only when the index is inside the list, so a missing list or a bad
     * index leaves the screen without a player. The repeat, shuffle and quality flags are read
     * only when opened from the controller; otherwise they keep false, false and true.
     */
    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromController = extras.getBoolean("Click_controller", false);
            if (fromController) {
                repeatOn = extras.getBoolean("repeat", false);
                shuffleOn = extras.getBoolean("shuffle", false);
                hdQuality = extras.getBoolean("hd_quality", true);
            }
            songList = getIntent().getParcelableArrayListExtra("key_list_Song");
            currentIndex = extras.getInt("key_position");
            if (isValidPosition(songList, currentIndex)) {
                Log.i(logTag, "Intent => Playlist : " + songList.size());
                Log.i(logTag, "Intent => Position : " + currentIndex);
                Log.i(logTag, "Intent => Song     : " + songList.get(currentIndex).getTitle());
                setTitle(songList.get(currentIndex).getTitle());
                songNameView.setText(songList.get(currentIndex).getTitle());
                startPlaybackService();
            }
        }
    }

    /**
     * Builds the error dialog with Cancel and a Feedback button. Feedback opens a chooser for a
     * mailto intent whose subject ends with the app label. The dialog is stored in dialog so later
     * broadcasts can dismiss it.
     */
    private void showErrorDialog() {
        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(R.string.dialog_hint_2));
        dialogBuilder.setMessage(getString(R.string.error_hint_1));
        dialogBuilder.setNegativeButton("Cancel", null);
        dialogBuilder.setPositiveButton("Feedback", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", "feedback@support.example", null));
                intent.putExtra(Intent.EXTRA_SUBJECT,
                        "Feedback " + getAppName(getApplicationContext()));
                startActivity(Intent.createChooser(intent, "Send email..."));
            }
        });
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Null-safe range check. For a list of 3, positions 0 to 2 pass and -1 or 3 fail. Every index
     * taken from an intent goes through it before it is used.
     */
    private static boolean isValidPosition(List<EvlaLorYoutube> list, int position) {
        return list != null && position >= 0 && position < list.size();
    }

    /**
     * Resolves the application label through its resource id from the application info.
     */
    private static String getAppName(Context context) {
        int stringId = context.getApplicationInfo().labelRes;
        return context.getString(stringId);
    }

    /**
     * Stores the bound service and gives it the playlist. The surface is attached only if a holder
     * exists and surfaceChanged has already run; otherwise surfaceChanged attaches it later.
     * onServiceConnected calls this just before playAt, so the service has the list before it is
     * asked to play an index.
     */
    private void attachPlayer(MyService service, ArrayList<EvlaLorYoutube> newItems) {
        playerService = service;
        songList = newItems;
        playerService.setPlaylist(songList);
        if (surfaceHolder != null) {
            if (surfaceReady) {
                playerService.setSurfaceHolder(surfaceHolder);
            }
        }
        Log.i(logTag, "------------- SET SERVICE ------------------ ");
        if (playerService != null) {
            ArrayList<EvlaLorYoutube> playlist = new ArrayList<EvlaLorYoutube>();
            playlist = (ArrayList<EvlaLorYoutube>) playerService.getPlaylist();
            playerService.getCurrentIndex();
        }
    }

    /**
     * Receives the bound service; a disconnect nulls the reference, so every later call site
     * checks it before use.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
        }

        // Everything after storing the service depends on surfaceHolder, which initSurfaceView set
        // before binding; if surfaceDestroyed has cleared it, the connection only stores the
        // service. From the controller, the service keeps its list and the UI is resynced through
        // onVideoChanged; otherwise the intent's list is handed over and playback starts at
        // currentIndex.
        public void onServiceConnected(ComponentName name, IBinder binder) {
            playerService = ((MyService.LocalBinder) binder).getService();
            if (surfaceHolder != null) {
                Log.e(logTag, "-----------------  onServiceConnected()");
                updateRepeatButton();
                if (fromController) {
                    resumeDownload();
                    loadingBar.setVisibility(View.GONE);
                    // surfaceReady decides whether the surface can be attached now or must wait
                    // for surfaceChanged. Only the ready path polls progress first; both paths end
                    // in onVideoChanged.
                    if (surfaceHolder != null && surfaceReady) {
                        playerService.setSurfaceHolder(surfaceHolder);
                        updateProgress();
                        onVideoChanged();
                    } else {
                        Log.e(logTag, "Surface is null");
                        onVideoChanged();
                    }
                } else {
                    if (playerService != null) {
                        attachPlayer(playerService, songList);
                        playerService.playAt(currentIndex);
                    }
                }
            }
        }
    };

    /**
     * Repeat mode is kept in SessionPrefs: values 0, 1 and 2 select the no-repeat, repeat-one and
     * repeat-all icons, and any other value leaves the icon unchanged. It also refreshes the
     * buffered part of the bar from the service's download percentage, so onResume and the
     * connection restore both.
     */
    private void updateRepeatButton() {
        if (SessionPrefs.getRepeat(this) == 0) {
            repeatButton.setBackgroundResource(R.drawable.video_icon_repeat_no_normal);
        } else if (SessionPrefs.getRepeat(this) == 1) {
            repeatButton.setBackgroundResource(R.drawable.video_icon_repeat_1_normal);
        } else if (SessionPrefs.getRepeat(this) == 2) {
            repeatButton.setBackgroundResource(R.drawable.video_icon_repeat_all_normal);
        }
        if (playerService != null) {
            updateBufferProgress(playerService.getDownloadPercent());
        }
    }

    /**
     * Hides the quality menu together with the overlay; showControls does not reopen it.
     */
    private void hideControls() {
        topLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        qualityLayout.setVisibility(View.GONE);
    }

    private void showControls() {
        topLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Pushes the current video into the info, related and comments tabs and the whole list with
     * its index into the queue tab. A null or empty list leaves the tabs unchanged, and
     * currentIndex must lie inside songList.
     */
    private void loadFragments() {
        Log.e(logTag, "------------------------------- Load Fragment");
        if (songList != null && songList.size() > 0) {
            infoFragment.setVideo(songList.get(currentIndex));
            relatedFragment.setVideo(songList.get(currentIndex));
            commentsFragment.setVideo(songList.get(currentIndex));
            queueFragment.setPlaylist(songList, currentIndex);
        }
    }

    @Override
    public void onClick(View v) {
        // Any click resets the idle timer, so the overlay stays up for another full
        // hideControlsDelay.
        controlsIdleTime = 0;
        switch (v.getId()) {
            case R.id.activity_stream_player_surface:
                // The top and bottom bars always change visibility together, so the bottom bar
                // alone tells which way to toggle.
                if (bottomLayout.getVisibility() == View.VISIBLE) {
                    hideControls();
                } else {
                    showControls();
                }
                break;
            case R.id.btnPlayPause:
                // The service state decides, not the paused field: every state other than STARTED
                // resumes playback.
                if (playerService != null && playerService.isActive()) {
                    if (playerService.getPlaybackState() == MyService.PlaybackState.STARTED) {
                        pausePlayingVideo();
                    } else {
                        startPlayingVideo();
                    }
                }
                break;
            case R.id.btnPrev:
                if (playerService != null) {
                    playerService.playPrevious();
                }
                break;
            case R.id.btnNext:
                if (playerService != null) {
                    playerService.playNext();
                }
                break;
            case R.id.btnRepeat:
                // Cycles the stored mode 0 to 1, 1 to 2 and 2 back to 0, with the matching icon;
                // only the preference changes here, and nothing is sent to the service.
                if (SessionPrefs.getRepeat(this) == 0) {
                    SessionPrefs.setRepeat(this, 1);
                    repeatButton.setBackgroundResource(R.drawable.video_icon_repeat_1_normal);
                } else if (SessionPrefs.getRepeat(this) == 1) {
                    SessionPrefs.setRepeat(this, 2);
                    repeatButton.setBackgroundResource(R.drawable.video_icon_repeat_all_normal);
                } else if (SessionPrefs.getRepeat(this) == 2) {
                    SessionPrefs.setRepeat(this, 0);
                    repeatButton.setBackgroundResource(R.drawable.video_icon_repeat_no_normal);
                }
                break;

            case R.id.btnShuffle:
                if (playerService != null) {
                    // The service's own shuffle flag decides the direction, so the button stays in
                    // step with the service even if shuffleOn does not.
                    if (playerService.getShuffleEnabled()) {
                        disableShuffle();
                    } else {
                        enableShuffle();
                    }
                }
                break;
            case R.id.btnSetting:
                if (playerService != null) {
                    EvlaLorYoutube video = playerService.getCurrentSong();
                    if (video != null) {
                        // The menu with a delete option is shown only when the download setting is
                        // 1, the video has a stored record, its cache file exists and the record's
                        // status is 1. Every other case gets the plain menu; for example, download
                        // setting 1 with a stored status of 0 gives the plain menu.
                        if (SessionPrefs.getDownload(this) == 1) {
                            EvlaLorYoutube storedVideo = videoRepository.getVideoById(video
                                    .getVideoId());
                            if (storedVideo != null) {
                                cachePath = DOWNLOAD_DIR + video.getVideoId() + ".mp4";
                                File file = new File(cachePath);
                                if (file.exists() && storedVideo.getDownloadStatus() == 1) {
                                    showCachedSongMenu(video);
                                } else {
                                    showSongMenu(video);
                                }
                            } else {
                                showSongMenu(video);
                            }
                        } else {
                            showSongMenu(video);
                        }
                    }
                }
                break;
            case R.id.btnQuality:
                toggleQualityMenu();
                break;
            case R.id.btn360:
                // The quality menu closes after either choice, even when the switch does nothing.
                switchTo360();
                qualityLayout.setVisibility(View.GONE);
                break;
            case R.id.btn720:
                switchTo720();
                qualityLayout.setVisibility(View.GONE);
                break;
            case R.id.btnAddto:
                // Adding and sharing act on the service's current song, so with no connected
                // service these buttons do nothing.
                EvlaLorYoutube videoToAdd = getCurrentVideo();
                if (videoToAdd != null) {
                    showPlaylistDialog(videoToAdd);
                }
                break;
            case R.id.btnShare:
                EvlaLorYoutube videoToShare = getCurrentVideo();
                if (videoToShare != null) {
                    // The share text is a watch link formed from the current video id.
                    AppUtils.shareLink(this, "https://www.youtube.com/watch?v="
                            + videoToShare.getVideoId());
                }
                break;

            default:
                break;
        }
    }

    /**
     * Broadcasts shuffle.on for other listeners, sets the service flag and shows the focused icon;
     * shuffleOn mirrors the choice locally. disableShuffle below is the exact reverse.
     */
    private void enableShuffle() {
        if (playerService != null) {
            shuffleOn = true;
            sendBroadcast(new Intent("action.media.shuffle.on"));
            playerService.setShuffleEnabled(true);
            shuffleButton.setBackgroundResource(R.drawable.video_icon_shuffle_focused);
        }
    }

    private void disableShuffle() {
        if (playerService != null) {
            shuffleOn = false;
            sendBroadcast(new Intent("action.media.shuffle.off"));
            playerService.setShuffleEnabled(false);
            shuffleButton.setBackgroundResource(R.drawable.video_icon_selector_shuffle);
        }
    }

    /**
     * Toggles the quality menu between GONE and VISIBLE. From INVISIBLE it goes to GONE, because
     * only GONE counts as closed.
     */
    private void toggleQualityMenu() {
        if (qualityLayout.getVisibility() == View.GONE) {
            qualityLayout.setVisibility(View.VISIBLE);
        } else {
            qualityLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Landscape layout: fullscreen flags, hidden action bar, volume controls and title shown, and
     * a surface container that fills the parent. The tab area is set to GONE so it takes no space,
     * the seek bar container gets the landscape width, and the idle timer restarts with the
     * controls visible.
     */
    private void enterFullscreen() {
        enableFullscreenFlags();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.hide();

        voiceButton.setVisibility(View.VISIBLE);
        voiceSeekBar.setVisibility(View.VISIBLE);
        songNameView.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams surfaceParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        surfaceLayout.setLayoutParams(surfaceParams);
        surfaceLayout.setVisibility(View.VISIBLE);

        viewPagerLayout.setVisibility(View.GONE);
        tabStrip.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        LinearLayout.LayoutParams seekbarParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        seekbarWidth = this.getResources().getDimensionPixelSize(R.dimen.seekbar_landscape);
        seekbarParams.width = seekbarWidth;
        seekbarLayout.setLayoutParams(seekbarParams);

        controlsIdleTime = 0;
        showControls();
    }

    /**
     * Returns the surface height for a given screen width at a 720:1280 ratio, so the result is
     * smaller than the input. Example: 1080 gives 1080 * 720 / 1280 = 607 with integer division.
     * The multiplication comes first and stays within int for widths up to about 2.98 million.
     */
    public int scaleHeight(int pWidth) {
        int width = 720;
        int height = 1280;
        pWidth = pWidth * width / height;
        return pWidth;
    }

    /**
     * Portrait layout: leaves fullscreen, keeps the action bar hidden and hides the title and
     * volume controls. The surface container is sized from the screen width through scaleHeight,
     * and the tab strip at its indicator height and the pager are shown below it.
     */
    private void showPortraitLayout() {
        disableFullscreenFlags();

        actionBar.show();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.hide();

        songNameView.setVisibility(View.GONE);
        voiceButton.setVisibility(View.GONE);
        voiceSeekBar.setVisibility(View.GONE);

        // surface view
        LinearLayout.LayoutParams surfaceParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Measures the current display, so after a rotation the surface height follows the new
        // width.
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        surfaceParams.height = scaleHeight(displayMetrics.widthPixels);

        surfaceLayout.setLayoutParams(surfaceParams);
        surfaceLayout.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams pagerLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        viewPagerLayout.setLayoutParams(pagerLayoutParams);
        viewPagerLayout.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams tabStripParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tabStripParams.height = getResources().getDimensionPixelSize(R.dimen.indicator_h);
        tabStrip.setLayoutParams(tabStripParams);
        tabStrip.setVisibility(View.VISIBLE);


        LinearLayout.LayoutParams pagerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        viewPager.setLayoutParams(pagerParams);
        viewPager.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams seekbarParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        seekbarWidth = this.getResources().getDimensionPixelSize(R.dimen.seekbar_w);
        seekbarParams.width = seekbarWidth;
        seekbarLayout.setLayoutParams(seekbarParams);
    }

    /**
     * The single switch between the two layouts, used at startup and after every orientation
     * change.
     */
    private void updateLayoutForOrientation() {
        if (landscape) {
            enterFullscreen();
        } else {
            showPortraitLayout();
        }
    }

    /**
     * Android calls this only for configuration changes the activity declares it handles; the
     * activity then re-reads the orientation and rebuilds the layout without being recreated. An
     * orientation that is neither portrait nor landscape keeps the previous flag.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            landscape = false;
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
        }
        updateLayoutForOrientation();
    }

    /**
     * Reattaches the surface callbacks if surfaceDestroyed cleared the holder, restores the repeat
     * icon and the buffer bar, and cancels an enabled notification. When the HD session value is
     * 0, the case in which onStop pauses, playback resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (surfaceHolder == null) {
            initSurfaceView();
        }
        updateRepeatButton();
        resumeDownload();
        if (SessionPrefs.getHd(this) == 0) {
            if (playerService != null) {
                playerService.play();
            }
        }
    }

    /**
     * Lists every stored playlist by name; a tap adds the video to the playlist at the same
     * position, since items and playlists share their order. New Playlist opens the name prompt.
     * playlistRepository is kept in a field because showNewPlaylistDialog, reachable only from
     * here, reuses it.
     */
    private void showPlaylistDialog(final EvlaLorYoutube video) {
        playlistRepository = new PlaylistRepository(this);
        playlists = new ArrayList<Playlist3>();
        playlists = playlistRepository.getAllPlaylists();
        String[] items = new String[playlists.size()];
        for (int i = 0; i < playlists.size(); i++) {
            items[i] = playlists.get(i).getName();
        }
        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("Add to playlist");
        dialogBuilder.setCancelable(true);
        dialogBuilder.setIcon(R.drawable.ic_launcher);
        dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                Playlist3 playlist = playlists.get(position);
                if (playlist != null) {
                    if (video != null) {
                        videoRepository.addToPlaylist(video, playlist);
                    }
                }
            }
        });
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialogBuilder.setPositiveButton("New Playlist", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showNewPlaylistDialog(video);
            }
        });
        // Dismisses any dialog already showing before the new one replaces the shared reference,
        // so the old one doesn't stay on screen with no handle left.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Forces the soft keyboard up for the name field. On Ok, the name is trimmed; an empty name,
     * or one for which getPlaylistById already returns a playlist, is rejected with a toast.
     */
    private void showNewPlaylistDialog(final EvlaLorYoutube video) {
        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("Enter new playlist name");
        final EditText input = new EditText(this);
        dialogBuilder.setView(input);
        input.requestFocus();
        if (inputMethodManager != null) {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        dialogBuilder.setNegativeButton("Cancel", null);
        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String name = input.getText().toString().trim();
                if (!TextUtils.isEmpty(name)) {
                    Playlist3 playlist = playlistRepository.getPlaylistById(name);
                    if (playlist == null) {
                        playlist = new Playlist3();
                        playlist.setName(name);
                        // The id returned by addPlaylist is stored on the new playlist before the
                        // video is added, so the link is made against the saved row; the broadcast
                        // then lets playlist views reload.
                        playlist.setId(playlistRepository.addPlaylist(playlist));
                        videoRepository.addToPlaylist(video, playlist);
                        // refresh data playlist
                        sendBroadcast(new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
                    } else {
                        Toast.makeText(StreamActivity.this,
                                "Fail! Playlist name is exists", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(StreamActivity.this, "Fail! Playlist name is not null",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Returns the service's current song, or null when there is no service or no current song.
     */
    private EvlaLorYoutube getCurrentVideo() {
        EvlaLorYoutube video = null;
        if (playerService != null) {
            EvlaLorYoutube currentVideo = playerService.getCurrentSong();
            if (currentVideo != null) {
                video = currentVideo;
            }
        }
        return video;
    }

    /**
     * Acts only when the service is active and currently in high quality. A video whose cached
     * file is complete keeps its quality and shows a toast instead.
     */
    private void switchTo360() {
        if (playerService != null && playerService.isActive()) {
            if (playerService.getHighQuality()) {
                if (isCurrentVideoCached()) {
                    Toast.makeText(this, "Can't change quality", Toast.LENGTH_SHORT).show();
                } else {
                    set360();
                }
            }
        }
    }

    /**
     * Shows the loading bar until the ready or the controller reload broadcast hides it; when
     * opened from the controller, the bar is hidden again at once. The label is set to 360P.
     */
    private void set360() {
        if (playerService != null) {
            loadingBar.setVisibility(View.VISIBLE);
            Log.i(logTag, "-------------------------------- set360 : visible");
            playerService.setHighQuality(false);
            qualityButton.setText("360P");
            if (fromController) {
                loadingBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mirror of switchTo360: acts only when the service is active and not in high quality, with
     * the same cached-file refusal.
     */
    private void switchTo720() {
        if (playerService != null && playerService.isActive()) {
            if (!playerService.getHighQuality()) {
                if (isCurrentVideoCached()) {
                    Toast.makeText(this, "Can't change quality", Toast.LENGTH_SHORT).show();
                } else {
                    set720();
                }
            }
        }
    }

    /**
     * Same steps as set360, but asks for high quality and sets the label to 720P.
     */
    private void set720() {
        if (playerService != null) {
            loadingBar.setVisibility(View.VISIBLE);
            Log.i(logTag, "-------------------------------- set720 : visible");
            playerService.setHighQuality(true);
            qualityButton.setText("720P");
            if (fromController) {
                loadingBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the current song has a stored record, its file under DOWNLOAD_DIR exists and
     * its download status is 1. A missing service, song or record gives false, and cachePath is
     * updated as a side effect.
     */
    private boolean isCurrentVideoCached() {
        boolean isCached = false;
        if (playerService != null) {
            EvlaLorYoutube currentVideo = playerService.getCurrentSong();
            if (currentVideo != null) {
                EvlaLorYoutube song = videoRepository.getVideoById(currentVideo.getVideoId());
                if (song == null) {
                    return false;
                }
                Log.i(logTag, "-----------------0 : " + song.getTitle());
                cachePath = DOWNLOAD_DIR + song.getVideoId() + ".mp4";
                File file = new File(cachePath);
                if (file.exists() && song.getDownloadStatus() == 1) {
                    Log.i(logTag, "-----------------1");
                    isCached = true;
                } else {
                    Log.i(logTag, "-----------------2");
                    isCached = false;
                }
            } else {
                Log.i(logTag, "-----------------3");
                isCached = false;
            }
        } else {
            Log.i(logTag, "-----------------4");
            isCached = false;
        }
        return isCached;
    }

    /**
     * Finishes with a slide-out animation. Calling overridePendingTransition right after finish
     * applies it to this exit, and the foreground flag ends false.
     */
    private void closeAndReturn() {
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
        MainStreamActivity.isInForeground = true;
        MainStreamActivity.isInForeground = false;
    }

    /**
     * super finishes the activity; the steps after it clear the close flag, cancel an enabled
     * notification and apply the exit animation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        SessionPrefs.setClose(this, false);
        resumeDownload();
        closeAndReturn();
    }

    /**
     * Maps the service's broadcasts onto the UI. It is registered without a handler, so it runs on
     * the main thread and can touch views directly, and each branch matches one action string from
     * registerActionReceiver.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action.media.progress.updated".equals(action)) {
                updateProgress();
            } else if ("action.media.play".equals(action)) {

            } else if ("action.media.ready".equals(action)) {
                // The service reports a prepared media source, so playback starts and the loading
                // bar goes away.
                startPlayingVideo();
            } else if ("action.update.surface.view".equals(action)) {
                // The service asks for the surface again; it is handed over only when it exists
                // and surfaceChanged has run.
                if (playerService != null && surfaceHolder != null && surfaceReady) {
                    playerService.setSurfaceHolder(surfaceHolder);
                }
            } else if ("action.media.controller.ui.reloaded".equals(action)) {
                loadingBar.setVisibility(View.GONE);
                updatePlayIcon();
            } else if ("action.media.buffering.updated".equals(action)) {
                // Stream buffering percentages count only when the download setting is 0; with
                // downloads on, the bar follows download status updates instead. A percentUpdate
                // that is missing or 0 is ignored.
                if (SessionPrefs.getDownload(StreamActivity.this) == 0) {
                    int percentUpdate = intent.getIntExtra("percentUpdate", 0);
                    if (percentUpdate > 0) {
                        updateBufferProgress(percentUpdate);
                    }
                }
            } else if ("action.media.completed".equals(action)) {

            } else if ("action.media.video.changed".equals(action)) {
                onVideoChanged();

            } else if ("action.media.waiting.for.loading".equals(action)) {
                loadingBar.setVisibility(View.VISIBLE);
            } else if ("action.reload.bookmark".equals(action)) {

            } else if ("action.booked.video.on".equals(action)) {

            } else if ("action.booked.video.off".equals(action)) {

            } else if ("action.add.to.playlist".equals(action)) {

            } else if ("action.exist.in.playlist".equals(action)) {

            } else if ("action.add.to.favorite".equals(action)) {

            } else if ("action.exist.in.favorite".equals(action)) {

            } else if ("action.delete.from.favorite".equals(action)) {

            } else if ("action.update.download.status".equals(action)) {
                // In download mode, the secondary bar shows the service's download percentage
                // rather than the stream buffer.
                if (SessionPrefs.getDownload(StreamActivity.this) == 1) {
                    if (playerService != null) {
                        updateBufferProgress(playerService.getDownloadPercent());
                    }
                }
            } else if ("action.buffer.100".equals(action)) {
                // A finished download fills the whole secondary bar, because 100 percent of the
                // duration is the bar maximum.
                if (SessionPrefs.getDownload(StreamActivity.this) == 1) {
                    if (playerService != null) {
                        updateBufferProgress(100);
                    }
                }
            } else if ("action.play.stream".equals(action)) {
                // Plays another index in the current list. An out-of-range position is dropped,
                // and a missing extra reads as 0.
                int returnPosition = intent.getIntExtra("key_position", 0);
                if (!isValidPosition(songList, returnPosition)) {
                    return;
                }
                currentIndex = returnPosition;
                if (playerService != null) {
                    playerService.playAt(currentIndex);
                    loadFragments();
                }
            } else if ("action.stream.playing".equals(action)) {
                // Replaces the whole playlist and plays the given index. List and index are
                // validated before anything changes, so a bad broadcast leaves the state intact;
                // with no service, the new list and index are still stored.
                int returnPosition = intent.getIntExtra("key_position", 0);
                ArrayList<EvlaLorYoutube> newList = intent.getParcelableArrayListExtra("key_list_Song");
                if (!isValidPosition(newList, returnPosition)) {
                    return;
                }
                currentIndex = returnPosition;
                songList = newList;
                if (playerService != null) {
                    playerService.setPlaylist(songList);
                    playerService.playAt(currentIndex);
                    loadFragments();
                }
            } else if ("action.stream.related".equals(action)) {
                // Same handling as stream.playing: validate, then replace the list and play the
                // index.
                int returnPosition = intent.getIntExtra("key_position", 0);
                ArrayList<EvlaLorYoutube> newList = intent.getParcelableArrayListExtra("key_list_Song");
                if (!isValidPosition(newList, returnPosition)) {
                    return;
                }
                currentIndex = returnPosition;
                songList = newList;
                if (playerService != null) {
                    playerService.setPlaylist(songList);
                    playerService.playAt(currentIndex);
                    loadFragments();
                }
            } else if ("action.show.error.hint".equals(action)) {
                // Closes whatever dialog is open, so the error dialog is the only one on screen.
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                showErrorDialog();
            } else if ("action.show.start.caching".equals(action)) {
                showStartCachingToast();
            } else if ("action.play.at.position".equals(action)) {
                // A jump to a new position resets the buffered part of the bar and closes any open
                // dialog.
                if (playerService != null) {
                    updateBufferProgress(0);
                }
                if (dialog != null)
                    if (dialog.isShowing())
                        dialog.dismiss();
            } else if ("action.finish.activity".equals(action)) {
                finish();
            }
        }
    };

    /**
     * Binds voiceSeekBar to the music stream: its maximum is the stream's maximum and its starting
     * progress is the current volume. Each change sets that volume with flags 0, which shows no
     * system volume panel.
     */
    public void setupMusicVolumeBar() {
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        voiceSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        voiceSeekBar.setKeyProgressIncrement(1);
        voiceSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.setVolumeControlStream(AudioManager.STREAM_RING);
        this.setVolumeControlStream(AudioManager.STREAM_ALARM);
        this.setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
        this.setVolumeControlStream(AudioManager.STREAM_SYSTEM);
        this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        voiceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also fires when code calls setProgress with a new value, as onKeyDown does, so
                // the volume and the icon follow key presses; a progress of 0 shows the muted
                // icon.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                if (progress == 0) {
                    voiceButton.setBackgroundResource(R.drawable.video_icon_volume_off_normal);
                } else {
                    voiceButton.setBackgroundResource(R.drawable.video_icon_volume_on_normal);
                }
            }
        });
    }

    /**
     * Consumes volume up, volume down, back and menu; every other key is reported as unhandled.
     * The volume keys move only the music stream by one step and sync the bar, and back is routed
     * to onBackPressed directly.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, 0);
                voiceSeekBar.setProgress(audioManager
                        .getStreamVolume(AudioManager.STREAM_MUSIC));
                voiceButton.setBackgroundResource(R.drawable.video_icon_volume_on_normal);
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, 0);
                voiceSeekBar.setProgress(audioManager
                        .getStreamVolume(AudioManager.STREAM_MUSIC));
                // Volume down sets the muted icon only when the volume reaches 0; at higher levels
                // the bar listener updates the icon when the progress value changes.
                if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                    voiceButton.setBackgroundResource(R.drawable.video_icon_volume_off_normal);
                }
                break;

            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                break;

            case KeyEvent.KEYCODE_MENU:
                break;

            default:
                handled = false;
        }
        return handled;
    }

    /**
     * Maps the stored float volume to 0 to 100 progress, so 0.75 gives 75. On release the progress
     * is divided back, so 40 gives about 0.4, which is saved and pushed to the service.
     * setupMusicVolumeBar, which runs right after, replaces both this listener and this progress.
     */
    private void setupVolumeControl() {
        final int volumeProgress = (int) (volumePreferences.getVolume() * 100f);
        voiceSeekBar.setProgress(volumeProgress);
        voiceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar bar) {
            }

            public void onProgressChanged(SeekBar bar, int progress,
                                          boolean fromUser) {
            }

            public void onStopTrackingTouch(SeekBar bar) {
                float volume = (float) bar.getProgress() / 100;
                volumePreferences.setVolume(volume);
                if (playerService != null) {
                    playerService.setVolume(volume);
                }
            }
        });
    }

    /**
     * Menu by position: 0 adds to favorites and broadcasts bookmark and playlist refresh, 1 opens
     * a fixed ringtone link through AppUtils.openUrl, 2 sets the close flag and leaves the screen,
     * and 3 dismisses. The case numbers must stay in step with the menus array.
     */
    private void showSongMenu(final EvlaLorYoutube video) {
        String[] menus = {"Add to favorites", "Download Ringtone",
                "Close Player", "Cancel"};
        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(video.getTitle());
        dialogBuilder.setCancelable(true);
        dialogBuilder.setIcon(R.drawable.ic_launcher);
        dialogBuilder.setItems(menus, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int position) {
                switch (position) {
                    case 0:
                        videoRepository.addToFavorites(video);
                        sendBroadcast(new Intent(
                                "com.hteck.playermusic.action.BOOK_MARK"));
                        sendBroadcast(new Intent(
                                "com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
                        break;
                    case 1:
                        AppUtils.openUrl(StreamActivity.this,
                                "http://app.toneshub.com/?cid=YOUR_CAMPAIGN_ID&artist=Artist+Name&song=Song+Title");
                        break;
                    case 2:
                        SessionPrefs.setClose(StreamActivity.this, true);
                        closeAndReturn();
                        break;
                    case 3:
                        if (dialog != null) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Same as showSongMenu with Delete cached file inserted at position 1, which shifts every
     * later case by one, so change the array and the switch together.
     */
    private void showCachedSongMenu(final EvlaLorYoutube song) {
        String[] menus = {"Add to favorites", "Delete cached file",
                "Download Ringtone", "Close Player", "Cancel"};
        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(song.getTitle());
        dialogBuilder.setCancelable(true);
        dialogBuilder.setIcon(R.drawable.ic_launcher);
        dialogBuilder.setItems(menus, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int position) {
                switch (position) {
                    case 0:
                        videoRepository.addToFavorites(song);
                        sendBroadcast(new Intent(
                                "com.hteck.playermusic.action.BOOK_MARK"));
                        sendBroadcast(new Intent(
                                "com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
                        break;
                    case 1:
                        deleteCachedFile(song);
                        break;
                    case 2:
                        AppUtils.openUrl(StreamActivity.this,
                                "http://app.toneshub.com/?cid=YOUR_CAMPAIGN_ID&artist=Artist+Name&song=Song+Title");
                        break;
                    case 3:
                        SessionPrefs.setClose(StreamActivity.this, true);
                        closeAndReturn();
                        break;
                    case 4:
                        if (dialog != null) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Runs the repository lookup and delete and the file removal on a new thread, then shows the
     * toast through runOnUiThread because toasts must be shown from the main thread. Nothing
     * happens when the video has no stored record. The record is removed and reload.playlist
     * broadcast before the file itself is deleted.
     */
    private void deleteCachedFile(final EvlaLorYoutube video) {
        new Thread(new Runnable() {
            public void run() {
                EvlaLorYoutube storedVideo = videoRepository.getVideoById(video
                        .getVideoId());
                if (storedVideo != null) {
                    videoRepository.deleteVideo(storedVideo);
                    sendBroadcast(new Intent(
                            "action.reload.playlist"));
                    FileUtils.deleteFile(DOWNLOAD_DIR + video.getVideoId() + ".mp4");
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(
                                    StreamActivity.this,
                                    "This cached file has been deleted",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

}
