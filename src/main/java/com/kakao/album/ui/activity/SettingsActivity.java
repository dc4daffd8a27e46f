/*
 * Shows the settings screen by placing a SettingsFragment in the fragment_frame container, under
 * an action bar with up navigation and no home icon.
 */
package com.kakao.album.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.kakao.album.R;
import com.kakao.album.ui.base.BaseFragmentActivity;
import com.kakao.album.ui.fragment.SettingsFragment;

public class SettingsActivity extends BaseFragmentActivity {
    private Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_fragment);
        setTitle(R.string.settings);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // A new fragment is added only on first creation; after recreation the fragment manager
        // has already restored it, so it is looked up by container id instead of adding a second
        // copy.
        if (savedInstance == null) {
            FragmentTransaction fragmentTx = getSupportFragmentManager().beginTransaction();
            fragment = SettingsFragment.newInstance();
            fragmentTx.replace(R.id.fragment_frame, fragment);
            fragmentTx.commit();
        } else {
            fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        }
    }
}
