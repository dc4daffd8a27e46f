/*
 * Shows a fixed six-row settings list whose rows are identified only by position: 0 announcements,
 * 1 help, 2 push settings, 3 version, 4 password lock, 5 account. getView and onItemClick each
 * switch on the same position numbers, so moving a row means changing both. The row status values
 * (new marks, version name, lock on or off) come from getSettings() and are rebound in onResume.
 * The password row's click reads the lock state from the local user instead.
 */
package com.kakao.album.ui.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kakao.album.AppConfig;
import com.kakao.album.R;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.ui.activity.AccountActivity;
import com.kakao.album.ui.activity.AnnouncementActivity;
import com.kakao.album.ui.activity.PasswordActivity;
import com.kakao.album.ui.activity.PasswordInfoActivity;
import com.kakao.album.ui.activity.PushSettingActivity;
import com.kakao.album.ui.activity.VersionInfoActivity;
import com.kakao.album.ui.activity.WebViewActivity;
import com.kakao.album.ui.base.BaseFragment;

import java.util.Locale;

/**
 * Setting page
 */
public final class SettingsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	/**
	 * The fragment takes no arguments.
	 */
	public static SettingsFragment newInstance() {
		SettingsFragment fragment = new SettingsFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_settings, container, false);
		setHasOptionsMenu(true);
		ListView list = (ListView) v.findViewById(R.id.settings_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebinding on resume picks up changes made in the screens opened from this list, such as
		// turning the password lock on or off.
		adapter.notifyDataSetChanged();
	}

	// Item adapter
	private BaseAdapter adapter = new BaseAdapter() {

		// Rows carry no data object, and getView builds each row from its position alone.
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder vh;
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.item_settings, null);
				convertView.setTag(vh = new ViewHolder(convertView));
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			// A recycled row may still show the mark or subtitle of another position, so both are
			// hidden first and shown again only where a row needs them.
			vh.newMarkView.setVisibility(View.GONE);
			vh.subtitleView.setVisibility(View.GONE);
			
			if (position == 0) {
				vh.titleView.setText(R.string.announcement);
				if (getSettings().isNewAppNotice()) {
					vh.newMarkView.setVisibility(View.VISIBLE);
				}
			} else if (position == 1) {
				vh.titleView.setText(R.string.help);
			} else if (position == 3) {
				vh.titleView.setText(R.string.version_info);
				vh.subtitleView.setVisibility(View.VISIBLE);
				String version = "";
				try {
					// The version name comes from the installed package info. If the lookup fails,
					// the subtitle stays empty.
					version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				vh.subtitleView.setText(version);
				if (getSettings().isNewAppVersion()) {
					vh.newMarkView.setVisibility(View.VISIBLE);
				}
			} else if (position == 5) {
				vh.titleView.setText(R.string.text_account);
			} else if (position == 4) {
				vh.titleView.setText(R.string.password_lock);
				vh.subtitleView.setVisibility(View.VISIBLE);
				// The subtitle shows on or off depending on the settings' lock flag.
				if (getSettings().hasLock()) {
					vh.subtitleView.setText(getString(R.string.turned_on));
				} else {
					vh.subtitleView.setText(getString(R.string.turned_off));
				}
			} else if (position == 2) {
				vh.titleView.setText(R.string.text_push_setting);
			}
			return convertView;
		}

		@Override
		public int getCount() {
			// Fixed at six rows and must stay in step with the positions handled in getView and
			// onItemClick.
			return 6;
		}

		// Settings item View
		final class ViewHolder {
			public final TextView titleView;
			public final ImageView newMarkView;
			public final TextView subtitleView;

			/**
			 * Looks up the three child views once per inflated row, so recycled rows skip
			 * findViewById.
			 */
			public ViewHolder(View root) {
				titleView = (TextView) root.findViewById(R.id.item_settings_txt_title);
				newMarkView = (ImageView) root.findViewById(R.id.item_settins_img_new_mark);
				subtitleView = (TextView) root.findViewById(R.id.item_settings_txt_sub);
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position == 0) {// Announcements
			Intent intent = new Intent(getActivity(), AnnouncementActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		} else if (position == 5) { // My account
			Intent intent = new Intent(getActivity(), AccountActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		} else if (position == 2) { // Push settings
			Intent intent = new Intent(getActivity(), PushSettingActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		} else if (position == 1) { // Help
			Intent intent = new Intent(getActivity(), WebViewActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("title", getString(R.string.help));
			Locale locale = getResources().getConfiguration().locale;
			// Help pages exist in Korean and Japanese; everything else falls back to English
			String language = !locale.equals(Locale.KOREA) && !locale.equals(Locale.KOREAN) && !locale.equals(Locale.JAPAN)
					&& !locale.equals(Locale.JAPANESE) ? "en" : locale.getLanguage();
			// helpsUrl is a format string that takes the language code. For example, the locale
			// ja_JP gives "ja", ko gives "ko", and fr_FR gives "en".
			intent.putExtra("url", String.format(AppConfig.helpsUrl, language));
			startActivity(intent);
		} else if (position == 3) { // Version
			Intent intent = new Intent(getActivity(), VersionInfoActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		} else if (position == 4) { // Password
			// With a lock set, PasswordActivity opens with the "to_info" extra. Without one,
			// PasswordInfoActivity opens directly.
			if (GlobalApplication.getInstance().getLocalUser().hasLock()) {
				Intent intent = new Intent(getActivity().getApplicationContext(), PasswordActivity.class);
				intent.putExtra("to_info", true);
				startActivity(intent);
			} else {
				Intent intent = new Intent(getActivity(), PasswordInfoActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		}
	}
	

	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clearing the menu after the superclass call removes every item added so far, so this
		// screen shows no menu items.
		menu.clear();
	}
	
	@Override
	public boolean isTrackingEnabled() {
		return true;
	}
	
	@Override
	public String getScreenName() {
		// The name this screen is reported under, since isTrackingEnabled returns true.
		return "A.Settings";
	}
}
