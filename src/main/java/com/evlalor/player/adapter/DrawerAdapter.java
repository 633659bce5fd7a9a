package com.evlalor.player.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlalor.player3.R;

/**
 * Backs the drawer's four fixed entries, each a title with an icon in the shared drawer row
 * layout; getItem returns the title. titles and icons are parallel arrays, and the count comes
 * from titles, so icons needs at least as many entries.
 */
public class DrawerAdapter extends BaseMenuAdapter {
	public String[] titles = new String[] { "Search", "Playlist", "Favorite",
			"History" };

	/**
	 * Icons in title order: Search, Playlist, Favorite, History.
	 */
	public Integer[] icons = new Integer[] { R.drawable.mainmenu_search_normal,
			R.drawable.mainmenu_playlist_normal,
			R.drawable.mainmenu_favorite_normal,
			R.drawable.mainmenu_history_normal };

	private Context context;

	public DrawerAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public Object getItem(int position) {
		return titles[position];
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions 0 to 3, matching the title order.
		return position;
	}
	
	@Override
	protected Context getContext() {
		return context;
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.drawer_list_item;
	}
	
	@Override
	protected ViewHolder createViewHolder() {
		return new DrawerViewHolder();
	}
	
	private class DrawerViewHolder implements ViewHolder {

		TextView titleView;
		ImageView thumbView;
		
		@Override
		public void bindViews(View view) {
			titleView = (TextView) view.findViewById(R.id.tvTitle);
			thumbView = (ImageView) view.findViewById(R.id.imageThumb);
		}

		@Override
		public void bind(int position) {
			titleView.setText(titles[position]);
			thumbView.setImageResource(icons[position]);
		}
	}
}
