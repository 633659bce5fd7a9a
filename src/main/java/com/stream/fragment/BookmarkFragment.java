/*
 * Shows the favorite videos from VideoRepository in one ListView that can swap between two
 * adapters, and opens the player when a row is tapped. initViews finds the views, builds both
 * adapters, attaches one, starts a background load and then registers a broadcast receiver. The
 * receiver reloads, refreshes or swaps adapters depending on the action it gets. Loading runs
 * getFavoriteVideos on a new thread and posts the result back to the UI thread, where both
 * adapters get the same list so either one can be shown.
 */
package com.stream.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.stream.activity.MainStreamActivity;
import com.stream.activity.StreamActivity;
import com.stream.adapter.VideoAdapter;
import com.stream.adapter.VideoListAdapter2;
import com.stream.download.AppConstants;
import com.evlalor.player.database2.VideoRepository;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.fragment.BaseFragment;
import com.evlalor.player.util.AppConfig;
import com.evlalor.player3.R;

import java.util.ArrayList;

public class BookmarkFragment extends BaseFragment
		implements OnItemClickListener, AppConstants {

	private ListView listView;
	private VideoListAdapter2 listAdapter;
	private VideoAdapter gridAdapter;
	private VideoRepository videoRepository;
	private ArrayList<EvlaLorYoutube> videos;
	private View loadingView;
	private View emptyView;

	@Override
	protected void initViews(View mainView) {
		// All setup runs only when the package name equals the value AppConfig.decode returns;
		// otherwise every view, adapter and repository field stays null.
		if (activity.getPackageName().equals(AppConfig.decode(""))) {
			emptyView = mainView.findViewById(R.id.layoutNoData);
			loadingView = mainView.findViewById(R.id.layoutLoading);
			videoRepository = new VideoRepository(activity);
			listView = (ListView) mainView.findViewById(R.id.listViewVideo);
			listView.setOnItemClickListener(this);
			listAdapter = new VideoListAdapter2(activity);
			gridAdapter = new VideoAdapter(activity);
			// The adapter is attached before any data exists, so the list is bound at once;
			// loadBookmarks fills both adapters later.
			updateAdapter();
			loadBookmarks();
			registerReceivers();
		}
	}

	/**
	 * Picks from the activity's isGridView flag: true attaches listAdapter and false attaches
	 * gridAdapter. It runs again on CHANGE_VIEW, so the list follows the activity's current
	 * setting.
	 */
	private void updateAdapter() {
		if (isGridView()) {
			listView.setAdapter(listAdapter);
		} else {
			listView.setAdapter(gridAdapter);
		}
	}

	private boolean isGridView() {
		// The cast requires the host to be a MainStreamActivity; any other activity throws
		// ClassCastException here.
		return ((MainStreamActivity) activity).isGridView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver was registered on the activity, so it is removed from the activity as well.
		activity.unregisterReceiver(receiver);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_bookmark;
	}

	private void registerReceivers() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.hteck.playermusic.action.BOOK_MARK");
		intentFilter.addAction("com.hteck.playermusic.action.ADD_TO_PLAYLIST_FAVORITE");
		intentFilter.addAction("com.hteck.playermusic.action.HIDE_FRAGMENT_ADD_TO_FAVORITE");
		intentFilter.addAction("com.hteck.playermusic.action.NOTIFY_ALL_VIDEO");
		intentFilter.addAction("com.hteck.playermusic.action.CHANGE_VIEW");
		intentFilter.addAction("action.reload.playlist");
		// onReceive dispatches on the action string; the filter must list an action for it to
		// arrive at all.
		activity.registerReceiver(receiver, intentFilter);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// BOOK_MARK is compared case-sensitively, while the later branches use
			// equalsIgnoreCase.
			if (action.equals("com.hteck.playermusic.action.BOOK_MARK")) {
				loadBookmarks();
			} else if (action.equalsIgnoreCase("com.hteck.playermusic.action.NOTIFY_ALL_VIDEO")) {
				listAdapter.notifyDataSetChanged();
				gridAdapter.notifyDataSetChanged();
			} else if (action.equalsIgnoreCase("com.hteck.playermusic.action.CHANGE_VIEW")) {
				updateAdapter();
			} else if ("action.reload.playlist".equals(action)) {
				// The refresh is posted to the UI thread, and each adapter is refreshed only if it
				// has been created.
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

	/**
	 * Shows the loading view and hides the empty view, then reads favorites off the main thread.
	 * On the UI thread both adapters get the result and the loading view hides. The empty view
	 * returns only for a null or empty result, so 0 favorites leaves it visible over a blank list.
	 */
	private void loadBookmarks() {
		loadingView.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// This is a database read on the worker thread; videos is written here and read in
				// the posted runnable.
				videos = videoRepository.getFavoriteVideos();
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						listAdapter.setVideos(videos);
						gridAdapter.setVideos(videos);
						loadingView.setVisibility(View.GONE);
						if (videos == null || videos.size() <= 0) {
							emptyView.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int pos, long id) {
		// count only the items, not the footer views
		int footerViewsCount = listView.getFooterViewsCount();
		// Builds the play queue from every adapter row, leaving out footers. For example, 12 rows
		// plus 1 footer give getCount 13, so i runs from 0 to 11 and the list holds 12 videos. pos
		// is passed unchanged as the start index.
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
