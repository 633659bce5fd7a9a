/*
 * Loads the videos related to the current one by searching its title in a background task, drops
 * the video itself from the results, and fills one of two adapters chosen by the host activity.
 * setVideo may be called before initViews; it then only stores the video, and initViews starts the
 * load. A row click sends the loaded list and the clicked position in a broadcast whose action and
 * extras depend on the host.
 */
package com.evlalor.player.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evlalor.player.ViralMainActivity;
import com.evlalor.player.adapter.VideoListAdapter3;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.stream.YouTubeSearchHelper;
import com.evlalor.player.util.BackgroundTask;
import com.evlalor.player3.R;
import com.stream.adapter.VideoAdapter3;

import java.util.ArrayList;

/**
 * The videos related to the playing one: those a search for its title finds, without itself. A
 * click plays the list from that row, in the player of the screen that holds the fragment, and
 * the rows are those of that screen.
 */
public class RelatedFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private ListView listView;
	private View loadingView;
	private VideoListAdapter3 mainAdapter;
	private VideoAdapter3 streamAdapter;
	private EvlaLorYoutube video;
	/**
	 * Holds the last loaded list. A row click sends it whole, so the positions match the adapter
	 * rows.
	 */
	private ArrayList<EvlaLorYoutube> videos;
	private BackgroundTask loadTask;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_playing;
	}

	@Override
	protected void initViews(View view) {
		loadingView = view.findViewById(R.id.layoutLoading);
		listView = (ListView) view.findViewById(R.id.listView);
		if (activity instanceof ViralMainActivity) {
			mainAdapter = new VideoListAdapter3(activity);
			listView.setAdapter(mainAdapter);
		} else {
			streamAdapter = new VideoAdapter3(activity);
			listView.setAdapter(streamAdapter);
		}
		listView.setOnItemClickListener(this);
		// Starts the load for a video that an earlier setVideo call stored before the views
		// existed.
		setVideo(video);
	}

	public void setVideo(final EvlaLorYoutube video) {
		this.video = video;
		if (listView == null || video == null) {
			return;
		}
		loadingView.setVisibility(View.VISIBLE);
		// A new video cancels the task that is still searching for the previous one.
		if (loadTask != null) {
			loadTask.cancel();
		}
		loadTask = new BackgroundTask(activity) {
			ArrayList<EvlaLorYoutube> results;

			@Override
			protected void doInBackground() {
				results = new YouTubeSearchHelper(activity).searchVideos(video.getTitle());
				// Walks the list backward so that removing an entry does not shift the entries
				// still to be checked. Every entry with the playing video's id is removed.
				for (int i = results.size() - 1; i >= 0; i--) {
					if (results.get(i).getVideoId().equals(video.getVideoId())) {
						results.remove(i);
					}
				}
			}

			@Override
			protected void onPostExecute() {
				loadingView.setVisibility(View.GONE);
				videos = results;
				if (mainAdapter != null) {
					mainAdapter.setVideos(videos);
				} else {
					// Exactly one adapter exists, created in initViews according to the host type.
					streamAdapter.setVideos(videos);
				}
			}
		};
		loadTask.start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The main screen gets action SET_LIST with the extras list and pos, and then shows its
		// now-playing view. Any other host gets the stream related action, with its own extra
		// keys.
		if (activity instanceof ViralMainActivity) {
			Intent intent = new Intent("com.hteck.playermusic.action.SET_LIST");
			intent.putParcelableArrayListExtra("list", videos);
			intent.putExtra("pos", position);
			activity.sendBroadcast(intent);
			((ViralMainActivity) activity).showNowPlaying();
		} else {
			Intent intent = new Intent("action.stream.related");
			intent.putParcelableArrayListExtra("key_list_Song", videos);
			intent.putExtra("key_position", position);
			activity.sendBroadcast(intent);
		}
	}
}
