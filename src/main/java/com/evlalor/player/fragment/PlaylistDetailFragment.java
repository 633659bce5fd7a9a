/*
 * Shows the videos of one YouTube playlist and pages in more as the user reaches the end. The
 * playlist travels in the fragment arguments and is read back in initViews, which also builds a
 * list adapter and a grid adapter. loadPlaylistVideos fetches the first page on a background
 * thread. On the UI thread it then fills both adapters, adds a footer for a full page, and only
 * after that attaches an adapter. Scrolling to the bottom calls loadMoreVideos, guarded by the
 * loaded flag, and a tap broadcasts the shown list with its position.
 */
package com.evlalor.player.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.evlalor.player.ViralMainActivity;
import com.evlalor.player.adapter.SmallVideoAdapter;
import com.evlalor.player.adapter.VideoListAdapter;
import com.evlalor.player.database2.PlaylistRepository;
import com.evlalor.player.database2.VideoRepository;
import com.evlalor.player.entity.Playlist4;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.stream.YouTubeSearchHelper;
import com.evlalor.player.util.AppConfig;
import com.evlalor.player3.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class PlaylistDetailFragment extends BaseFragment implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	private ListView listView;
	private ArrayList<EvlaLorYoutube> videos;
	private String title;
	private Playlist4 playlist;
	private View footerView;
	private YouTubeSearchHelper searchHelper;
	private InputMethodManager inputMethodManager;
	private ProgressBar progressBar;
	private boolean loaded = false;
	private boolean atBottom = false;
	private PlaylistRepository playlistRepository;
	private VideoRepository videoRepository;
	private VideoListAdapter listAdapter;
	private SmallVideoAdapter gridAdapter;
	private View emptyView;

	public PlaylistDetailFragment() {
	}

	/**
	 * title is set only by this constructor and is not put among the arguments.
	 */
	public PlaylistDetailFragment(Playlist4 playlist) {
		this.playlist = playlist;
		title = this.playlist.getTitle();
		// kept in the arguments, which a fragment that the system makes again gets back
		Bundle arguments = new Bundle();
		arguments.putSerializable("playlist", playlist);
		setArguments(arguments);
	}

	@Override
	protected void initViews(View v) {
		// Views are only set up when running under the expected package
		if (activity.getPackageName().equals(AppConfig.decode(""))) {
			// Reads the playlist back from the arguments rather than the field, so a fragment
			// built by the no-argument constructor still has it.
			playlist = (Playlist4) getArguments().getSerializable("playlist");
			searchHelper = new YouTubeSearchHelper(activity);
			inputMethodManager = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			playlistRepository = new PlaylistRepository(activity);
			videoRepository = new VideoRepository(activity);
			emptyView = v.findViewById(R.id.layoutNoData);
			progressBar = (ProgressBar) v
					.findViewById(R.id.playlist_progressbar);
			listView = (ListView) v.findViewById(R.id.listViewVideo);
			listAdapter = new VideoListAdapter(activity);
			gridAdapter = new SmallVideoAdapter(activity);
			listView.setOnItemClickListener(this);
			listView.setOnScrollListener(this);
			// No adapter is attached yet; the first load attaches one after any footer has been
			// added.
			loadPlaylistVideos();
			registerReceiver();
		}
	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.hteck.playermusic.action.NOTIFY_ALL_VIDEO");
		filter.addAction("com.hteck.playermusic.action.CHANGE_VIEW");
		activity.registerReceiver(receiver, filter);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase("com.hteck.playermusic.action.NOTIFY_ALL_VIDEO")) {
				listAdapter.notifyDataSetChanged();
				gridAdapter.notifyDataSetChanged();
			}else if (action.equalsIgnoreCase("com.hteck.playermusic.action.CHANGE_VIEW")) {
				updateAdapter();
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the activity-level registration from initViews, then resets the host's menu to
		// show only the search item.
		activity.unregisterReceiver(receiver);
		((ViralMainActivity) getActivity()).showOnlyMenuItems(new Integer[]{R.id.actionSearch});
	}

	private void loadPlaylistVideos() {
		hideKeyboard();
		// With an empty id nothing is fetched: loaded stays false, so scrolling never pages, and
		// the progress bar is never shown.
		if (!TextUtils.isEmpty(playlist.getId())) {
			progressBar.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {
				public void run() {
					videos = searchHelper.getVideosByPlaylist(playlist.getPlaylistId());
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressBar.setVisibility(View.GONE);
							listAdapter.setVideos(videos);
							gridAdapter.setVideos(videos);
							// Until this point loaded is false, so no paging can start before the
							// first page.
							loaded = true;
							if (videos != null && videos.size() > 0) {
								emptyView.setVisibility(View.GONE);
								// A first page of 20 or more is taken as a sign that more may
								// follow, so the footer is shown; with 12 videos no footer is
								// added.
								if (videos.size() >= 20) {
									footerView = LayoutInflater.from(activity)
											.inflate(R.layout.layout_footer,
													null);
									listView.addFooterView(footerView);
								}
							} else{
								emptyView.setVisibility(View.VISIBLE);
							}
							// Setting the adapter after addFooterView keeps the footer valid on
							// older Android versions.
							updateAdapter();
						}
					});
				}
			}).start();
		}
	}
	
	private void updateAdapter(){
		if(isListView()){
			listView.setAdapter(listAdapter);
		} else{
			listView.setAdapter(gridAdapter);
		}
	}
	
	private boolean isListView(){
		return ((ViralMainActivity) activity).isListView;
	}

	private void loadMoreVideos() {
		hideKeyboard();
		// one page at a time: the helper keeps one paging state
		loaded = false;
		new Thread(new Runnable() {
			List<EvlaLorYoutube> moreVideos = null;

			public void run() {
				moreVideos = searchHelper.nextPlaylistItemsPage();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (moreVideos != null && moreVideos.size() > 0) {
							// New items are appended to the shared list, and both adapters get the
							// merged list, so switching views keeps all pages.
							videos.addAll(moreVideos);
							listAdapter.setVideos(videos);
							gridAdapter.setVideos(videos);
						} else {
							// A null or empty page means the end: the footer, if one was added, is
							// removed.
							if (footerView != null) {
								listView.removeFooterView(footerView);
							}
						}
						loaded = true;
					}
				});

			}

		}).start();
	}

	private void hideKeyboard() {
		try {
			if (inputMethodManager.isActive()) {
				// getCurrentFocus may return null when no view has focus; that and any other
				// exception are caught and ignored so that loading goes on.
				inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus()
						.getWindowToken(), 0);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_playlist_detail;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The footer counts in totalItemCount, so reaching it marks the bottom: a first visible
		// row of 10 plus 8 visible rows equals a total of 18.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			atBottom = true;
		} else {
			atBottom = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (loaded) {
			if (scrollState == SCROLL_STATE_IDLE && atBottom) {
				// Runs only when scrolling stops at the bottom after a page has finished loading.
				loadMoreVideos();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Footers are left out, so the broadcast list holds only videos and the position indexes
		// straight into it.
		int footerCount = listView.getFooterViewsCount();
		ArrayList<EvlaLorYoutube> videos = new ArrayList<EvlaLorYoutube>();
		for (int i = 0; i < parent.getCount() - footerCount; i++) {
			videos.add((EvlaLorYoutube) parent.getItemAtPosition(i));
		}
		Intent intent = new Intent("com.hteck.playermusic.action.SET_LIST");
		intent.putParcelableArrayListExtra("list", videos);
		intent.putExtra("pos", position);
		activity.sendBroadcast(intent);
		((ViralMainActivity) activity).showNowPlaying();
	}
}
