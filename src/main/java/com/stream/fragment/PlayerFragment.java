/*
 * Hosts a YouTube player above a four-tab pager (info, related, comments, playing) and plays a
 * list of videos held in videos, with the current index in position. initViews must run first: it
 * starts player initialization, builds the tabs and registers a receiver whose SET_LIST broadcast
 * replaces the list and loads the chosen video. If a list arrived before the player was ready,
 * onInitializationSuccess loads its current video. Each started video is pushed into the child
 * tabs and saved to history on a worker thread, and when a video ends, the repeat and shuffle
 * flags or the next index decide what loads. Other public methods let the activity toggle
 * fullscreen, step through the list, bookmark the current video or add it to a playlist through
 * dialogs.
 */
package com.stream.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.stream.activity.MainStreamActivity;
import com.evlalor.player.adapter.DetailPagerAdapter;
import com.evlalor.player.database2.PlaylistRepository;
import com.evlalor.player.database2.VideoRepository;
import com.evlalor.player.entity.Playlist3;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.fragment.BaseFragment;
import com.evlalor.player.fragment.CommentFragment;
import com.evlalor.player.fragment.InfoFragment;
import com.evlalor.player.fragment.PlayingFragment;
import com.evlalor.player.fragment.RelatedFragment;
import com.evlalor.player.util.AppConfig;
import com.evlalor.player.util.AppUtils;
import com.evlalor.player.util.SessionPrefs;
import com.evlalor.player.widget.PagerSlidingTabStrip;
import com.evlalor.player3.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Main fragment for playing youtube videos.
 */
