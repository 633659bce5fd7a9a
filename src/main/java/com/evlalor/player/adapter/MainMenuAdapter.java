package com.evlalor.player.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlalor.player3.R;

/**
 * Supplies five fixed menu rows (rate, more apps, share, feedback, about), each a title with an
 * icon in the about row layout; getItem returns the title. titles and icons are parallel, and the
 * count is taken from titles.
 */
public class MainMenuAdapter extends BaseMenuAdapter {
	public String[] titles = new String[] { "Rate App", "More App", "Share App",
			"Feedback", "About" };

	/**
	 * Icons in title order; the Feedback row uses the email icon.
	 */
	public Integer[] icons = new Integer[] { R.drawable.mainmenu_rate,
			R.drawable.mainmenu_more, R.drawable.mainmenu_share,
			R.drawable.mainmenu_email, R.drawable.mainmenu_about };

	private Context context;
	
	public MainMenuAdapter(Context context) {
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
		// Ids 0 to 4 follow the title order; for example, id 3 is "Feedback".
		return position;
	}
	
	@Override
	protected Context getContext() {
		return context;
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.about_list_item;
	}

	@Override
	protected ViewHolder createViewHolder() {
		return new MenuViewHolder();
	}

	private class MenuViewHolder implements ViewHolder {
		TextView titleView;
		ImageView thumbView;

		@Override
		public void bindViews(View convertView) {
			titleView = (TextView) convertView.findViewById(R.id.tvTitle);
			thumbView = (ImageView) convertView.findViewById(R.id.imageThumb);
		}

		@Override
		public void bind(int position) {
			titleView.setText(titles[position]);
			thumbView.setImageResource(icons[position]);
		}
	}
}
