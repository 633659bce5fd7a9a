/*
 * Shows the videos of one stored playlist, read from a VideoRepository, in one of two adapters
 * picked from the host activity's view flag. The playlist goes into the fragment arguments through
 * the one-argument constructor, and initViews reads it back before building both adapters and
 * starting the first read. loadVideos reads on a plain thread and hands the list to both adapters
 * on the UI thread. A REFRESH_PLAYLIST_LOCAL broadcast repeats that read, CHANGE_VIEW swaps the
 * adapters, and tapping a row broadcasts every row with the tapped position to the player.
 */
package com.evlalor.player.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evlalor.player.ViralMainActivity;
import com.evlalor.player.adapter.PlaylistVideoAdapter;
import com.evlalor.player.adapter.PlaylistVideoAdapter2;
import com.evlalor.player.database2.VideoRepository;
import com.evlalor.player.entity.Playlist3;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.util.AppConfig;
import com.evlalor.player3.R;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class LocalVideoFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private ArrayList<EvlaLorYoutube> videos;
    private ListView listView;
    private PlaylistVideoAdapter gridAdapter;
    private PlaylistVideoAdapter2 listAdapter;
    private Playlist3 playlist;
    private VideoRepository videoRepository;

    /**
     * The system recreates fragments through a public no-argument constructor; the playlist then
     * comes back only through the saved arguments.
     */
    public LocalVideoFragment() {
    }

    @SuppressLint("ValidFragment")
    public LocalVideoFragment(Playlist3 playlist) {
        this.playlist = playlist;
        // kept in the arguments, which a fragment that the system makes again gets back
        Bundle arguments = new Bundle();
        arguments.putSerializable("playlist", playlist);
        setArguments(arguments);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_video;
    }

    @Override
    protected void initViews(View parent) {
        // Views are only set up when running under the expected package
        if (activity.getPackageName().equals(AppConfig.decode(""))) {
            // Read from the arguments rather than the field, so a fragment that the system
            // recreated through the empty constructor still gets its playlist.
            playlist = (Playlist3) getArguments().getSerializable("playlist");
            videoRepository = new VideoRepository(activity);
            listView = (ListView) parent.findViewById(R.id.listView);
            // Both adapters are built for the same playlist and later receive the same video list.
            gridAdapter = new PlaylistVideoAdapter(activity, playlist);
            listAdapter = new PlaylistVideoAdapter2(activity, playlist);
            listView.setOnItemClickListener(this);
            updateAdapter();
            loadVideos();
            registerActionReceiver();
        }
    }

    /**
     * Swaps adapters without reloading, since both already hold the list from the last read.
     */
    private void updateAdapter() {
        if (isListView()) {
            listView.setAdapter(gridAdapter);
        } else {
            listView.setAdapter(listAdapter);
        }
    }

    private boolean isListView() {
        return ((ViralMainActivity) activity).isListView;
    }

    private void registerActionReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL");
        intentFilter.addAction("com.hteck.playermusic.action.CHANGE_VIEW");
        activity.registerReceiver(actionReceiver, intentFilter);
    }

    private void loadVideos() {
        // Each call starts its own thread, so overlapping refreshes each post a result and
        // whichever finishes last sets the adapters.
        new Thread(new Runnable() {
            @Override
            public void run() {
                videos = videoRepository.getPlaylistVideos(playlist);
                // The adapters drive the ListView, so they are updated only on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gridAdapter.setVideos(videos);
                        listAdapter.setVideos(videos);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(actionReceiver);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ArrayList<EvlaLorYoutube> videos = new ArrayList<EvlaLorYoutube>();
        // No footer is added in this fragment, so every row is a video and the position indexes
        // the list directly.
        for (int i = 0; i < adapterView.getCount(); i++) {
            videos.add((EvlaLorYoutube) adapterView.getItemAtPosition(i));
        }
        Intent intent = new Intent("com.hteck.playermusic.action.SET_LIST");
        intent.putParcelableArrayListExtra("list", videos);
        intent.putExtra("pos", position);
        activity.sendBroadcast(intent);
        ((ViralMainActivity) activity).showNowPlaying();
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            // A playlist change made elsewhere arrives as this broadcast and triggers a fresh read
            // of the repository.
            if (action.equals("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL")) {
                loadVideos();
            } else if (action.equalsIgnoreCase("com.hteck.playermusic.action.CHANGE_VIEW")) {
                // Only the adapter changes; the data already loaded is kept.
                updateAdapter();
            }
        }
    };

}
