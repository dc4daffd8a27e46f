/*
 * Shows an image button in the action bar that opens a popup list of sub-items. Icons, labels,
 * item count and click handling all come from a listener, which defaults to an empty one. Tapping
 * the button swaps in the checked icon, sizes the popup to its widest row and shows it; dismissing
 * the popup restores the default icon through onDismiss. A picked row first dismisses the popup,
 * then reports its position to the listener. The popup is built lazily and anchored to the
 * inflated view, so onCreateActionView must run before it is shown.
 */
package com.kakao.album.ui.actionprovider;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsListPopupWindow;
import com.actionbarsherlock.view.ActionProvider;
import com.kakao.album.R;

@Deprecated
public class CheckedOverflowMenuItemProvider extends ActionProvider implements AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {

	public static interface CheckedOverflowMenuItemListener {
		Drawable getDefaultIcon();
		Drawable getCheckedIcon();
		String getSubItemText(int idx);
		Drawable getSubItemIcon(int idx);
		int getSubItemSize();
		void onSubItemClick(int idx);
	}

	private Context context;
	private int listPopupMaxWidth;
	private IcsListPopupWindow listPopupWindow;
	private View view;

	public CheckedOverflowMenuItemProvider(Context context) {
		super(context);
		this.context = context;
	}

	private CheckedOverflowMenuItemListener listener = new CheckedOverflowMenuItemListener() {
		@Override
		public String getSubItemText(int idx) {
			return "";
		}
		@Override
		public Drawable getSubItemIcon(int idx) {
			return null;
		}
		@Override
		public int getSubItemSize() {
			return 0;
		}
		@Override
		public void onSubItemClick(int idx) {

		}
		@Override
		public Drawable getDefaultIcon() {
			return null;
		}
		@Override
		public Drawable getCheckedIcon() {
			return null;
		}
	};
	private CheckedItemAdapter dropDownAdapter = new CheckedItemAdapter();

	public void setListener(CheckedOverflowMenuItemListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateActionView() {
		// Caps the popup width at the larger of half the screen width and the dimension value. For
		// example, a 720 px wide screen gives 360, so a dimension of 320 leaves the cap at 360.
		listPopupMaxWidth = Math.max(context.getResources().getDisplayMetrics().widthPixels / 2,
			context.getResources().getDimensionPixelSize(R.dimen.abs__config_prefDialogWidth));

		view = LayoutInflater.from(context).inflate(R.layout.item_create_album_menu_item, null);
		getButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getButton().setImageDrawable(listener.getCheckedIcon());
				// The popup is as wide as its widest row but no wider than the cap: with rows up
				// to 500 px and a cap of 360, it is 360.
				int contentWidth = Math.min(dropDownAdapter.measureContentWidth(), listPopupMaxWidth);
				getListPopupWindow().setContentWidth(contentWidth);
				getListPopupWindow().show();
			}
		});
		getButton().setImageDrawable(listener.getDefaultIcon());
		return view;
	}

	private View getView() {
		return view;
	}

	/**
	 * Looks the button up again on every call instead of keeping it, so it depends on view already
	 * holding the inflated layout.
	 */
	private ImageButton getButton() {
		return (ImageButton)getView().findViewById(R.id.item_create_album_menu_item_btn_create);
	}

	private IcsListPopupWindow getListPopupWindow() {
		if (listPopupWindow == null) {
			listPopupWindow = new IcsListPopupWindow(context);
			listPopupWindow.setAdapter(dropDownAdapter);
			listPopupWindow.setAnchorView(getView());
			listPopupWindow.setModal(true);
			listPopupWindow.setOnItemClickListener(this);
			listPopupWindow.setOnDismissListener(this);
		}
		return listPopupWindow;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Dismissing first also fires onDismiss, which resets the button icon before the listener
		// sees the choice.
		getListPopupWindow().dismiss();
		listener.onSubItemClick(position);
	}

	@Override
	public void onDismiss() {
		getButton().setImageDrawable(listener.getDefaultIcon());
	}

	private final class CheckedItemAdapter extends BaseAdapter {
		@Override
		public View getView(final int position, View view, ViewGroup parent) {

			if (view == null) {
				view = View.inflate(context, R.layout.item_navigation, null);
			}

			ImageView imageViewIcon = (ImageView)view.findViewById(R.id.item_navigation_img_icon);
			TextView textViewName = (TextView)view.findViewById(R.id.item_navigation_txt_name);

			// Row content comes from the listener by position. getItem returns null, so users of
			// this adapter must work from the position.
			imageViewIcon.setImageDrawable(listener.getSubItemIcon(position));
			textViewName.setText(listener.getSubItemText(position));

			ImageView imageNew = (ImageView)view.findViewById(R.id.item_navigation_img_new);
			// The row layout's new-mark image is always hidden here.
			imageNew.setVisibility(View.INVISIBLE);
			return view;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public int getCount() {
			return listener.getSubItemSize();
		}

		// Width of the widest item, measured without constraints
		public int measureContentWidth() {
			// Unspecified specs let each row report its natural width. One row view is reused as
			// the convert view for every position, and zero items give 0.
			int measureSpecw = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int measureSpech = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

			int maxWidth = 0;
			View itemView = null;
			final int itemCount = getCount();
			for (int i = 0; i < itemCount; i++) {
				itemView = getView(i, itemView, null);
				itemView.measure(measureSpecw, measureSpech);
				maxWidth = Math.max(maxWidth, itemView.getMeasuredWidth());
			}
			return maxWidth;
		}

	}
}
