/*
 * Lists playlist search results with a count, title, author, publish date and thumbnail, reusing
 * rows through a holder kept in each view's tag. Dates arrive as year-month-day text and show as
 * day/month/year, or blank when unparseable. setPlaylists replaces the list and addPlaylists
 * appends to it, and both refresh the view.
 */
package com.evlalor.player.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlalor.player.entity.Playlist4;
import com.evlalor.player.image.ImageLoader;
import com.evlalor.player3.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PlaylistAdapter extends BaseAdapter {

	private ImageLoader imageLoader;
	private List<Playlist4> playlists = null;
	/**
	 * Shared by every row and used only inside getView.
	 */
	SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * With "yyy" the formatter still prints the full year, so an input of "2015-03-07" displays as
	 * "07/03/2015".
	 */
	SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd/MM/yyy");

	private Context context;

	public PlaylistAdapter(Context context) {
		this.context = context;

		imageLoader = new ImageLoader(context, -1);
	}

	@Override
	public int getCount() {
		return (this.playlists == null) ? 0 : this.playlists.size();
	}

	@Override
	public Object getItem(int position) {
		return playlists.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so the position is the only way to identify an item.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PlaylistViewHolder viewHolder;
		// A new row inflates the layout and caches its five views in the holder; recycled rows
		// skip these lookups.
		if (convertView == null) {
			convertView = LayoutInflater.from(this.context).inflate(
					R.layout.playlist_search_item, null);
			viewHolder = new PlaylistViewHolder();
			viewHolder.countView = (TextView) convertView
					.findViewById(R.id.tvCount);
			viewHolder.titleView = (TextView) convertView
					.findViewById(R.id.tvTitle);
			viewHolder.authorView = (TextView) convertView
					.findViewById(R.id.tvAuthor);
			viewHolder.publishedView = (TextView) convertView
					.findViewById(R.id.tvPublished);
			viewHolder.thumbView = (ImageView) convertView
					.findViewById(R.id.imageThumb);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (PlaylistViewHolder) convertView.getTag();
		}
		Playlist4 playlist = playlists.get(position);

		viewHolder.countView.setText(playlist.getVideoCount() + " videos");
		viewHolder.titleView.setText(playlist.getTitle());

		viewHolder.authorView.setText(playlist.getAuthor());

		try {
			// Parsing reads the leading year-month-day and ignores trailing text, so
			// "2015-03-07T10:00:00Z" still parses.
			Date d = isoDateFormat.parse(playlist.getPublished());
			String formatedDate = displayDateFormat.format(d);
			viewHolder.publishedView.setText(formatedDate);
		} catch (ParseException e) {
			// Clearing is needed because a recycled row would otherwise keep the previous item's
			// date.
			viewHolder.publishedView.setText("");
			e.printStackTrace();
		}

		imageLoader.displayImage(playlist.getThumbnailUrl(), viewHolder.thumbView,
				true);
		return convertView;
	}

	public void setPlaylists(List<Playlist4> playlists) {
		this.playlists = playlists;
		notifyDataSetChanged();
	}

	public void addPlaylists(List<Playlist4> playlists) {
		if (playlists != null) {
			// Appends into the list given to setPlaylists, so that call must have supplied a
			// non-null list first; a null argument is ignored.
			this.playlists.addAll(playlists);
			notifyDataSetChanged();
		}
	}

	private class PlaylistViewHolder {
		TextView countView;
		TextView titleView;
		TextView authorView;
		TextView publishedView;
		ImageView thumbView;
	}
}
