/*
 * Shows a fixed two-row settings list for the PIN lock: a checkbox row that turns the lock on or
 * off, and a row that changes the PIN. Both rows read the local user's lock state each time they
 * are drawn. Setting or changing a PIN goes through PasswordActivity in setting mode, and onResume
 * redraws so the checkbox shows a lock saved there.
 */
package com.kakao.album.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kakao.album.R;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.ui.base.BaseActivity;

public class PasswordInfoActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private BaseAdapter adapter = new BaseAdapter() {
        @Override public int getCount() {
            // Always two rows: 0 is the lock toggle, 1 is change password.
            return 2;
        }

        @Override public Object getItem(int position) {
            return null;
        }

        @Override public long getItemId(int position) {
            return position;
        }


        @Override public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(PasswordInfoActivity.this, R.layout.item_password_info, null);
                convertView.setTag(new ViewHolder(convertView));
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();

            // The color is reset to black on every bind because rows are recycled and row 1 may
            // have been grayed.
            holder.titleText.setTextColor(getResources().getColor(R.color.text_black));

            if (position == 0) {
                holder.titleText.setText(R.string.password_lock);
                holder.lockCheckBox.setVisibility(View.VISIBLE);
                holder.nextIcon.setVisibility(View.GONE);
                // The checkbox only mirrors hasLock; touches never toggle it directly.
                holder.lockCheckBox.setChecked(getLocalUser().hasLock());
            } else if (position == 1) {
                holder.titleText.setText(R.string.change_password);
                holder.lockCheckBox.setVisibility(View.GONE);
                holder.nextIcon.setVisibility(View.VISIBLE);
                // set as gray text
                if (!getLocalUser().hasLock()) {
                    holder.titleText.setTextColor(getResources().getColor(R.color.text_gray));
                }
            }

            return convertView;
        }


        final class ViewHolder {
            public final TextView titleText;
            public final ImageView nextIcon;
            public final CheckBox lockCheckBox;


            public ViewHolder(View v) {
                titleText = (TextView) v.findViewById(R.id.item_password_info_txt_title);
                nextIcon = (ImageView) v.findViewById(R.id.item_password_info_img_next);
                lockCheckBox = (CheckBox) v.findViewById(R.id.item_password_info_checkbox_lock);
                // With focus and clicks turned off on the checkbox, taps reach the list row's
                // click listener instead.
                lockCheckBox.setFocusable(false);
                lockCheckBox.setFocusableInTouchMode(false);
                lockCheckBox.setClickable(false);
            }
        }
    };


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_info);
        setTitle(getString(R.string.password_lock));
        ListView listView = (ListView) findViewById(R.id.password_info_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override protected void onResume() {
        super.onResume();
        // Redraws on return so the checkbox shows any lock PasswordActivity has just saved.
        adapter.notifyDataSetChanged();
    }

    /**
     * Row 0 removes an existing lock at once by setting it to null, or else starts
     * PasswordActivity to register one; row 1 opens the same setting mode, but only when a lock
     * exists.
     */
    @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        if (position == 0) {
            // lock 처리
            if (GlobalApplication.getInstance().getLocalUser().hasLock()) {
                GlobalApplication.getInstance().getLocalUser().setLock(null);
                adapter.notifyDataSetChanged();
            } else {
                // 새로 패스워드를 등록한다.
                Intent intent = new Intent(getApplicationContext(), PasswordActivity.class);
                intent.putExtra("to_setting_mode", true);
                startActivity(intent);
            }
            adapter.notifyDataSetChanged();
        } else if (position == 1) {
            // 패스워드 변경한다.
            if (GlobalApplication.getInstance().getLocalUser().hasLock()) {
                Intent intent = new Intent(getApplicationContext(), PasswordActivity.class);
                intent.putExtra("to_setting_mode", true);
                startActivity(intent);
            }
        }
    }
}
