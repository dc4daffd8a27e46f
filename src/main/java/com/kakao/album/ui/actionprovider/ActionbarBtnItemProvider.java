/*
 * Supplies an action bar view whose layout is chosen by a listener, and forwards taps on its
 * button back to that listener. The listener must be set through setListener before the action
 * view is created, because onCreateActionView asks it for the layout ID and the click handler
 * calls it.
 */
package com.kakao.album.ui.actionprovider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.view.ActionProvider;
import com.kakao.album.R;
import com.kakao.common.log.Logger;

public class ActionbarBtnItemProvider extends ActionProvider {
	protected static final Logger Tag = Logger.getLogger("ActionbarBtnItemProvider");

	public static interface ActionbarBtnItemListener {
		int inflateActionbarLayoutID();

		void onActionBarBtnClick();
	}

	private Context context;
	private Button button;
	private ActionbarBtnItemListener listener;

	public ActionbarBtnItemProvider(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public View onCreateActionView() {
		View view = LayoutInflater.from(context).inflate(listener.inflateActionbarLayoutID(), null);
		// The layout the listener chooses must contain a Button with this ID.
		button = (Button)view.findViewById(R.id.action_provider_btn);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onActionBarBtnClick();
			}
		});
		return view;
	}

	public void setListener(ActionbarBtnItemListener listener) {
		this.listener = listener;
	}
}
