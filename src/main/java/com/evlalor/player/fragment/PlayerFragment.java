/*
 * Plays a list of YouTube videos in an embedded player and keeps the detail tabs and the stored
 * history in step with whichever entry is current. The shared state is videoList plus position. A
 * SET_LIST broadcast replaces both and loads the chosen entry, then the player callbacks move
 * position forward or back. Each load then pushes the current entry to the four tab fragments and
 * records it in the background. initViews wires the player, the layouts, the pager and the
 * receiver, and onDestroy releases the player and unregisters the receiver.
 */
package com.evlalor.player.fragment;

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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.evlalor.player.ViralMainActivity;
import com.evlalor.player.adapter.DetailPagerAdapter;
import com.evlalor.player.database2.PlaylistRepository;
import com.evlalor.player.database2.VideoRepository;
import com.evlalor.player.entity.Playlist3;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.util.AppConfig;
import com.evlalor.player.util.AppUtils;
import com.evlalor.player.util.SessionPrefs;
import com.evlalor.player.widget.PagerSlidingTabStrip;
import com.evlalor.player3.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PlayerFragment extends BaseFragment implements AdapterView.OnItemClickListener, YouTubePlayer.OnInitializedListener,
		YouTubePlayer.PlaylistEventListener, YouTubePlayer.PlayerStateChangeListener, YouTubePlayer.PlaybackEventListener{
	private View parentLayout;
	private View bottomLayout;

	private boolean fullscreen;
	private boolean landscape;
	private boolean viewsReady = false;

	private List<BaseFragment> fragments;

	private InfoFragment infoFragment;
	private RelatedFragment relatedFragment;
	private CommentFragment commentFragment;
	private PlayingFragment playingFragment;
	private DetailPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	private PagerSlidingTabStrip tabStrip;

	private boolean repeatOne;
	private boolean shuffle;
	private Random random = new Random();
	public YouTubePlayer player;
	private YouTubePlayerSupportFragment youtubeFragment;
	private VideoRepository videoRepository;
	ArrayList<Playlist3> playlists;
	private PlaylistRepository playlistRepository;
	private AlertDialog.Builder dialogBuilder;
	private AlertDialog dialog;
	private InputMethodManager inputMethodManager;

	private ArrayList<EvlaLorYoutube> videoList = new ArrayList<EvlaLorYoutube>();
	private int position;
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_player;
	}
	
	/**
	 * Replaces the fragment's layout params with LinearLayout params of the given size and asks
	 * for a new layout pass; a null fragment is skipped.
	 */
	private void setFragmentSize(Fragment fragment, int width, int height){
		if(fragment != null){
			View view = fragment.getView();
			view.setLayoutParams(new LayoutParams(width, height));
			view.requestLayout();
		}
	}
	
	/**
	 * Three layouts result: fullscreen and landscape shows the bottom layout and keeps the player
	 * at content height and not fullscreen; fullscreen without landscape hides the bottom layout
	 * and makes the player fill the parent in fullscreen; not fullscreen hides the bottom layout
	 * and uses the MINIMAL player style. The viewsReady guards let this run before initLayouts has
	 * found the views, while the player calls are skipped until initialization has delivered one.
	 */
	public void setFullscreen(boolean fullscreen, boolean landscape) {
		this.fullscreen = fullscreen;
		this.landscape = landscape;

		if (fullscreen) {
			if (landscape) {
				if(viewsReady){
					showBottomLayout();
					parentLayout.getLayoutParams().width = LayoutParams.MATCH_PARENT;
				}
				setFragmentSize(youtubeFragment, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				if (player != null) {
					player.setFullscreen(false);
					player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
				}
			} else {
				if(viewsReady){
					hideBottomLayout();
					parentLayout.getLayoutParams().width = LayoutParams.MATCH_PARENT;
				}
				setFragmentSize(youtubeFragment, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				if (player != null) {
					player.setFullscreen(true);
					player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
				}
			}
		} else {
			if(viewsReady){
				parentLayout.getLayoutParams().width = LayoutParams.MATCH_PARENT;
				hideBottomLayout();
			}
			setFragmentSize(youtubeFragment, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			if (player != null) {
				player.setFullscreen(false);
				player.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
			}
		}
	}

	/**
	 * viewsReady is only set in initLayouts, so before that bottomLayout is still null and nothing
	 * is touched.
	 */
	private void hideBottomLayout() {
		if (viewsReady) {
			bottomLayout.setVisibility(View.GONE);
		}
	}

	private void showBottomLayout() {
		if (viewsReady) {
			bottomLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void initViews(View view) {
		if (!activity.getPackageName().equals(AppConfig.decode(""))) return;

		// The player is initialized asynchronously, and its callbacks later call
		// updateInfoFragments, which needs the tab fragments that initPager creates.
		playlistRepository = new PlaylistRepository(activity);
		inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		youtubeFragment = (YouTubePlayerSupportFragment) ((ViralMainActivity) activity)
				.getSupportFragmentManager().findFragmentById(R.id.youtube_fragment);
		youtubeFragment.initialize(SessionPrefs.getRandomYoutubeApiKey(activity), this);
		videoRepository = new VideoRepository(getActivity());
		initLayouts(view);
		initPager(view);
		registerReceiver();
	}

	private void initPager(View root) {
		infoFragment = new InfoFragment();
		relatedFragment = new RelatedFragment();
		commentFragment = new CommentFragment();
		playingFragment = new PlayingFragment();

		fragments = new ArrayList<BaseFragment>();
		fragments.add(infoFragment);
		fragments.add(relatedFragment);
		fragments.add(commentFragment);
		fragments.add(playingFragment);

		// The limit equals the number of pages, which is four, so the pager keeps every tab alive
		// instead of destroying those away from the current one.
		viewPager = (ViewPager) root.findViewById(R.id.viewPager);
		viewPager.setOffscreenPageLimit(fragments.size());
		pagerAdapter = new DetailPagerAdapter(
				getActivity().getSupportFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);

		tabStrip = (PagerSlidingTabStrip) root.findViewById(R.id.indicator);
		tabStrip.setViewPager(viewPager);
		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
			}

			@Override
			public void onPageScrolled(int index, float offset, int offsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

	}

	/**
	 * The receiver below acts only on SET_LIST; BOOK_MARK has an empty branch, and the other
	 * registered actions fall through both checks.
	 */
	private void registerReceiver() {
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
		getActivity().registerReceiver(receiver, filter);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equalsIgnoreCase("com.hteck.playermusic.action.BOOK_MARK")) {

			} else if (action.equals("com.hteck.playermusic.action.SET_LIST")) {
				ArrayList<EvlaLorYoutube> list = intent.getParcelableArrayListExtra("list");
				int pos = intent.getIntExtra("pos", 0);
				// An absent list or an index outside it drops the broadcast and keeps the current
				// list; for example, a list of 3 with pos 3 is ignored.
				if (list == null || pos < 0 || pos >= list.size()) {
					return;
				}
				videoList.clear();
				videoList = list;
				position = pos;
				
				// Without a player yet, initialization is started again, and
				// onInitializationSuccess then loads videoList at position.
				if (player != null) {
					player.loadVideo(videoList.get(position).getVideoId());
				} else {
					youtubeFragment.initialize(SessionPrefs.getRandomYoutubeApiKey(activity), PlayerFragment.this);
				}
			}
		}
	};

	private void initLayouts(View view) {
		parentLayout = view.findViewById(R.id.layoutParent);
		bottomLayout = view.findViewById(R.id.layoutBottom);
		viewsReady = true;
		hideBottomLayout();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The player may never have been initialized, so it is only released when one was
		// delivered.
		if (player != null) {
			player.release();
			Log.e("onDestroy()", "===========>: player.release()");
		}
		activity.unregisterReceiver(receiver);
	}
	
	/**
	 * The result is false only when the fragment was fullscreen and has just left it and asked the
	 * activity to exit the now-playing view; otherwise it is true.
	 */
	public boolean handleBackPressed() {
		boolean handled = true;
		if (fullscreen) {
			setFullscreen(false, landscape);
			((ViralMainActivity) activity).exitNowPlaying();
			handled = false;
		}
		return handled;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// Clicking a row does not load directly: it sends the current list with the clicked index
		// back through SET_LIST, so the receiver replaces position and loads the video.
		Intent intent = new Intent("com.hteck.playermusic.action.SET_LIST");
		intent.putParcelableArrayListExtra("list", videoList);
		intent.putExtra("pos", position);
		activity.sendBroadcast(intent);
	}
	
	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
		// The player reference is stored first, because the SET_LIST receiver and the navigation
		// methods check it for null before loading.
		this.player = player;
		this.player.setFullscreenControlFlags(8);
		// a restored player goes on with its own video
		if (!wasRestored && this.videoList != null && this.videoList.size() > 0) {
			this.player.loadVideo(videoList.get(position).getVideoId());
		}
		this.player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
		this.player.setPlayerStateChangeListener(this);
		this.player.setPlaybackEventListener(this);
		this.player.setPlaylistEventListener(this);
	}

	// Implement call back

	// PlayerStateChangeListener

	@Override
	public void onAdStarted() {
	}

	@Override
	public void onError(YouTubePlayer.ErrorReason reason) {
		Log.e("onError()", reason + "");
	}

	@Override
	public void onLoaded(String videoId) {
		Log.e("onLoaded()", "===========>: onLoaded");
	}

	@Override
	public void onLoading() {
		Log.e("onLoaded()", "===========>: onLoading");
		// Updates and history are skipped while the list is still empty, since both read videoList
		// at position.
		if (this.videoList != null && this.videoList.size() > 0) {
			updateInfoFragments();
			saveHistory();
		}
	}

	@Override
	public void onVideoEnded() {
		Log.e("onLoaded()", "===========>: onVideoEnded");
		// Repeat-one reloads the same index; otherwise shuffle picks any index, possibly the same
		// one, and plain order wraps from the last entry to the first, e.g. size 5 and position 4
		// gives 0.
		if (isRepeatOne()) {
			if (player != null) {
				player.loadVideo(videoList.get(position).getVideoId());
			}
		} else {
			if (player != null) {
				if (isShuffle()) {
					position = random.nextInt(videoList.size());
				} else {
					if (position < videoList.size() - 1) {
						position ++;
					} else {
						position = 0;
					}
				}
				player.loadVideo(videoList.get(position).getVideoId());
			}
		}
	}

	@Override
	public void onVideoStarted() {
		Log.e("onLoaded()", "===========>: onVideoStarted");
		updateInfoFragments();
		saveHistory();
	}

	// PlaybackEventListener

	@Override
	public void onBuffering(boolean isBuffering) {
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
	public void onSeekTo(int newPositionMillis) {
	}

	@Override
	public void onStopped() {
		Log.e("onLoaded()", "===========>: onStopped");
	}

	// PlaylistEventListener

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
	 * Does nothing without a player or with an empty list; in order mode it wraps around, so with
	 * 3 videos position goes 0, 1, 2, then 0.
	 */
	public void playNext() {
		if (player != null && videoList.size() > 0) {
			if (isShuffle()) {
				position = random.nextInt(videoList.size());
			} else {
				if (position < videoList.size() - 1) {
					position ++;
				} else {
					position = 0;
				}
			}
			player.loadVideo(videoList.get(position).getVideoId());
		}
	}

	/**
	 * In order mode, stepping back from the first entry wraps to the last, e.g. with 4 videos
	 * position 0 becomes 3.
	 */
	public void playPrevious() {
		if (player != null && videoList.size() > 0) {
			if (isShuffle()) {
				position = random.nextInt(videoList.size());
			} else {
				if (position > 0) {
					position --;
				} else {
					position = videoList.size() - 1;
				}
			}
			player.loadVideo(videoList.get(position).getVideoId());
		}
	}

	public void openInBrowser() {
		// Builds the YouTube watch address from the current video's id and hands it to AppUtils to
		// open.
		AppUtils.openUrl(activity, "https://www.youtube.com/watch?v=" + videoList.get(position).getVideoId());
	}

	public void addToBookmarks() {
		// After storing the favorite, it broadcasts BOOK_MARK, which this fragment's receiver
		// ignores, and REFRESH_PLAYLIST_LOCAL, so that lists elsewhere can reload.
		videoRepository.addToFavorites(videoList.get(position));
		activity.sendBroadcast(new Intent("com.hteck.playermusic.action.BOOK_MARK"));
		activity.sendBroadcast(new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
	}

	public void showAddToPlaylistDialog() {
		// Kept in a field so the item click listener indexes the same list the names were built
		// from; item i and playlists.get(i) are the same playlist.
		playlists = playlistRepository.getAllPlaylists(); 
		String[] items = new String[playlists.size()];
		for (int i = 0; i < playlists.size(); i++) {
			items[i] = playlists.get(i).getName();
		}
		dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setTitle("Add to playlist"); 
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
		    	Playlist3 playlist = playlists.get(which);
		    	if (playlist != null){
		    		videoRepository.addToPlaylist(videoList.get(position), playlist);
		    	}
		    }
		});
		
		dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		       // Do nothing
		    }
		});
		dialogBuilder.setPositiveButton("New Playlist", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	// The video is read at the moment the button is clicked, so it is whatever entry
		    	// is current then, not when the dialog opened.
		    	showNewPlaylistDialog(videoList.get(position));
		    }
		});
		
		// An earlier dialog still on screen is dismissed before the field is overwritten, so it is
		// not left open without a reference.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = dialogBuilder.create();
		dialog.show();
	}
	
	private void showNewPlaylistDialog(final EvlaLorYoutube video) {
		dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setTitle("Enter new playlist name"); 
		final EditText input = new EditText(activity);
		dialogBuilder.setView(input);
		input.requestFocus();
		if (inputMethodManager != null) {
			// Forces the soft keyboard open so the name can be typed straight away.
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
		dialogBuilder.setNegativeButton("Cancel", null);
		dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	// The name is trimmed, so input made only of spaces counts as empty and gets the
		    	// first failure toast. A name that getPlaylistById already finds gets the second
		    	// one.
		    	String name = input.getText().toString().trim();
		    	if (!TextUtils.isEmpty(name)) {
		    		if (playlistRepository.getPlaylistById(name) == null) {
					   Playlist3 playlist = new Playlist3();
					   playlist.setName(name);
					   // The id returned by addPlaylist is set on the new object before
					   // addToPlaylist uses it to link the video.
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
		dialog.show();
	}
	
	/**
	 * The three detail tabs get only the current video, while the playing tab gets the whole list
	 * and the index so it can show where playback is.
	 */
	private void updateInfoFragments() {
		infoFragment.setVideo(videoList.get(position));
		relatedFragment.setVideo(videoList.get(position));
		commentFragment.setVideo(videoList.get(position));
		playingFragment.setPlaylist(videoList, position);
	}

	/**
	 * Runs on a new thread each call. A video not stored yet is saved and queued; a stored one has
	 * its saved fields copied in and is queued only when its history state is 0. Both paths send
	 * UPDATE_HISTORY and REFRESH_PLAYLIST_LOCAL.
	 */
	private void saveHistory() {
		// the thread works on this moment's list and place, which a new list replaces and clears
		final ArrayList<EvlaLorYoutube> videoList = new ArrayList<EvlaLorYoutube>(this.videoList);
		final int position = this.position;
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (videoList != null && videoList.size() > 0) {
					EvlaLorYoutube storedVideo = videoRepository.getVideoById(videoList.get(position).getVideoId());
					if (storedVideo == null) {
						videoRepository.storeVideo(videoList.get(position));
						videoRepository.addToQueueEnd(videoList.get(position));
						activity.sendBroadcast(new Intent("com.hteck.playermusic.action.UPDATE_HISTORY"));
						activity.sendBroadcast(new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					} else {
						// The snapshot list copies references, not the videos, so copyFrom also
						// updates the same object in the fragment's videoList while that list is
						// still current.
						videoList.get(position).copyFrom(storedVideo);
						if (storedVideo.getHistoryState() == 0) {
							videoRepository.addToQueueEnd(videoList.get(position));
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
	 * The repeat and shuffle flags are only read when choosing the next index, in onVideoEnded,
	 * playNext and playPrevious.
	 */
	public boolean isRepeatOne() {
		return repeatOne;
	}

	public void setRepeatOne(boolean repeatOne) {
		this.repeatOne = repeatOne;
	}

	public boolean isShuffle() {
		return shuffle;
	}

	public void setShuffle(boolean shuffle) {
		this.shuffle = shuffle;
	}
}
