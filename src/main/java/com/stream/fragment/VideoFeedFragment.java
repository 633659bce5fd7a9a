/*
 * Shows the videos of one category from the search helper and loads more pages when scrolling
 * stops at the end. initViews builds two adapters, picks one by the host activity's grid flag,
 * marks the view ready and loads the current category. reload can also be called from outside;
 * before the view is ready it only stores the id for that first load. The first load and loadMore
 * both go through the single loadTask field, so starting one cancels the other, and the loaded
 * flag keeps paging off while either is running.
 */
package com.stream.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.stream.activity.MainStreamActivity;
import com.stream.activity.StreamActivity;
import com.stream.adapter.SmallVideoListAdapter;
import com.stream.adapter.VideoListAdapter;
import com.stream.download.AppConstants;
import com.evlalor.player.util.AppUtils;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.fragment.BaseFragment;
import com.evlalor.player.stream.YouTubeSearchHelper;
import com.evlalor.player.util.AppConfig;
import com.evlalor.player.util.BackgroundTask;
import com.evlalor.player3.R;

import java.util.ArrayList;
import java.util.List;

public class VideoFeedFragment extends BaseFragment implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AppConstants {

	private YouTubeSearchHelper searchHelper;
	private ListView listView;
	private VideoListAdapter videoAdapter;
	private SmallVideoListAdapter compactAdapter;
	private View loadingView;

	private BackgroundTask loadTask;
	private ArrayList<EvlaLorYoutube> videos;
	/**
	 * The category loaded at set-up, unless reload stored another id before the view was ready.
	 */
	private String categoryId = "10";
	/**
	 * viewReady keeps reload from touching the list and loading view before initViews has created
	 * them.
	 */
	private boolean viewReady, loaded = false, atBottom = false;

	@Override
	protected void initViews(View view) {
		// Views are only set up when running under the expected package
		if (activity.getPackageName().equals(AppConfig.decode(""))) {
			searchHelper = new YouTubeSearchHelper(activity);
			loadingView = view.findViewById(R.id.layoutLoading);
			listView = (ListView) view.findViewById(R.id.listView);
			videoAdapter = new VideoListAdapter(activity);
			compactAdapter = new SmallVideoListAdapter(activity);
			listView.setOnItemClickListener(this);
			View footer = LayoutInflater.from(activity).inflate(R.layout.layout_footer, null);
			listView.addFooterView(footer);
			listView.setOnScrollListener(this);
			updateAdapter();
			// Set before reload so that this first load actually runs.
			viewReady = true;
			reload(categoryId);
			registerActions();
			// The list is shown only when a connection is found at set-up; the load starts either
			// way, and nothing in this class shows the list again afterwards.
			if (AppUtils.isConnected(activity)) {
				listView.setVisibility(View.VISIBLE);
			} else {
				listView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Chooses the large adapter for grid mode and the compact one otherwise; the change-view
	 * broadcast calls this again.
	 */
	private void updateAdapter() {
		if (isGridView()) {
			listView.setAdapter(videoAdapter);
		} else {
			listView.setAdapter(compactAdapter);
		}
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase("com.hteck.playermusic.action.CHANGE_VIEW")) {
				updateAdapter();
			} else if ("action.reload.playlist".equals(action)) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (videoAdapter != null) {
							videoAdapter.notifyDataSetChanged();
						}
						if (compactAdapter != null) {
							compactAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	};

	private void registerActions() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.hteck.playermusic.action.CHANGE_VIEW");
		filter.addAction("action.reload.playlist");
		activity.registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(receiver);
	}

	/**
	 * Casts the host to MainStreamActivity, so any other host activity throws ClassCastException
	 * here.
	 */
	private boolean isGridView() {
		return ((MainStreamActivity) activity)
				.isGridView;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_video;
	}

	public void reload(String categoryId) {
		this.categoryId = categoryId;
		if (viewReady) {
			// Jumps back to the top so a new category starts at its first row.
			listView.setSelection(0);
			loadingView.setVisibility(View.VISIBLE);
			// no further page until this category is in
			loaded = false;
			if (loadTask != null) {
				loadTask.cancel();
			}
			loadTask = new BackgroundTask(activity) {
				@Override
				protected void doInBackground() {
					// Reads the field rather than the parameter, so a reload made later but before
					// this runs changes which category is fetched.
					videos = searchHelper.searchVideosByCategory(VideoFeedFragment.this.categoryId);
				}

				@Override
				protected void onPostExecute() {
					super.onPostExecute();
					loadingView.setVisibility(View.GONE);
					videoAdapter.setVideos(videos);
					compactAdapter.setVideos(videos);
					// Paging starts only after this first page; loadMore clears the flag again
					// while a page is loading.
					loaded = true;
				}
			};
			loadTask.start();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			atBottom = true;
		} else {
			atBottom = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (loaded && scrollState == SCROLL_STATE_IDLE && atBottom) {
			loadMore();
		}
	}

	/**
	 * No category is passed on; the next page is requested from the same helper that ran the
	 * category load.
	 */
	private void loadMore() {
		// Cancelling here would also stop a category load, but loaded is false during one, so
		// scrolling does not reach this point then.
		if (loadTask != null) {
			loadTask.cancel();
		}
		loaded = false;
		loadTask = new BackgroundTask(activity) {
			List<EvlaLorYoutube> results = null;
			@Override
			protected void doInBackground() {
				results = searchHelper.nextSearchVideosPage();
			}

			@Override
			protected void onPostExecute() {
				// Both adapters hold the fragment's list, so one append shows the page in both
				videoAdapter.appendVideos(results);
				// The compact adapter is only redrawn; it already shares the list that
				// appendVideos extended.
				compactAdapter.notifyDataSetChanged();
				loaded = true;
			}
		};
		loadTask.start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Footer rows are left out of the list handed to the player; for example, 30 videos plus
		// one footer gives a count of 31, and 30 items are copied.
		int footerCount = listView.getFooterViewsCount();
		ArrayList<EvlaLorYoutube> list = new ArrayList<>();
		for (int i = 0; i < parent.getCount() - footerCount; i++) {
			list.add((EvlaLorYoutube) parent.getItemAtPosition(i));
		}
		Intent intent = new Intent(activity, StreamActivity.class);
		intent.putParcelableArrayListExtra("key_list_Song", list);
		intent.putExtra("key_position", position);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}
}
