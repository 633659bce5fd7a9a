/*
 * Shows the videos of one playlist fetched through YouTubeSearchHelper, fetches more pages when
 * the user scrolls to the end, and opens the player on a tap. The playlist comes from the
 * constructor, is stored in the fragment arguments, and initViews reads it back from there.
 * loadVideos fetches the first page on a worker thread. On the UI thread it then fills both
 * adapters, may add a footer and attaches an adapter. onScroll records whether the last row is
 * visible, and onScrollStateChanged calls loadMoreVideos when scrolling stops there. videosLoaded
 * blocks another page request while one is in flight.
 */
package com.stream.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.stream.activity.MainStreamActivity;
import com.stream.activity.StreamActivity;
import com.stream.adapter.SmallVideoListAdapter;
import com.stream.adapter.VideoListAdapter;
import com.stream.download.AppConstants;
import com.evlalor.player.database2.PlaylistRepository;
import com.evlalor.player.database2.VideoRepository;
import com.evlalor.player.entity.Playlist4;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.fragment.BaseFragment;
import com.evlalor.player.stream.YouTubeSearchHelper;
import com.evlalor.player.util.AppConfig;
import com.evlalor.player3.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The videos list is shared between the first load and paging; it is only changed inside runnables
 * posted to the UI thread.
 */