public class PlayerFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        YouTubePlayer.OnInitializedListener, YouTubePlayer.PlaylistEventListener,
        YouTubePlayer.PlayerStateChangeListener, YouTubePlayer.PlaybackEventListener {

    /**
     * FULLSCREEN
     */
    private boolean fullscreen;
    /**
     * Both flags hold the last arguments given to setFullscreen; handleBackPressed reads
     * fullscreen to decide whether back leaves fullscreen, and passes landscape back unchanged.
     */
    private boolean landscape;
    /**
     * PLAY VIEWS
     */
    private View parentLayout;
    private View bottomLayout;
    /**
     * Set to true by bindViews; until then every bottom-layout toggle and width change is skipped.
     */
    private boolean hasBottomLayout = false;
    private YouTubePlayerSupportFragment youtubeFragment;
    /**
     * Null until onInitializationSuccess, so every use outside that callback checks it first.
     */
    public YouTubePlayer youTubePlayer;
    private List<BaseFragment> fragments;
    private InfoFragment infoFragment;
    private RelatedFragment relatedFragment;
    private CommentFragment commentsFragment;
    private PlayingFragment playingFragment;
    private ViewPager viewPager;
    private DetailPagerAdapter pagerAdapter;
    private PagerSlidingTabStrip tabStrip;

    /**
     * Current play queue; position indexes it and must stay below its size whenever a video is
     * loaded from it. The SET_LIST receiver replaces this reference rather than refilling it.
     */
    private ArrayList<EvlaLorYoutube> videos = new ArrayList<>();
    private int position;
    private boolean repeat;
    private boolean shuffle;
    /**
     * Source of shuffle picks; nextInt(size) can return the current index again, so a shuffle may
     * replay the same video.
     */
    private Random random = new Random();
    private PlaylistRepository playlistRepository;
    private InputMethodManager inputMethodManager;
    private VideoRepository videoRepository;
    private AlertDialog.Builder dialogBuilder;
    /**
     * Kept so that a still-open add-to-playlist dialog can be dismissed before a new one replaces
     * it.
     */
    private AlertDialog dialog;

    /**
     * PLAYLISTS FOR ADD TO PLAYLIST DIALOG
     */
    ArrayList<Playlist3> playlists;

    /**
     * Layout resource of this fragment.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_player;
    }

    /**
     * Resizes the view of the given fragment.
     *
     * @param fragment The fragment to be resized.
     * @param width    New width of the fragment's view
     * @param height   New height of the fragment's view
     */
    private void setFragmentSize(Fragment fragment, int width, int height) {
        // Assumes the fragment already has a view; a null fragment is skipped, but a missing view
        // is not checked.
        if (fragment != null) {
            View view = fragment.getView();
            view.setLayoutParams(new LinearLayout.LayoutParams(width, height));
            view.requestLayout();
        }
    }

    /**
     * Three layouts result. Fullscreen in landscape shows the bottom layout, wraps the player
     * height and keeps the player out of its own fullscreen. Fullscreen otherwise hides the bottom
     * layout, lets the player fill the parent and puts it into fullscreen. Not fullscreen hides
     * the bottom layout, wraps the player height and switches to the minimal control style.
     */
    public void setFullscreen(boolean fullscreen, boolean landscape) {
        this.fullscreen = fullscreen;
        this.landscape = landscape;
        if (fullscreen) {
            if (landscape) {
                if (hasBottomLayout) {
                    showBottomLayout();
                    parentLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                setFragmentSize(youtubeFragment, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (youTubePlayer != null) {
                    youTubePlayer.setFullscreen(false);
                    youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                }
            } else {
                if (hasBottomLayout) {
                    hideBottomLayout();
                    parentLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                setFragmentSize(youtubeFragment, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                if (youTubePlayer != null) {
                    youTubePlayer.setFullscreen(true);
                    youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                }
            }
        } else {

            if (hasBottomLayout) {
                parentLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                hideBottomLayout();
            }
            setFragmentSize(youtubeFragment, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (youTubePlayer != null) {
                youTubePlayer.setFullscreen(false);
                youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
            }
        }
    }

    private void hideBottomLayout() {
        if (hasBottomLayout) {
            bottomLayout.setVisibility(View.GONE);
        }
    }

    private void showBottomLayout() {
        if (hasBottomLayout) {
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Initialize views and variables, only when running under the expected package.
     */
    @Override
    protected void initViews(View view) {
        // When the package name differs, nothing below runs, so the repositories, player fragment,
        // tabs and receiver all stay unset.
        if (activity.getPackageName().equals(AppConfig.decode(""))) {
            playlistRepository = new PlaylistRepository(activity);
            inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            youtubeFragment = (YouTubePlayerSupportFragment) ((MainStreamActivity) activity).getSupportFragmentManager()
                    .findFragmentById(R.id.youtube_fragment);
            // Initialization is asynchronous; its result arrives in onInitializationSuccess or
            // onInitializationFailure, with this fragment as the listener.
            youtubeFragment.initialize(SessionPrefs.getRandomYoutubeApiKey(activity), this);
            videoRepository = new VideoRepository(getActivity());
            bindViews(view);
            setupViewPager(view);
            registerReceiver();
        }
    }

    private void setupViewPager(View view) {
        infoFragment = new InfoFragment();
        relatedFragment = new RelatedFragment();
        commentsFragment = new CommentFragment();
        playingFragment = new PlayingFragment();

        fragments = new ArrayList<>();
        fragments.add(infoFragment);
        fragments.add(relatedFragment);
        fragments.add(commentsFragment);
        fragments.add(playingFragment);

        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        // A limit equal to the page count (four) keeps every tab alive while another one is shown,
        // so none is torn down on swiping.
        viewPager.setOffscreenPageLimit(fragments.size());
        // The adapter uses the activity's fragment manager, and the list order sets the tab order:
        // info, related, comments, playing.
        pagerAdapter = new DetailPagerAdapter(getActivity().getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);

        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.indicator);
        tabStrip.setViewPager(viewPager);
        // The listener has empty bodies, so page changes trigger no extra work.
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Register broadcast receiver for player actions.
     */
    private void registerReceiver() {
        // Of all the actions added below, the receiver acts only on SET_LIST; the rest arrive and
        // are ignored.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.hteck.playermusic.action.UPDATE_VIDEO_DETAIL");
        filter.addAction("com.hteck.playermusic.action.BOOK_MARK");
        filter.addAction("com.hteck.playermusic.action.SET_CURRENT_PLAYLIST");

        filter.addAction("com.hteck.playermusic.action.SERVICE_IS_CONNECTED");
        filter.addAction("com.hteck.playermusic.action.VOLUME_UP");
        filter.addAction("com.hteck.playermusic.action.VOLUME_DOWN");
        filter.addAction("com.hteck.playermusic.action.HIDE_FRAGMENT_ADD_TO_FAVORITE");
        filter.addAction("com.hteck.playermusic.action.UPDATE_DOWNLOAD_STATUS");
        filter.addAction("com.hteck.playermusic.action.UPDATE_TITLE");
        filter.addAction("com.hteck.playermusic.action.UPDATE_SELECTED");
        filter.addAction("com.hteck.playermusic.action.SEEKBAR");
        filter.addAction("com.hteck.playermusic.action.UPDATE_BUFFER");
        filter.addAction("com.hteck.playermusic.action.STATUS_LOADING");

        filter.addAction("com.hteck.playermusic.action.STATUS_LOADING_MORE");
        filter.addAction("com.hteck.playermusic.action.STATUS_START");
        filter.addAction("com.hteck.playermusic.action.STATUS_PLAY");
        filter.addAction("com.hteck.playermusic.action.STATUS_PAUSE");
        filter.addAction("com.hteck.playermusic.action.STATUS_STOP");
        filter.addAction("com.hteck.playermusic.action.NOTIFICATION_CLOSE");

        filter.addAction("com.hteck.playermusic.action.SHOW_MESSAGE");
        filter.addAction("com.hteck.playermusic.action.SET_LIST");

        // Registered on the activity; onDestroy removes the same receiver.
        getActivity().registerReceiver(receiver, filter);
    }

    /**
     * Gets called while binding views occur.
     */
    private void bindViews(View view) {
        parentLayout = view.findViewById(R.id.layoutParent);
        bottomLayout = view.findViewById(R.id.layoutBottom);
        // Marks the bottom layout as present so that the following hide call and later toggles
        // take effect.
        hasBottomLayout = true;
        hideBottomLayout();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is released before the receiver is unregistered; the null check covers a
        // player whose initialization never succeeded.
        if (youTubePlayer != null) {
            youTubePlayer.release();
            Log.e("onDestroy()", "===========>: player.release()");
        }
        activity.unregisterReceiver(receiver);
    }

    /**
     * Allows activity to handle back pressed event.
     */
    public boolean handleBackPressed() {
        boolean allowActivityToHandleBack = true;
        if (fullscreen) {
            // Leaves fullscreen with the landscape flag kept, then asks the activity to restore
            // its main view; returning false tells the caller that the back press was consumed.
            setFullscreen(false, landscape);
            ((MainStreamActivity) activity).setupMainView();
            allowActivityToHandleBack = false;
        }
        return allowActivityToHandleBack;
    }

    /**
     * Gets called when an item of a list is clicked; plays the current list from that position.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The broadcast carries the current queue and the clicked index; this fragment's own
        // receiver picks it up, validates the index and loads that video.
        Intent intent = new Intent("com.hteck.playermusic.action.SET_LIST");
        intent.putParcelableArrayListExtra("list", videos);
        intent.putExtra("pos", pos);
        activity.sendBroadcast(intent);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {

    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        this.youTubePlayer = player;
        this.youTubePlayer.setFullscreenControlFlags(8);
        // a restored player goes on with its own video
        if (!wasRestored && videos != null && videos.size() > 0) {
            // position may already have been set by a SET_LIST broadcast that arrived before the
            // player was ready, and this is where that video starts.
            this.youTubePlayer.loadVideo(videos.get(position).getVideoId());
        }
        this.youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
        // The three listeners are attached after the first load call, and this fragment implements
        // all of them.
        this.youTubePlayer.setPlayerStateChangeListener((YouTubePlayer.PlayerStateChangeListener) this);
        this.youTubePlayer.setPlaybackEventListener((YouTubePlayer.PlaybackEventListener) this);
        this.youTubePlayer.setPlaylistEventListener((YouTubePlayer.PlaylistEventListener) this);
    }

    @Override
    public void onAdStarted() {
    }

    @Override
    public void onError(YouTubePlayer.ErrorReason error) {
        Log.e("onError()", "" + error);
    }

    @Override
    public void onLoaded(String videoId) {
        Log.e("onLoaded()", "===========>: onLoaded");
    }

    @Override
    public void onLoading() {
        Log.e("onLoaded()", "===========>: onLoading");
        if (videos != null) {
            videos.size();
        }
    }

    /**
     * If repeat is on then replay this video, if shuffle is on then play a
     * random video, or else play next video in playlist
     */
    @Override
    public void onVideoEnded() {
        Log.e("onLoaded()", "===========>: onVideoEnded");
        // Repeat reloads the same index. Otherwise shuffle picks any index, and in order mode the
        // index steps forward and wraps: with 3 videos, position 2 becomes 0.
        if (isRepeat() && youTubePlayer != null) {
            youTubePlayer.loadVideo(videos.get(position).getVideoId());
        } else if (youTubePlayer != null) {
            if (isShuffle()) {
                position = random.nextInt(videos.size());
            } else if (position < videos.size() - 1) {
                position++;
            } else {
                position = 0;
            }
            youTubePlayer.loadVideo(videos.get(position).getVideoId());
        }
    }

    @Override
    public void onVideoStarted() {
        Log.e("onLoaded()", "===========>: onVideoStarted");
        // The child tabs are refreshed on the UI thread before the history write starts in the
        // background.
        updateChildFragments();

        saveHistory();
    }

    @Override
    public void onBuffering(boolean isPlaying) {
    }

    @Override
    public void onPaused() {
        Log.e("onLoaded()", "===========>: onPaused");
    }

    @Override
    public void onPlaying() {
        Log.e("onLoaded()", "===========>: onPlaying");
    }

    @Override
    public void onSeekTo(int progress) {

    }

    @Override
    public void onStopped() {
        Log.e("onLoaded()", "===========>: onStopped");
    }

    @Override
    public void onNext() {
        Log.e("onLoaded()", "===========>: onNext");
    }

    @Override
    public void onPlaylistEnded() {
        Log.e("onLoaded()", "===========>: onPlaylistEnded");
    }

    @Override
    public void onPrevious() {
        Log.e("onLoaded()", "===========>: onPrevious");
    }

    /**
     * Makes the same choice as at video end, minus repeat: with 5 videos, position 4 wraps to 0.
     * With an empty list or no player, it does nothing.
     */
    public void playNext() {
        if (youTubePlayer != null && videos.size() > 0) {
            if (isShuffle()) {
                position = random.nextInt(videos.size());
            } else if (position < videos.size() - 1) {
                position++;
            } else {
                position = 0;
            }
            youTubePlayer.loadVideo(videos.get(position).getVideoId());
        }
    }

    /**
     * Steps backward and wraps to the end: with 4 videos, position 0 becomes 3. Shuffle picks a
     * random index instead.
     */
    public void playPrevious() {
        if (youTubePlayer != null && videos.size() > 0) {
            if (isShuffle()) {
                position = random.nextInt(videos.size());
            } else if (position > 0) {
                position--;
            } else {
                position = videos.size() - 1;
            }
            youTubePlayer.loadVideo(videos.get(position).getVideoId());
        }
    }

    /**
     * Open current video in system browser
     */
    public void openInBrowser() {
        // Builds the watch page URL from the current video's id; assumes a non-empty list.
        AppUtils.openUrl(activity, "https://www.youtube.com/watch?v=" + videos.get(position).getVideoId());
    }

    public void addBookmark() {
        // Stores the current video as a favorite, then broadcasts BOOK_MARK and a local playlist
        // refresh; this fragment's own receiver ignores BOOK_MARK.
        videoRepository.addToFavorites(videos.get(position));
        activity.sendBroadcast(new Intent("com.hteck.playermusic.action.BOOK_MARK"));
        activity.sendBroadcast(new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
    }

    /**
     * Show dialog allow user select a playlist to add to.
     */
    public void showAddToPlaylistDialog() {
        // get all playlists
        playlists = playlistRepository.getAllPlaylists();
        // The names array mirrors playlists in order, so the index passed to the item click
        // selects the matching Playlist3.
        String[] playlistNames = new String[playlists.size()];
        for (int i = 0; i < playlists.size(); i++) {
            playlistNames[i] = playlists.get(i).getName();
        }

        dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle("Add to playlist");

        dialogBuilder.setCancelable(true);
        dialogBuilder.setIcon(R.drawable.ic_launcher);
        dialogBuilder.setItems(playlistNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Playlist3 selectedPlaylist = playlists.get(which);
                if (selectedPlaylist != null) {
                    // Adds the video at position when the row is clicked, not the one current when
                    // the dialog opened.
                    videoRepository.addToPlaylist(videos.get(position), selectedPlaylist);
                }
            }
        });

        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        dialogBuilder.setPositiveButton("New Playlist", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Hands the name dialog the video that is current at click time; that dialog adds
                // it once the new playlist is created.
                showNewPlaylistDialog(videos.get(position));
            }
        });
        // Closes a still-open earlier dialog so that only one is shown; the field then points to
        // the new one.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();

        // create alert dialog
        dialog = dialogBuilder.create();
        // show alert dialog
        dialog.show();
    }

    /**
     * Shows dialog allows user to enter new playlist name
     */
    private void showNewPlaylistDialog(final EvlaLorYoutube video) {
        dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle("Enter new playlist name");

        final EditText input = new EditText(activity);
        dialogBuilder.setView(input);

        input.requestFocus();
        if (inputMethodManager != null) {
            // Forces the soft keyboard open for the input field.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

        dialogBuilder.setNegativeButton("Cancel", null);
        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String name = input.getText().toString().trim();
                // A trimmed name that is empty, including one of only whitespace, is rejected with
                // a toast.
                if (!TextUtils.isEmpty(name)) {
                    // The name is passed to getPlaylistById, and any non-null result counts as an
                    // existing playlist, so nothing is added.
                    Playlist3 playlist = playlistRepository.getPlaylistById(name);
                    if (playlist == null) {
                        playlist = new Playlist3();
                        playlist.setName(name);
                        // The value returned by addPlaylist becomes the new playlist's id before
                        // the video is added to it, so the playlist must be stored first.
                        playlist.setId(playlistRepository.addPlaylist(playlist));
                        videoRepository.addToPlaylist(video, playlist);
                        activity.sendBroadcast(new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));

                    } else {
                        Toast.makeText(activity, "Fail! Playlist name is exists", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(activity, "Fail! Playlist name is not null", Toast.LENGTH_SHORT).show();
                }

            }
        });

        dialog = dialogBuilder.create();
        // show alert dialog
        dialog.show();
    }

    /**
     * Update child fragment's data.
     */
    private void updateChildFragments() {
        // Assumes position is valid for videos. The playing tab receives the list reference itself
        // along with the index, while the other tabs get only the current video.
        infoFragment.setVideo(videos.get(position));
        relatedFragment.setVideo(videos.get(position));
        commentsFragment.setVideo(videos.get(position));
        playingFragment.setPlaylist(videos, position);
    }

    private void saveHistory() {
        // the thread works on this moment's list and place, which a new list replaces and clears
        final ArrayList<EvlaLorYoutube> videos = new ArrayList<EvlaLorYoutube>(this.videos);
        final int position = this.position;
        new Thread(new Runnable() {

            @Override
            public void run() {
                // A video not yet stored is saved and appended to the queue. A stored one has its
                // saved fields copied into the entry and is appended only when its history state
                // is 0. Each append sends the history broadcast and the playlist refresh
                // broadcast.
                if (videos != null && videos.size() > 0) {
                    EvlaLorYoutube storedVideo = videoRepository.getVideoById(videos.get(position).getVideoId());
                    if (storedVideo == null) {
                        videoRepository.storeVideo(videos.get(position));
                        videoRepository.addToQueueEnd(videos.get(position));
                        activity.sendBroadcast(new Intent("com.hteck.playermusic.action.UPDATE_HISTORY"));
                        activity.sendBroadcast(new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
                    } else {
                        videos.get(position).copyFrom(storedVideo);
                        if (storedVideo.getHistoryState() == 0) {
                            videoRepository.addToQueueEnd(videos.get(position));
                            activity.sendBroadcast(new Intent("com.hteck.playermusic.action.UPDATE_HISTORY"));
                            activity.sendBroadcast(new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
                        }

                    }
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Only SET_LIST passes the condition, since that action never equals BOOK_MARK; every other
     * registered action does nothing.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!action.equalsIgnoreCase("com.hteck.playermusic.action.BOOK_MARK")
                    && action.equals("com.hteck.playermusic.action.SET_LIST")) {
                ArrayList<EvlaLorYoutube> list = intent.getParcelableArrayListExtra("list");
                int pos = intent.getIntExtra("pos", 0);
                // A missing list, or an index outside 0 to size minus 1, drops the broadcast and
                // leaves the queue and index untouched: with 3 videos, pos 3 is ignored.
                if (list == null || pos < 0 || pos >= list.size()) {
                    return;
                }
                // The old list is cleared before the reference moves, so anything still holding
                // that list sees it emptied.
                videos.clear();
                videos = list;
                position = pos;
                // If the player is not ready yet, onInitializationSuccess loads the new current
                // video later, unless the player comes back restored.
                if (youTubePlayer != null)
                    youTubePlayer.loadVideo(videos.get(position).getVideoId());
            }

        }
    };

    /**
     * Repeat mode: the current video is replayed when it ends.
     */
    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    /**
     * Shuffle mode: next and previous pick a random video.
     */
    public boolean isShuffle() {
        return shuffle;
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
    }

}
