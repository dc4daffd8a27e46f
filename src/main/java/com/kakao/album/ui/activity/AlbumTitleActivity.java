/*
 * Edits an album's title on its own screen. The text field starts with the current title selected,
 * limits input to 50 characters and shows a live character count. The keyboard opens after a short
 * delay and closes in onPause. Both the edit button and editor action 6 call saveTitle. saveTitle
 * sends the text as "title" in a PUT to the album URL, copies it into the album, posts
 * AlbumEvents.Update and finishes.
 */
package com.kakao.album.ui.activity;

import de.greenrobot.event.EventBus;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.kakao.album.AppConfig;
import com.kakao.album.R;
import com.kakao.album.event.AlbumEvents;
import com.kakao.album.model2.Album;
import com.kakao.album.task.BaseTask;
import com.kakao.album.ui.base.BaseActivity;
import com.kakao.common.log.Logger;

import java.util.HashMap;
import java.util.Map;

public class AlbumTitleActivity extends BaseActivity implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener { protected static final Logger logger = Logger.getLogger("AlbumTitleActivity");
	private TextView countText;
	private EditText titleEdit;

	private Button   editButton;
	private Album    album;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_album_title);
		album = getIntent().getParcelableExtra("album");
		setTitle(getString(R.string.edit_album_title));

		titleEdit = (EditText)findViewById(R.id.album_title_edittext_title);
		titleEdit.setOnEditorActionListener(this);
		InputFilter[] filters = new InputFilter[1];
		// The length filter and the "max" label below both use 50, so the counter reads up to 50
		// of 50.
		filters[0] = new InputFilter.LengthFilter(50);
		titleEdit.setFilters(filters);
		titleEdit.addTextChangedListener(this);

		countText = ((TextView)findViewById(R.id.album_title_txt_count));

		titleEdit.requestFocus();
		// The keyboard request is delayed 200 ms after focus is requested, rather than made right
		// away.
		titleEdit.postDelayed(new Runnable() {
				@Override public void run() {
					InputMethodManager keyboard = (InputMethodManager)getSystemService("input_method");

					keyboard.showSoftInput(titleEdit, 0);
				}
			}, 200L);

		editButton = ((Button)findViewById(R.id.album_title_btn_edit));
		editButton.setOnClickListener(this);

		// The field is cleared and given the prompt hint, then filled only when the album has a
		// non-empty title.
		titleEdit.setText("");
		titleEdit.setHint(getString(R.string.text_please_input_album_name));

		if ((album.title != null) && (!(TextUtils.isEmpty(album.title)))) {
			titleEdit.setText(album.title);
		}

		// Selecting all means typing replaces the existing title at once.
		titleEdit.selectAll();
		((TextView)findViewById(R.id.album_title_txt_max)).setText(String.valueOf(50));
	}


	@Override protected void onPause()
	{ ((InputMethodManager)getSystemService("input_method"))
		.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);

		super.onPause(); }


	@Override public void onClick(View v) {
		switch (v.getId()) {
		case R.id.album_title_btn_edit:
			saveTitle();
		}
	}

	private void saveTitle()
	{ new BaseTask(this, new BaseTask.FullTask() {
				@Override public Object execute() throws Exception
				{ String title = titleEdit.getText().toString();
					Map<String, Object> m = new HashMap(1);
					m.put("title", title);
					getSession().putForObject(String.format(AppConfig.albumUrl, album.id), m, Void.class);
					album.title = title;
					return null; }

				@Override public void onSuccess(Object result)
				{ EventBus.getDefault().post(AlbumEvents.Update.of(album));
					finish(); }
			}).execute(new Void[0]);
	}


	/**
	 * Returning false leaves the default editor handling in place after the save starts.
	 */
	@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) { if (actionId == 6) {
			saveTitle();
		}

		return false;
	}

	@Override public final String getScreenName() {
		return "A.ChangeTitle";
	}

	@Override public final boolean isTrackingEnabled() {
		return true;
	}

	@Override public void afterTextChanged(Editable s) {}

	@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Every text change, including the initial setText, updates the count to the current
		// length.
		countText.setText(String.valueOf(s.length()));
	}
}
