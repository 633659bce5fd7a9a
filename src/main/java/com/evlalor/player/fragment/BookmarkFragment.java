/*
 * Shows the favorite videos in one list view that switches between a list adapter and a grid
 * adapter, following the host activity's isListView flag. Setup creates both adapters, attaches
 * one, loads favorites from VideoRepository on a background thread and registers a broadcast
 * receiver. The receiver reloads on BOOK_MARK, refreshes both adapters on NOTIFY_ALL_VIDEO and
 * swaps adapters on CHANGE_VIEW. Tapping an item broadcasts the whole shown list with the tapped
 * position, then opens the now-playing screen.
 */
package com.evlalor.player.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evlalor.player.ViralMainActivity;
import com.evlalor.player.adapter.FavoriteSmallVideoAdapter;
import com.evlalor.player.adapter.FavoriteVideoAdapter;
import com.evlalor.player.database2.VideoRepository;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.util.AppConfig;
import com.evlalor.player3.R;

import java.util.ArrayList;

public class BookmarkFragment extends BaseFragment implements AdapterView.OnItemClickListener{
	private ArrayList<EvlaLorYoutube> videos;
	private ListView listView;
	private FavoriteVideoAdapter listAdapter;
	private FavoriteSmallVideoAdapter gridAdapter;
	private VideoRepository videoRepository;
	private View emptyView;
	private View loadingView;

	@Override
	protected void initViews(View v) {
		// Views are only set up when running under the expected package
		if (activity.getPackageName().equals(AppConfig.decode(""))) {
			emptyView = v.findViewById(R.id.layoutNoData);
			loadingView = v.findViewById(R.id.layoutLoading);
			videoRepository = new VideoRepository(activity);

			listView = (ListView) v.findViewById(R.id.listViewVideo);
			listView.setOnItemClickListener(this);
			listAdapter = new FavoriteVideoAdapter(activity);
			gridAdapter = new FavoriteSmallVideoAdapter(activity);
			updateAdapter();
			loadVideos();
			registerReceiver();
		}
	}
	
	/**
	 * Both adapters hold the same videos, so a view change only swaps which one the list shows and
	 * needs no reload.
	 */
	private void updateAdapter(){
		if(isListView()){
			listView.setAdapter(listAdapter);
		} else{
			listView.setAdapter(gridAdapter);
		}
	}
	
	private boolean isListView(){
		// Casts the host to ViralMainActivity, so this fragment works only inside that activity.
		return ((ViralMainActivity) activity).isListView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(receiver);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_bookmark;
	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.hteck.playermusic.action.BOOK_MARK");
		filter.addAction("com.hteck.playermusic.action.ADD_TO_PLAYLIST_FAVORITE");
		filter.addAction("com.hteck.playermusic.action.HIDE_FRAGMENT_ADD_TO_FAVORITE");
		filter.addAction("com.hteck.playermusic.action.NOTIFY_ALL_VIDEO");
		filter.addAction("com.hteck.playermusic.action.CHANGE_VIEW");
		activity.registerReceiver(receiver, filter);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.hteck.playermusic.action.BOOK_MARK")) {
				loadVideos();
			} else if (action.equalsIgnoreCase("com.hteck.playermusic.action.NOTIFY_ALL_VIDEO")) {
				listAdapter.notifyDataSetChanged();
				gridAdapter.notifyDataSetChanged();
			}else if (action.equalsIgnoreCase("com.hteck.playermusic.action.CHANGE_VIEW")) {
				updateAdapter();
			}
		}
	};

	private void loadVideos() {
		// The loading indicator goes up and the empty notice down before the query; afterwards the
		// UI thread hides loading and shows the empty notice only for a null or zero-size result.
		loadingView.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);
		new Thread(new Runnable() {
			public void run() {
				// Runs off the UI thread, and the result comes back through runOnUiThread because
				// adapters and views may only be touched there.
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
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The copied list skips footers, which sit after the items: with a count of 22 and one
		// footer, positions 0 to 20 are copied.
		int footerCount = listView.getFooterViewsCount();
		ArrayList<EvlaLorYoutube> videos = new ArrayList<EvlaLorYoutube>();
		for (int i = 0; i < parent.getCount() - footerCount; i++) {
			videos.add((EvlaLorYoutube) parent.getItemAtPosition(i));
		}
		Intent intent = new Intent("com.hteck.playermusic.action.SET_LIST");
		intent.putParcelableArrayListExtra("list", videos);
		intent.putExtra("pos", position);
		// Receivers of SET_LIST get the full list and the tapped position, which indexes straight
		// into that list because no headers come before the items.
		activity.sendBroadcast(intent);
		((ViralMainActivity) activity).showNowPlaying();
	}

}
