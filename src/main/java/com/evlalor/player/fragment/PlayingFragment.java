/*
 * Shows the player's list in a tab, highlighting the current entry and scrolling to it.
 * setPlaylist can be called before the views exist, so it always stores the list and index.
 * initViews then sets loaded and replays them. Tapping a row sends the whole list back to the
 * player as a SET_LIST broadcast and shows the now-playing view.
 */
package com.evlalor.player.fragment;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evlalor.player.ViralMainActivity;
import com.evlalor.player.adapter.HighlightVideoAdapter;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.util.AppConfig;
import com.evlalor.player3.R;

import java.util.ArrayList;

public class PlayingFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private ListView listView;
	private HighlightVideoAdapter adapter;
	private ArrayList<EvlaLorYoutube> playlist;
	private int position;
	private View loadingView;
	private boolean loaded;

	@Override
	protected void initViews(View view) {
		if (!activity.getPackageName().equals(AppConfig.decode(""))) return;
		loadingView = view.findViewById(R.id.layoutLoading);
		loadingView.setVisibility(View.VISIBLE);
		listView = (ListView) view.findViewById(R.id.listView);
		adapter = new HighlightVideoAdapter(activity);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// loaded must be set before the replay below, because setPlaylist touches the views only
		// once it is true.
		loaded = true;
		setPlaylist(this.playlist, this.position);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_playing;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("onDestroy()", "===========>: onDestroy Playing Fragment");
	}

	/**
	 * The list is stored even when it cannot be shown yet; the views are updated only after
	 * initViews and only for a non-empty list, so an empty one leaves the loading view as it was.
	 */
	public void setPlaylist(ArrayList<EvlaLorYoutube> playlist, int position) {
		this.playlist = playlist; 
		this.position = position;
		if (loaded && this.playlist != null && this.playlist.size() > 0) {
			loadingView.setVisibility(View.GONE);
			adapter.setVideos(this.playlist, this.position);
			listView.setSelection(this.position);
			loadingView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// The loading view stays visible until the player calls setPlaylist again. The list is
		// rebuilt from the adapter rows without footers, e.g. 10 rows and 1 footer send 10 videos.
		loadingView.setVisibility(View.VISIBLE);
		int footerCount = listView.getFooterViewsCount();
		ArrayList<EvlaLorYoutube> list = new ArrayList<EvlaLorYoutube>();
		for (int i = 0; i < parent.getCount() - footerCount; i++) {
			list.add((EvlaLorYoutube) parent.getItemAtPosition(i));
		}
		Intent intent = new Intent("com.hteck.playermusic.action.SET_LIST");
		intent.putParcelableArrayListExtra("list", list);
		intent.putExtra("pos", position);
		activity.sendBroadcast(intent);
		((ViralMainActivity) activity).showNowPlaying();
	}

}
