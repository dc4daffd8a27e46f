/*
 * Hosts ProfileFragment in the activity_fragment frame. The title shows either registration or the
 * user's own profile, depending on the boolean "isRegister" extra, which is false when absent.
 */
package com.kakao.album.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.kakao.album.R;
import com.kakao.album.ui.base.BaseFragmentActivity;
import com.kakao.album.ui.fragment.ProfileFragment;

public class ProfileActivity extends BaseFragmentActivity {

      private Fragment profileFragment;
      private boolean isRegister;

      @Override
      protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_fragment);

            isRegister = getIntent().getBooleanExtra("isRegister",false);
            if(isRegister ){
                  setTitle(R.string.regist_profile);
            }else{
                  setTitle(R.string.my_profile);
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(false);

            // The fragment is created only on a fresh start. After recreation the fragment manager
            // has already restored it, so it is looked up by container id instead of being added a
            // second time.
            if (savedInstanceState == null){
                  FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                  profileFragment = ProfileFragment.newInstance(isRegister);
                  transaction.replace(R.id.fragment_frame, profileFragment);
                  transaction.commit();
            }else {
                  profileFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
            }
      }

}
