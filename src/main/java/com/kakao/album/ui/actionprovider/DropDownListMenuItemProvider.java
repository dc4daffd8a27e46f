/*
 * Shows a title in the action bar that opens a popup list of choices supplied by a listener. The
 * selected choice is marked with a check image, and its text is copied into the title.
 * onCreateActionView inflates the title, selects index 0 and then calls onCreateDropDownMenu.
 * Selection goes through setSelection, which updates the title, notifies the listener with
 * isUserSelection false, and stores the index the adapter reads for the check mark. The popup is
 * created lazily and anchored to the title view.
 */
package com.kakao.album.ui.actionprovider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsListPopupWindow;
import com.actionbarsherlock.view.ActionProvider;
import com.kakao.album.R;

@Deprecated
public class DropDownListMenuItemProvider extends ActionProvider implements AdapterView.OnItemClickListener {

	private final Context context;
	/**
	 * Index of the row that shows the check image; only setSelection sets it.
	 */
	private int selectedIdx;
	private int listPopupMaxWidth;
	private IcsListPopupWindow listPopupWindow;
	private View view;

	public DropDownListMenuItemProvider(Context context) {
		super(context);
		this.context = context;
	}

	public static interface DropDownListMenuItemListener {
		void onCreateDropDownMenu();
		String getDropDownItemText(int idx);
		void onDropDownItemClick(int idx, boolean isUserSelection);
		int getDropDownItemSize();
	}

	/**
	 * This no-op default keeps the setSelection(0) call in onCreateActionView working when no
	 * listener is set; it reports zero items.
	 */
	private DropDownListMenuItemListener listener = new DropDownListMenuItemListener() {
		@Override
		public String getDropDownItemText(int idx) {
			return "";
		}
		@Override
		public void onDropDownItemClick(int idx, boolean isUserSelection) {

		}
		@Override
		public int getDropDownItemSize() {
			return 0;
		}
		@Override
		public void onCreateDropDownMenu() {
		}
	};
	private DropDownItemAdapter dropDownAdapter = new DropDownItemAdapter();

	public void setListener(DropDownListMenuItemListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateActionView() {
		// Popup width cap: the larger of half the screen width and the dimension value.
		listPopupMaxWidth = Math.max(context.getResources().getDisplayMetrics().widthPixels / 2,
			context.getResources().getDimensionPixelSize(R.dimen.abs__config_prefDialogWidth));

		view = LayoutInflater.from(context).inflate(R.layout.item_drop_down_list_menu_title, null);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The width is that of the widest row, at most the cap; the popup built on the
				// first show is reused afterwards.
				int contentWidth = Math.min(dropDownAdapter.measureContentWidth(), listPopupMaxWidth);
				getListPopupWindow().setContentWidth(contentWidth);
				getListPopupWindow().show();
			}
		});
		setSelection(0);
		listener.onCreateDropDownMenu();
		return view;
	}

	private IcsListPopupWindow getListPopupWindow() {
		if (listPopupWindow == null) {
			listPopupWindow = new IcsListPopupWindow(context);
			listPopupWindow.setAdapter(dropDownAdapter);
			listPopupWindow.setAnchorView(getView());
			listPopupWindow.setModal(true);
			listPopupWindow.setOnItemClickListener(this);
		}
		return listPopupWindow;
	}

	private View getView() {
		return view;
	}

	private final class DropDownItemAdapter extends BaseAdapter {
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = View.inflate(context, R.layout.item_drop_down_list_menu_item, null);
			}
			((TextView)view.findViewById(R.id.item_drop_down_list_item_txt_name)).setText(listener.getDropDownItemText(position));
			View imgView = view.findViewById(R.id.item_drop_down_list_item_img_check);
			// Only the selected row shows its check image; the other rows keep their space because
			// the image is INVISIBLE.
			if (selectedIdx == position) {
				imgView.setVisibility(View.VISIBLE);
			}else {
				imgView.setVisibility(View.INVISIBLE);
			}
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
			return listener.getDropDownItemSize();
		}

		// Width of the widest item, measured without constraints
		public int measureContentWidth() {
			int specWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int specHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

			int maxWidth = 0;
			View itemView = null;
			final int itemCount = getCount();
			for (int i = 0; i < itemCount; i++) {
				itemView = getView(i, itemView, null);
				itemView.measure(specWidth, specHeight);
				maxWidth = Math.max(maxWidth, itemView.getMeasuredWidth());
			}
			return maxWidth;
		}
	}

	/**
	 * Needs the view from onCreateActionView, since it writes the title there. The listener hears
	 * of the change before selectedIdx is updated.
	 */
	public void setSelection(int idx) {
		((TextView)getView().findViewById(R.id.item_drop_down_list_title_txt_title)).setText(listener.getDropDownItemText(idx));
		listener.onDropDownItemClick(idx, false);
		selectedIdx = idx;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		setSelection(position);
		getListPopupWindow().dismiss();
		listener.onDropDownItemClick(position, true);
	}

}
