/*
 * Shows the videos of one stored playlist and opens the player when one is tapped. The playlist
 * comes in through the constructor and is read back from the fragment arguments in initViews.
 * initViews builds two adapters over it, picks one by the host activity's grid flag, loads the
 * videos from the repository on a worker thread and registers a broadcast receiver. Later
 * broadcasts reload the videos, swap the adapter or redraw both adapters, and onDestroy
 * unregisters the receiver.
 */
package com.stream.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.stream.activity.MainStreamActivity;
import com.stream.activity.StreamActivity;
import com.stream.adapter.SmallVideoItemAdapter;
import com.stream.adapter.VideoItemAdapter;
import com.stream.download.AppConstants;
import com.evlalor.player.database2.VideoRepository;
import com.evlalor.player.entity.Playlist3;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.fragment.BaseFragment;
import com.evlalor.player.util.AppConfig;
import com.evlalor.player3.R;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class LocalPlaylistFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, AppConstants {

	private ListView listView;
	/**
	 * Both adapters are kept so a view change only swaps which one the list uses; loadLocalVideos
	 * fills both with the same list.
	 */
	private VideoItemAdapter cardAdapter;
	private SmallVideoItemAdapter compactAdapter;
	private VideoRepository videoRepository;
	/**
	 * Written by the worker thread in loadLocalVideos and only handed to the adapters on the UI
	 * thread.
	 */
	private ArrayList<EvlaLorYoutube> playlistVideos;
	private Playlist3 playlist;

	/**
	 * The system uses this constructor when it recreates the fragment; the playlist is then known
	 * only through the arguments read in initViews.
	 */
	@SuppressLint("ValidFragment")
	public LocalPlaylistFragment() {
	}

	public LocalPlaylistFragment(Playlist3 playlist) {
		this.playlist = playlist;
		// kept in the arguments, which a fragment that the system makes again gets back
		Bundle arguments = new Bundle();
		arguments.putSerializable("playlist", playlist);
		setArguments(arguments);
	}

	@Override
	protected void initViews(View view) {
		// Views are only set up when running under the expected package
		if (activity.getPackageName().equals(AppConfig.decode(""))) {
			// Read from the arguments rather than the field, so a fragment made with the empty
			// constructor still gets its playlist.
			playlist = (Playlist3) getArguments().getSerializable("playlist");
			videoRepository = new VideoRepository(activity);
			listView = (ListView) view.findViewById(R.id.listView);
			cardAdapter = new VideoItemAdapter(activity, playlist);
			compactAdapter = new SmallVideoItemAdapter(activity, playlist);
			listView.setOnItemClickListener(this);
			updateAdapter();
			loadLocalVideos();
			registerActions();
		}
	}

	/**
	 * The grid flag selects the card adapter, otherwise the compact one; this runs at set-up and
	 * again on every view-change broadcast.
	 */
	private void updateAdapter() {
		if (isGridView()) {
			listView.setAdapter(cardAdapter);
		} else {
			listView.setAdapter(compactAdapter);
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL")) {
				loadLocalVideos();
			} else if (action.equalsIgnoreCase("com.hteck.playermusic.action.CHANGE_VIEW")) {
				updateAdapter();
			} else if ("action.reload.playlist".equals(action)) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (cardAdapter != null) {
							cardAdapter.notifyDataSetChanged();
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
		filter.addAction("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL");
		filter.addAction("com.hteck.playermusic.action.CHANGE_VIEW");
		filter.addAction("action.reload.playlist");
		activity.registerReceiver(receiver, filter);
	}

	/**
	 * Casts the host to MainStreamActivity, so any other host activity throws ClassCastException
	 * here.
	 */
	private boolean isGridView() {
		return ((MainStreamActivity) activity)
				.isGridView;
	}

	/**
	 * The repository query runs off the main thread and the adapters are changed on the UI thread;
	 * each call starts its own thread, so when two refreshes overlap, the last one to finish sets
	 * the list.
	 */
	private void loadLocalVideos() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				playlistVideos = videoRepository
						.getPlaylistVideos(playlist);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cardAdapter
								.setVideos(playlistVideos);
						compactAdapter
								.setVideos(playlistVideos);
					}
				});
			}
		}).start();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_video;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(receiver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Collects every item the adapter reports, so the player gets the whole playlist; this
		// list has no footer, so the tapped position indexes it directly.
		ArrayList<EvlaLorYoutube> list = new ArrayList<>();
		for (int i = 0; i < parent.getCount(); i++) {
			list.add((EvlaLorYoutube) parent.getItemAtPosition(i));
		}
		Intent intent = new Intent(activity, StreamActivity.class);
		intent.putParcelableArrayListExtra("key_list_Song", list);
		intent.putExtra("key_position", position);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}
}
