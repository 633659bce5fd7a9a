package com.evlalor.player.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlalor.player.entity.Comment;
import com.evlalor.player.image.ImageLoader;
import com.evlalor.player3.R;

import java.util.ArrayList;

/**
 * Shows a list of comments, each row with the author name, the text and an avatar loaded through
 * ImageLoader. setComments replaces the list reference; addComments appends to it only after a
 * list has been set. Both refresh the view.
 */
public class CommentAdapter extends BaseMenuAdapter {

	private ImageLoader imageLoader;
	private ArrayList<Comment> comments;
	
	private Context context;
	
	public CommentAdapter(Context context) {
		this.context = context;
		// A single loader instance serves the avatars of every row.
		imageLoader = new ImageLoader(context, -1);
	}
	
	@Override
	public int getCount() {
		// The count stays zero until setComments supplies a non-null list.
		return (this.comments == null) ? 0 : this.comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	protected Context getContext() {
		return context;
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.comment_item;
	}
	
	@Override
	protected ViewHolder createViewHolder() {
		return new CommentViewHolder();
	}
	
	public void setComments(ArrayList<Comment> comments) {
		// The caller's list object is kept, not copied, so later addComments calls also grow the
		// caller's list.
		this.comments = comments;
		notifyDataSetChanged();
	}
	
	public void addComments(ArrayList<Comment> comments) {
		// Before any list has been set, appended comments are dropped because there is nothing to
		// add them to.
		if (this.comments != null) {
			this.comments.addAll(comments);
			notifyDataSetChanged();
		}
	}
	
	private class CommentViewHolder implements ViewHolder {

		TextView nameView;
		TextView commentView;

		ImageView thumbView;
		
		@Override
		public void bindViews(View convertView) {
			nameView = (TextView) convertView.findViewById(R.id.tvName);
			commentView = (TextView) convertView.findViewById(R.id.tvComment);
			thumbView = (ImageView) convertView.findViewById(R.id.imageThumb);
		}

		@Override
		public void bind(int position) {
			Comment comment = comments.get(position);
			
			nameView.setText(comment.getAuthorName());
			commentView.setText(comment.getContent());
			imageLoader.displayImage(comment.getAvatarUrl(), thumbView, false);
		}
	}

}
