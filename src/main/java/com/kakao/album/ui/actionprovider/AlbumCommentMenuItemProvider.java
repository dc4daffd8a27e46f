/*
 * Shows an album comment icon in the action bar with a capped count badge and a background that
 * changes for new comments or for the open comment screen. onCreateActionView inflates the layout
 * and keeps the badge and background views, which the setters then update. View creation and taps
 * are reported to a listener that does nothing until one is set.
 */
package com.kakao.album.ui.actionprovider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionProvider;
import com.kakao.album.R;
import com.kakao.common.log.Logger;

public class AlbumCommentMenuItemProvider extends ActionProvider {
	private static final int MAX_COMMENT = 99;
	protected static final Logger Tag = Logger.getLogger("AlbumCommentMenuItemProvider");

	public static interface AlbumCommentIconListener {
		void onCreatedView();
		void onClick();
	}

	private Context context;
	private View view;
	private TextView textViewCount;
	private ImageView background;

	/**
	 * A no-op placeholder, so creation and taps work before setListener is called.
	 */
	private AlbumCommentIconListener listener = new AlbumCommentIconListener() {
		@Override
		public void onCreatedView() {

		}
		@Override
		public void onClick() {

		}
	};
	private int count;

	public AlbumCommentMenuItemProvider(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public View onCreateActionView() {
		view = LayoutInflater.from(context).inflate(R.layout.item_album_comment_menu_item, null);
		background = (ImageView)view.findViewById(R.id.item_album_comment_menu_item_background);
		textViewCount = (TextView)view.findViewById(R.id.item_album_comment_menu_item_txt_comment);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick();
			}
		});
		listener.onCreatedView();
		return view;
	}

	/**
	 * Maps count to badge text. Zero or less gives an empty badge, above 99 gives "+99" (150 gives
	 * "+99"), and otherwise the number itself (7 gives "7").
	 */
	private void refreshCount() {
		if (count <= 0) {
			textViewCount.setText("");
		}else if (count > MAX_COMMENT) {
			textViewCount.setText("+" + MAX_COMMENT);
		}else {
			textViewCount.setText(String.valueOf(count));
		}
	}

	public void onCommentFragment() {
		// Null until onCreateActionView runs, so calls made before that have no effect.
		if (background != null) {
			background.setImageResource(R.drawable.bar_icon_albumcomment_on);
		}
	}

	public void setNewCommentMark(boolean isNewCommentMark) {
		if (background != null) {
			if (isNewCommentMark) {
				background.setImageResource(R.drawable.selector_icon_actionbar_album_comment_new);
			}else {
				background.setImageResource(R.drawable.selector_icon_actionbar_album_comment);
			}
		}
	}

	public void setCommentCount(int count) {
		this.count = count;
		refreshCount();
	}

	public void setListener(AlbumCommentIconListener listener) {
		this.listener = listener;
	}

	/**
	 * Works from the badge text, not the count field, and leaves that field unchanged. An empty
	 * badge fails to parse, so count stays 0 and the badge becomes "1"; a badge of "5" becomes
	 * "6".
	 */
	public void notifyCommentAdded() {
		int count = 0;
		try {
			count = Integer.valueOf(textViewCount.getText().toString());
		} catch (Exception e) {
		}
		textViewCount.setText(String.valueOf(++count));
	}
}