@SuppressLint("ValidFragment")
public class PlaylistDetailFragment extends BaseFragment
		implements OnScrollListener, OnItemClickListener, AppConstants {

	private ListView listView;
	private VideoListAdapter listAdapter;
	private SmallVideoListAdapter gridAdapter;
	private ArrayList<EvlaLorYoutube> videos;
	private InputMethodManager inputMethodManager;
	private View footerView;
	private View emptyView;
	private PlaylistRepository playlistRepository;
	private VideoRepository videoRepository;
	private String playlistId;
	private ProgressBar progressBar;
	private YouTubeSearchHelper searchHelper;

	private Playlist4 playlist;

	/**
	 * This is the no-argument constructor that the system uses when it recreates the fragment.
	 */
	public PlaylistDetailFragment() {

	}

	@SuppressLint("ValidFragment")
	public PlaylistDetailFragment(Playlist4 playlist) {
		this.playlist = playlist;
		// playlist must not be null here, because getPlaylistId is called on it at once.
		playlistId = this.playlist.getPlaylistId();
		// kept in the arguments, which a fragment that the system makes again gets back
		Bundle arguments = new Bundle();
		arguments.putSerializable("playlist", playlist);
		setArguments(arguments);

	}

	@Override
	protected void initViews(View mainView) {
		if (activity.getPackageName().equals(AppConfig.decode(""))) {
			// Reads the playlist back from the arguments, which the system keeps when it recreates
			// the fragment.
			playlist = (Playlist4) getArguments().getSerializable("playlist");
			searchHelper = new YouTubeSearchHelper(activity);
			inputMethodManager = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			playlistRepository = new PlaylistRepository(activity);
			videoRepository = new VideoRepository(activity);
			emptyView = mainView.findViewById(R.id.layoutNoData);
			progressBar = (ProgressBar) mainView
					.findViewById(R.id.playlist_progressbar);
			listView = (ListView) mainView.findViewById(R.id.listViewVideo);
			listAdapter = new VideoListAdapter(activity);
			gridAdapter = new SmallVideoListAdapter(activity);

			listView.setOnItemClickListener(this);
			listView.setOnScrollListener(this);
			// The load starts before the receiver is registered, and an adapter is attached only
			// when the first page arrives.
			loadVideos();
			registerReceiver();
		}
	}

	private void registerReceiver() {
		// Unlike the other list fragments, this one does not listen for a reload action, only for
		// refresh and view-change actions.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.hteck.playermusic.action.NOTIFY_ALL_VIDEO");
		intentFilter.addAction("com.hteck.playermusic.action.CHANGE_VIEW");
		intentFilter.addAction("action.reload.playlist");
		activity.registerReceiver(receiver, intentFilter);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase("com.hteck.playermusic.action.NOTIFY_ALL_VIDEO")) {
				listAdapter.notifyDataSetChanged();
				gridAdapter.notifyDataSetChanged();
			} else if (action.equalsIgnoreCase("com.hteck.playermusic.action.CHANGE_VIEW")) {
				updateAdapter();
			} else if ("action.reload.playlist".equals(action)) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
						if (gridAdapter != null) {
							gridAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// After unregistering, the host is told to show only the search menu item, so getActivity
		// must still return a MainStreamActivity here.
		activity.unregisterReceiver(receiver);
		((MainStreamActivity) getActivity())
				.showOnlyMenuItems(new Integer[]{R.id.actionSearch});
	}

	// Loads the videos of the playlist
	private void loadVideos() {
		// When playlist.getId() is empty, nothing is fetched. The progress bar never shows and
		// videosLoaded stays false, so paging never starts.
		hideKeyboard();
		if (!TextUtils.isEmpty(playlist.getId())) {
			progressBar.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {

				@Override
				public void run() {
					// This network fetch runs on the worker thread, and its result replaces the
					// videos field.
					videos = searchHelper.getVideosByPlaylist(playlist.getPlaylistId());
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							progressBar.setVisibility(View.GONE);
							listAdapter.setVideos(videos);
							gridAdapter.setVideos(videos);
							// From now on, a scroll that stops at the end may request the next
							// page.
							videosLoaded = true;
							if (videos == null || videos.size() <= 0) {
								emptyView.setVisibility(View.VISIBLE);
							} else {
								emptyView.setVisibility(View.GONE);
								// With 20 or more videos, a footer row is added below the list;
								// with 19 or fewer, none is added.
								if (videos.size() >= 20) {
									footerView = LayoutInflater.from(activity)
											.inflate(R.layout.layout_footer,
													null);
									listView.addFooterView(footerView);
								}
							}
							// The adapter is attached after addFooterView; older Android versions
							// required footers to be added before setAdapter.
							updateAdapter();
						}
					});
				}
			}).start();
		}
	}

	private void updateAdapter() {
		if (isGridView()) {
			listView.setAdapter(listAdapter);
		} else {
			listView.setAdapter(gridAdapter);
		}
	}

	private boolean isGridView() {
		return ((MainStreamActivity) activity).isGridView;
	}

	/**
	 * If NUMBER_OF_VIDEOS_RETURNED is greater than the helper's loaded count, paging ends: the
	 * footer is removed and nothing is fetched. Otherwise the next page is requested. For example,
	 * with NUMBER_OF_VIDEOS_RETURNED at 20 and 15 loaded, 20 > 15 only removes the footer.
	 */
	private void loadMoreVideos() {
		if ((searchHelper.NUMBER_OF_VIDEOS_RETURNED > searchHelper
				.getLoadedVideos())) {
			Log.i("ALEX",
					"---------------------------------");
			Log.i("ALEX",
					"NUMBER_OF_VIDEOS_RETURNED : "
							+ searchHelper.NUMBER_OF_VIDEOS_RETURNED);
			Log.i("ALEX",
					"getLoadedVideos()         : " + searchHelper.getLoadedVideos());
			if (footerView != null)
				listView.removeFooterView(footerView);
		} else {
			hideKeyboard();
			Log.e("ALEX",
					"---------------------------------");
			Log.e("ALEX",
					"NUMBER_OF_VIDEOS_RETURNED : "
							+ searchHelper.NUMBER_OF_VIDEOS_RETURNED);
			Log.e("ALEX",
					"getLoadedVideos()         : " + searchHelper.getLoadedVideos());
			// one page at a time: the helper keeps one paging state
			videosLoaded = false;
			new Thread(new Runnable() {
				// This is written on the worker thread and read in the UI runnable.
				List<EvlaLorYoutube> moreVideos = null;

				@Override
				public void run() {
					moreVideos = searchHelper.nextPlaylistItemsPage();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A non-empty page is appended to the shared list, and both adapters
							// get the grown list. A null or empty page removes the footer instead.
							if (moreVideos != null && moreVideos.size() > 0) {
								videos.addAll(moreVideos);
								listAdapter.setVideos(videos);
								gridAdapter.setVideos(videos);
							} else {
								if (footerView != null)// remove footer when
														// nothing more was loaded
									listView.removeFooterView(footerView);
							}
							// This is reset on both outcomes, so the next stop at the end can try
							// again.
							videosLoaded = true;
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Hides the soft keyboard when an input method is active. Any exception, such as a null
	 * current focus, is swallowed so the caller goes on.
	 */
	private void hideKeyboard() {
		try {
			if (inputMethodManager.isActive()) {
				inputMethodManager.hideSoftInputFromWindow(
						activity.getCurrentFocus().getWindowToken(), 0);
			}
		} catch (Exception e) {

		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_playlist_detail;
	}

	/**
	 * This stays false until the first page arrives, and again while a further page is being
	 * fetched.
	 */
	private boolean videosLoaded = false;
	/**
	 * This is true when the last row, footer included, is on screen, and it is recomputed on every
	 * scroll callback.
	 */
	private boolean atListEnd = false;

	public void onScroll(@SuppressWarnings("rawtypes") AbsListView view,
			int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// For example, first visible 15 with 6 visible gives 21; with totalItemCount at 21 the end
		// is reached.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			atListEnd = true;
		} else {
			atListEnd = false;
		}
	}

	public void onScrollStateChanged(@SuppressWarnings("rawtypes") AbsListView view,
			int scrollState) {
		// Paging is triggered only when scrolling comes to rest at the end, once per stop.
		if (videosLoaded && scrollState == SCROLL_STATE_IDLE && atListEnd) {
			loadMoreVideos();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int pos, long id) {
		// count only the items, not the footer views
		int footerViewsCount = listView.getFooterViewsCount();
		// Collects every row before the footers as the queue. For example, 20 videos plus 1 footer
		// give getCount 21, so 20 items are copied. pos is passed as the start index.
		ArrayList<EvlaLorYoutube> list = new ArrayList<EvlaLorYoutube>();
		for (int i = 0; i < parent.getCount() - footerViewsCount; i++) {
			list.add((EvlaLorYoutube) parent.getItemAtPosition(i));
		}
		Intent intent = new Intent(activity, StreamActivity.class);
		intent.putParcelableArrayListExtra("key_list_Song", list);
		intent.putExtra("key_position", pos);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}
}
