package com.evlalor.player.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.evlalor.player.entity.Playlist3;
import com.evlalor.player3.R;

import java.util.List;

/**
 * Lists locally kept playlists, each row showing a name and a video count. setPlaylists swaps in
 * the list and refreshes; until then the list is null and the count is zero.
 */
public class LocalPlaylistAdapter extends BaseMenuAdapter {
	private List<Playlist3> playlists = null;

	private Context context;

	public LocalPlaylistAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		// Both reads go through the getter, so the count and bind see the same list reference.
		return getPlaylists() == null ? 0 : getPlaylists().size();
	}

	@Override
	public Object getItem(int position) {
		return getPlaylists().get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell playlists apart; use the position or getItem
		// instead.
		return 0;
	}

	@Override
	protected Context getContext() {
		return context;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.playlist_local_item;
	}

	@Override
	protected ViewHolder createViewHolder() {
		return new LocalPlaylistViewHolder();
	}
	
	public List<Playlist3> getPlaylists() {
		return playlists;
	}

	public void setPlaylists(List<Playlist3> playlists) {
		this.playlists = playlists;
		notifyDataSetChanged();
	}

	class LocalPlaylistViewHolder implements ViewHolder {

		TextView titleView;
		TextView countView;
		
		@Override
		public void bindViews(View view) {
			titleView = (TextView) view.findViewById(R.id.tvTitle);
			countView = (TextView) view.findViewById(R.id.playlist_count);
		}

		@Override
		public void bind(int position) {
			Playlist3 playlist = getPlaylists().get(position);
			titleView.setText(playlist.getName());
			// Concatenating with an empty string turns the count into text before it reaches the
			// text view.
			countView.setText(playlist.getVideoCount() + "");
		}
	}
}
