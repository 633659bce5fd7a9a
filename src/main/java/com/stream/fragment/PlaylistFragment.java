/*
 * Shows a list of videos with the current one selected, and turns a row click into an
 * "action.stream.playing" broadcast carrying every listed video and the clicked index. setPlaylist
 * may be called before the views exist: it only stores its arguments until initViews sets loaded,
 * and initViews then applies the stored values. A receiver, registered once, refreshes the adapter
 * on "action.reload.playlist" and is removed in onDestroy.
 */
package com.stream.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.stream.adapter.CachedVideoAdapter;
import com.stream.download.AppConstants;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.fragment.BaseFragment;
import com.evlalor.player.util.AppConfig;
import com.evlalor.player3.R;

import java.util.ArrayList;

/**
 * Fragment used for displaying all playlist videos.
 */
public class PlaylistFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, AppConstants {

    private CachedVideoAdapter adapter;
    private ListView listView;
    private View loadingLayout;
    /**
     * Set in initViews after the adapter exists; before that, setPlaylist only stores its
     * arguments.
     */
    private boolean loaded;
    private ArrayList<EvlaLorYoutube> videos;
    private int position;
    /**
     * Prevents registering twice and prevents unregistering a receiver that was never registered.
     */
    private boolean receiverRegistered = false;

    /**
     * Initialize views and variables, only when running under the expected package.
     */
    @Override
    protected void initViews(View view) {
        if (activity.getPackageName().equals(
                AppConfig.decode(""))) {

            registerReceiver();
            loadingLayout = view.findViewById(R.id.layoutLoading);
            loadingLayout.setVisibility(View.VISIBLE);
            listView = (ListView) view.findViewById(R.id.listView);
            adapter = new CachedVideoAdapter(activity);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);

            loaded = true;
            // Applies a list handed over before the views existed; if none arrived, videos is null
            // and the loading layout stays visible.
            setPlaylist(videos, position);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_playing;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("onDestroy()", "===========>: onDestroy Playing Fragment");
        if (receiverRegistered) {
            activity.unregisterReceiver(reloadReceiver);
            receiverRegistered = false;
        }
    }

    public void setPlaylist(ArrayList<EvlaLorYoutube> videos,
                            int position) {
        this.videos = videos;
        this.position = position;
        // A null or empty list changes nothing on screen and leaves the loading layout as it was.
        if (loaded) {
            if (this.videos != null && this.videos.size() > 0) {
                loadingLayout.setVisibility(View.GONE);
                adapter.setVideos(this.videos, this.position);
                // Scrolls the list so that the current video's row is shown.
                listView.setSelection(this.position);
                loadingLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The loading layout shown here is hidden again only by a later setPlaylist call with a
        // non-empty list.
        loadingLayout.setVisibility(View.VISIBLE);
        // Footer rows are not videos, so they are left out: with 11 rows and 1 footer, indexes 0
        // to 9 are collected.
        int footerCount = listView.getFooterViewsCount();

        ArrayList<EvlaLorYoutube> list = new ArrayList<EvlaLorYoutube>();

        for (int i = 0; i < parent.getCount() - footerCount; i++) {
            list.add((EvlaLorYoutube) parent.getItemAtPosition(i));
        }

        Intent intent = new Intent("action.stream.playing");
        intent.putParcelableArrayListExtra("key_list_Song", list);
        intent.putExtra("key_position", pos);
        activity.sendBroadcast(intent);

    }

    /**
     * Register receiver for playlist reload broadcasts.
     */
    private void registerReceiver() {
        if (!receiverRegistered) {
            // The filter also matches the system time tick, which onReceive ignores.
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
            filter.addAction("action.reload.playlist");

            activity.registerReceiver(reloadReceiver, filter);
            receiverRegistered = true;
        }
    }

    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action.reload.playlist".equals(action)) {
                // Only the reload action refreshes the adapter, which redraws from the data it
                // already holds.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    }
                });
            }
        }
    };
}
