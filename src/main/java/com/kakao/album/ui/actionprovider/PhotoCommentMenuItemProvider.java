/*
 * Shows comment and like labels in the action bar, forwarding taps on the like label to a listener
 * that does nothing until one is set. onCreateActionView inflates the layout and keeps both
 * labels. The two setters then fill and reveal them, so they need the view to exist first.
 */
package com.kakao.album.ui.actionprovider;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionProvider;
import com.kakao.album.R;
import com.kakao.common.log.Logger;

public class PhotoCommentMenuItemProvider extends ActionProvider {
	protected static final Logger Tag = Logger.getLogger("PhotoCommentMenuItemProvider");

	public static interface PhotoCommentMenuListener {
		void onLikeClick();
	}

	private Context context;
	private PhotoCommentMenuListener listener = new PhotoCommentMenuListener() {
		@Override
		public void onLikeClick () {}
	};
	private View view;

	private TextView comment;
	private TextView like;

	public PhotoCommentMenuItemProvider(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public View onCreateActionView() {
		view = LayoutInflater.from(context).inflate(R.layout.layout_action_provider_comment, null);
		comment = (TextView)view.findViewById(R.id.layout_photo_description_txt_comment);
		like = (TextView)view.findViewById(R.id.layout_photo_description_txt_like);
		like.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onLikeClick();
			}
		});
		return view;
	}

	public void setListener(PhotoCommentMenuListener listener) {
		this.listener = listener;
	}

	public void setLikeButton(Drawable drawable, String like) {
		this.like.setVisibility(View.VISIBLE);
		// The drawable sits left of the text and is drawn with its current bounds, which
		// setCompoundDrawables does not set, so the caller must set them beforehand.
		this.like.setCompoundDrawables(drawable, null , null, null);
		this.like.setText(like);
	}

	public void setCommentButton(String comment) {
		this.comment.setVisibility(View.VISIBLE);
		this.comment.setText(comment);
	}

}
