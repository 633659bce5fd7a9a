/*
 * Shows the stored local playlists, lets the user create one through a name dialog, and opens a
 * playlist's videos in a fragment that depends on the host activity. Creating a playlist sends a
 * refresh broadcast, and this fragment's own receiver answers it by reloading from
 * PlaylistRepository, so the list updates through the broadcast rather than directly. The receiver
 * is live from onCreate to onDestroy, which starts before initViews builds the adapter.
 * videosFragment remembers the opened playlist so that handleBackPressed can close it.
 */
package com.evlalor.player.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.evlalor.player.ViralMainActivity;
import com.evlalor.player.adapter.LocalPlaylistAdapter;
import com.evlalor.player.database2.PlaylistRepository;
import com.evlalor.player.entity.Playlist3;
import com.stream.fragment.LocalPlaylistFragment;
import com.evlalor.player3.R;

import java.util.List;

/**
 * The local playlists of both main screens. A click shows the playlist's videos over the list,
 * and back closes them first.
 */
public class PlaylistFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private LocalPlaylistAdapter adapter;
	private View noDataView;
	private FragmentNavigator navigator;
	/**
	 * This is the last videos fragment opened. It stays set after it closes, which is why the back
	 * check also tests isVisible.
	 */
	private Fragment videosFragment;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadPlaylists();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver is registered here and unregistered in onDestroy. A broadcast that arrives
		// before initViews stops at the adapter null check in loadPlaylists.
		activity.registerReceiver(receiver, new IntentFilter("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(receiver);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_history;
	}

	@Override
	protected void initViews(View view) {
		navigator = new FragmentNavigator(getActivity(), R.id.root);
		noDataView = view.findViewById(R.id.layoutNoData);
		// loadPlaylists queries on the spot, so the loading view is hidden at once.
		view.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
		ListView listView = (ListView) view.findViewById(R.id.listViewVideo);
		adapter = new LocalPlaylistAdapter(activity);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		loadPlaylists();
	}

	private void loadPlaylists() {
		if (adapter == null) {
			return;
		}
		// Each refresh reads every playlist again through a new repository.
		List<Playlist3> playlists = new PlaylistRepository(activity).getAllPlaylists();
		adapter.setPlaylists(playlists);
		// The empty view shows only when no playlist is stored.
		noDataView.setVisibility(playlists.isEmpty() ? View.VISIBLE : View.GONE);
	}

	public void showCreateDialog() {
		final EditText editText = new EditText(activity);
		new AlertDialog.Builder(activity).setTitle("Enter new playlist name").setView(editText)
				.setNegativeButton("Cancel", null)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Trimming makes a name made only of spaces count as empty.
						String name = editText.getText().toString().trim();
						PlaylistRepository playlistRepository = new PlaylistRepository(activity);
						// An empty name is rejected first, then a name already taken, found by a
						// lookup on the name. Only a name that passes both is inserted.
						if (TextUtils.isEmpty(name)) {
							Toast.makeText(activity, "Fail! Playlist name is not null", Toast.LENGTH_SHORT).show();
						} else if (playlistRepository.getPlaylistById(name) != null) {
							Toast.makeText(activity, "Fail! Playlist name is exists", Toast.LENGTH_SHORT).show();
						} else {
							Playlist3 playlist = new Playlist3();
							playlist.setName(name);
							playlistRepository.addPlaylist(playlist);
							// This broadcast reaches the fragment's own receiver, which reloads
							// the list so that it includes the new playlist.
							activity.sendBroadcast(new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
						}
					}
				}).create().show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Playlist3 playlist = (Playlist3) parent.getItemAtPosition(position);
		// The main screen opens a LocalVideoFragment and any other host opens a
		// LocalPlaylistFragment; both are given the clicked playlist.
		videosFragment = activity instanceof ViralMainActivity ? new LocalVideoFragment(playlist)
				: new LocalPlaylistFragment(playlist);
		navigator.addFragment(videosFragment, true);
	}

	public boolean handleBackPressed() {
		// Returns false after it closes a shown videos fragment, and true when there was nothing
		// of this fragment's to close.
		if (videosFragment != null && videosFragment.isVisible()) {
			navigator.popFragment();
			return false;
		}
		return true;
	}
}
