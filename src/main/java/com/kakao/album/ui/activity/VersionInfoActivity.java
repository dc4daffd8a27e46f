/*
 * Shows a two-row list with the installed version name and the latest version reported by the
 * server, plus an update area that opens the store page. onCreate fills currentVersion and
 * attaches the adapter, then runs a BaseTask that fetches AppVersion and sets latestVersion and
 * hasNewVersion. The task's onSuccess refreshes the adapter, which reads those fields, and shows
 * the update area only when a newer version exists.
 */
package com.kakao.album.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kakao.album.AppConfig;
import com.kakao.album.R;
import com.kakao.album.model2.AppVersion;
import com.kakao.album.task.BaseTask;
import com.kakao.album.ui.base.BaseActivity;
import com.kakao.album.util.VersionUtil;

public class VersionInfoActivity extends BaseActivity implements View.OnClickListener {
    String currentVersion;
    /**
     * Stays null, and hasNewVersion stays false, until the fetch task assigns them; the adapter
     * reads both on every redraw.
     */
    AppVersion latestVersion;
    boolean hasNewVersion;

    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each inflated row gets one holder, stored as its tag, so recycled rows skip the
            // findViewById lookups.
            if (convertView == null) {
                convertView = View.inflate(VersionInfoActivity.this, R.layout.item_version_info, null);
                convertView.setTag(new VersionViewHolder(convertView));
            }
            VersionViewHolder holder = (VersionViewHolder) convertView.getTag();
            // All three views are reset to GONE first, because a recycled row keeps the visibility
            // from its last use.
            holder.subText.setVisibility(View.GONE);
            holder.newMarkImage.setVisibility(View.GONE);
            holder.titleText.setVisibility(View.GONE);
            if (position == 0) {
                holder.titleText.setVisibility(View.VISIBLE);
                holder.subText.setVisibility(View.VISIBLE);
                holder.titleText.setText(R.string.current_version);
                holder.subText.setText(currentVersion);
            } else if (position == 1) {
                // Before the fetch finishes, latestVersion is null and row 1 draws empty;
                // notifyDataSetChanged in onSuccess redraws it with the data.
                if (latestVersion != null) {
                    holder.titleText.setVisibility(View.VISIBLE);
                    holder.subText.setVisibility(View.VISIBLE);
                    holder.titleText.setText(R.string.last_version);
                    holder.subText.setText(latestVersion.currentVersion);
                    if (hasNewVersion) {
                        holder.newMarkImage.setVisibility(View.VISIBLE);
                    } else {
                        holder.newMarkImage.setVisibility(View.GONE);
                    }
                }
            }

            return convertView;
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
            // The row count is fixed at two. getItem returns null, and the id is simply the
            // position.
            return 2;
        }

        final class VersionViewHolder {
            public final TextView titleText;
            public final ImageView newMarkImage;
            public final TextView subText;

            public VersionViewHolder(View v) {
                titleText = (TextView) v.findViewById(R.id.item_version_info_txt_title);
                newMarkImage = (ImageView) v.findViewById(R.id.item_version_info_img_new_mark);
                subText = (TextView) v.findViewById(R.id.item_version_info_txt_sub);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_info);

        setTitle(getString(R.string.version_info));

        currentVersion = VersionUtil.getVersionName(getApplicationContext());

        ((ListView) findViewById(R.id.version_info_list)).setAdapter(adapter);
        findViewById(R.id.version_info_btn_update).setOnClickListener(this);
        // The update area starts hidden and is shown only by onSuccess when the server version is
        // newer.
        findViewById(R.id.version_info_layout_update).setVisibility(View.GONE);

        new BaseTask<>(this, new BaseTask.FullTask() {
            @Override
            public Object execute() throws Exception {
                // If the request yields null, the next line throws inside execute.
                latestVersion = getSession().requestWithArgs(AppConfig.appVersionUrl, AppVersion.class, null);
                hasNewVersion = VersionUtil.isUpdateAvailable(currentVersion, latestVersion.currentVersion);
                return null;
            }

            @Override
            public void onSuccess(Object result) {
                adapter.notifyDataSetChanged();
                // Availability is recomputed from a fresh read of the installed version name
                // instead of using hasNewVersion; both compare the same two version strings.
                if (VersionUtil.isUpdateAvailable(VersionUtil.getVersionName(getApplicationContext()), latestVersion.currentVersion)) {
                    findViewById(R.id.version_info_layout_update).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.version_info_layout_update).setVisibility(View.GONE);
                }
            }
        }).execute();
    }

    @Override
    public void onClick(View v) {
        // Only the update button is registered with this listener. It opens the store's details
        // page for the app's package.
        if (v.getId() == R.id.version_info_btn_update) {
            // 마켓 고고
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.kakao.album"));
            startActivity(intent);
        }
    }
}
