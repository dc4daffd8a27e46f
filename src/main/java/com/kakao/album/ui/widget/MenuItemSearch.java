/*
 * The constructor sets up the field, wires both listeners and installs the field as the action
 * view of a new menu item, so creating it is all a caller needs to do. Edits and submits reach the
 * same listener, each time with the whole current text.
 */
package com.kakao.album.ui.widget;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * Search field for API levels without SearchView: it adds itself to the menu as an action that is
 * always shown, and reports each change of its text and each search key to its listener.
 */
public class MenuItemSearch extends EditText {

    public interface OnQueryListener {
        void onQueryTextChange(String query);

        void onQueryTextSubmit(String query);
    }

    public MenuItemSearch(Activity activity, Menu menu, final OnQueryListener listener) {
        super(activity);
        setSingleLine(true);
        setEms(8);
        setHint(android.R.string.search_go);
        setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every edit, clearing the field included, with the whole text rather
                // than the change.
                listener.onQueryTextChange(s.toString());
            }
        });
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the keyboard's search action or a hardware Enter; checking ACTION_DOWN
                // reports one submit per Enter press instead of one for the down and one for the
                // up.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    listener.onQueryTextSubmit(getText().toString());
                    return true;
                }
                // Any other action falls through to the default handling.
                return false;
            }
        });

        MenuItem item = menu.add(android.R.string.search_go);
        item.setActionView(this);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
}
