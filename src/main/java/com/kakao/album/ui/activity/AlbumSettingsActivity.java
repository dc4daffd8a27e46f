/*
 * Shows and edits an album's settings screen: its title, date, album box, photo sort order, the
 * owner-only participant edit permission and a short member list. The album arrives as the "album"
 * intent extra. updateViews reads it to fill the header, the member rows and the footer. Each edit
 * sends a PUT to the album URL through a BaseTask, writes the new value into the same album
 * object, posts AlbumEvents.Update and redraws. The activity registers on the EventBus in onCreate
 * and unregisters in onDestroy, so update and delete events for this album reach it while it
 * exists.
 */
package com.kakao.album.ui.activity;

import de.greenrobot.event.EventBus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kakao.album.AppConfig;
import com.kakao.album.R;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.event.AlbumEvents;
import com.kakao.album.model.Events;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.User;
import com.kakao.album.api.request.PhotoSortRequest;
import com.kakao.album.task.BaseTask;
import com.kakao.album.ui.UIUtil;
import com.kakao.album.ui.base.BaseActivity;
import com.kakao.album.util.TimeUtils;
import com.kakao.common.log.Log2;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The same instance listens for view clicks, list row clicks and the permission checkbox; onClick
 * tells views apart by id.
 */
public class AlbumSettingsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener{
	/**
	 * Rows for the adapter, rebuilt from the album on every updateViews call; the last entry is
	 * always the "show all" placeholder.
	 */
	private List<User> items;
	private long ownerId;
	Album           album;
	/**
	 * Insertion order matters: the sort dialog's positions 0, 1 and 2 map to "upload", "timestamp"
	 * and "popularity" in this order.
	 */
	private Map<String, String> sortOptions = new LinkedHashMap<String, String>(3);
	private CheckBox            permissionCheckBox;
	/**
	 * Set by a delete event for this album's id; onResume consumes it and reloads the album from
	 * the session.
	 */
	private boolean pendingRefresh;
	private BaseAdapter adapter = new BaseAdapter() {
			// Recycled rows keep old visibility, margin and color, so each branch sets every one
			// of these properties again.
			@Override public View getView(int position, View view, ViewGroup group) { if (view == null) {
					view = View.inflate(AlbumSettingsActivity.this, R.layout.item_user_arrow, null);
					view.setTag(new ViewHolder(view));
				}
				User user = items.get(position);
				final ViewHolder tag = (ViewHolder)view.getTag();
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)tag.name.getLayoutParams();
				// The placeholder row has no picture; its label depends on whether the viewer may
				// modify album info.
				if (user.nickname.equals("ITEM_SHOW_ALL")) {
					tag.picture.setVisibility(View.GONE);
					tag.arrow.setVisibility(View.VISIBLE);
					if (ownerId == getLocalUser().getUserId() || album.properties.allowParticipantModifyAlbumInfo) {
						tag.name.setText(getString(R.string.all_and_add_user_to_share));
					} else {
						tag.name.setText(getString(R.string.show_all_member));
					}
					// The placeholder has no picture, so its label gets the larger left margin;
					// user rows use the small margin beside the picture.
					params.leftMargin = getResources().getDimensionPixelSize(R.dimen.m_large);
					tag.invitedText.setVisibility(View.GONE);
					tag.divider.setVisibility(View.GONE);
				} else {
					tag.picture.setVisibility(View.VISIBLE);
					tag.arrow.setVisibility(View.GONE);
					tag.name.setText(user.nickname);
					params.leftMargin = getResources().getDimensionPixelSize(R.dimen.m_small);
					getUploadRepository().display(user.profileImageUrl, tag.picture);
					// Only the owner's name gets the highlight color; everyone else is reset to
					// black for recycled rows.
					if (user.id == ownerId) {
						tag.name.setTextColor(getResources().getColor(R.color.text_4b5ebb));
					} else {
						tag.name.setTextColor(getResources().getColor(R.color.text_black));
					}
					// Users whose id is in the album's invited list show the invited label.
					if (album.invitedUserIds.contains(user.id)) {
						tag.invitedText.setVisibility(View.VISIBLE);
					} else {
						tag.invitedText.setVisibility(View.GONE);
					}
					tag.divider.setVisibility(View.VISIBLE);
				}
				tag.name.setLayoutParams(params);
				return view; }

			@Override public long getItemId(int position) {
				return position;
			}

			@Override public Object getItem(int position) {
				return items.get(position);
			}

			@Override public int getCount() {
				return items.size();
			}

			// Only the final adapter item, the placeholder, can be clicked; user rows are
			// disabled.
			@Override public boolean isEnabled(int position) {
				return (items.size() - 1) == position;
			}

			final class ViewHolder { public final TextView name;
				public final ImageView picture; public final ImageView arrow; public final TextView invitedText;
				public final View divider;

				public ViewHolder(View view) {
					picture = (ImageView)view.findViewById(R.id.item_user_img_picture);
					name = (TextView)view.findViewById(R.id.item_user_txt_name);
					arrow = (ImageView)view.findViewById(R.id.item_user_arrow_img_arrow);
					invitedText = (TextView)view.findViewById(R.id.item_user_arrow_txt_invited);
					divider = view.findViewById(R.id.item_user_arrow_divider);
				}
			}
		};


	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		setContentView(R.layout.activity_album_settings);
		setTitle(R.string.text_album_info);

		sortOptions.put("upload", getString(R.string.sort_upload));
		sortOptions.put("timestamp", getString(R.string.sort_timestamp));
		sortOptions.put("popularity", getString(R.string.sort_popularity));

		// The album extra must be present: ownerId reads album.user.id immediately, and
		// updateViews relies on album throughout.
		album = getIntent().getParcelableExtra("album");
		items = new ArrayList<User>();
		ownerId = album.user.id;

		ListView userListView = (ListView)findViewById(R.id.album_settings_list_user);
		// The header and footer are not selectable. The header also shifts list positions by one,
		// which onItemClick accounts for.
		userListView.addHeaderView(View.inflate(this, R.layout.header_album_settings, null), null, false);
		userListView.addFooterView(View.inflate(this, R.layout.footer_album_settings, null), null, false);

		// The permission toggle is shown and wired only when the local user owns the album.
		if (ownerId == GlobalApplication.getInstance().getLocalUser().getUserId()) {
			findViewById(R.id.footer_album_settings_layout_permission).setVisibility(View.VISIBLE);
			findViewById(R.id.footer_album_settings_cell_permission).setOnClickListener(this);
			permissionCheckBox = ((CheckBox)findViewById(R.id.footer_album_settings_checkbox_permission));
			// The checked state is set before the listener is attached, so showing the current
			// value does not send a PUT.
			permissionCheckBox.setChecked(album.properties.allowParticipantModifyAlbumInfo);
			permissionCheckBox.setOnCheckedChangeListener(this);
		} else {
			findViewById(R.id.footer_album_settings_layout_permission).setVisibility(View.GONE);
		}

		// The sort order cell is clickable for the owner or when participants may modify album
		// info.
		if (ownerId == GlobalApplication.getInstance().getLocalUser().getUserId() || album.properties.allowParticipantModifyAlbumInfo) {
			findViewById(R.id.footer_album_settings_img_photo_order_arr).setVisibility(View.VISIBLE);
			findViewById(R.id.footer_album_settings_cell_photo_order).setOnClickListener(this);
		} else {
			findViewById(R.id.footer_album_settings_img_photo_order_arr).setVisibility(View.GONE);
		}

		userListView.setAdapter(adapter);
		userListView.setOnItemClickListener(this);
		findViewById(R.id.album_settings_btn_exit).setOnClickListener(this);
		findViewById(R.id.header_album_settings_cell_album_box).setOnClickListener(this);

		updateViews();
	}

	@Override protected void onDestroy() { EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override protected void onResume() { super.onResume();
		tracker.addEvent("A.Albuminfo.SCR");
		// The flag is cleared before the reload starts, so one delete event causes one reload.
		// updateViews runs once the reload succeeds.
		if (pendingRefresh) {
			pendingRefresh = false;
			new BaseTask(this, new BaseTask.FullTask() {
					@Override public Object execute() throws Exception { album = getSession().getById(Album.class, album.id);
						return null; }

					@Override public void onSuccess(Object result) { updateViews(); }
				}).execute(new Void[0]);
		}


		// Rows are redrawn on every resume, even without a pending reload.
		adapter.notifyDataSetChanged();
	}

	final void updateViews() {
		final View albumTitle = findViewById(R.id.header_album_settings_cell_album_title);
		final View date = findViewById(R.id.header_album_settings_cell_album_date);
		// Title and date cells become clickable with arrows for the owner or when participants may
		// modify album info; otherwise their listeners are removed.
		if (GlobalApplication.getInstance().getLocalUser().getUserId() == album.user.id || album.properties.allowParticipantModifyAlbumInfo) {
			albumTitle.setEnabled(true);
			albumTitle.setOnClickListener(this);
			findViewById(R.id.header_album_settings_title_arrow).setVisibility(View.VISIBLE);

			date.setEnabled(true);
			date.setOnClickListener(this);
			findViewById(R.id.header_album_settings_date_arrow).setVisibility(View.VISIBLE);
		} else {
			albumTitle.setEnabled(false);
			albumTitle.setOnClickListener(null);
			findViewById(R.id.header_album_settings_title_arrow).setVisibility(View.GONE);

			date.setEnabled(false);
			date.setOnClickListener(null);
			findViewById(R.id.header_album_settings_date_arrow).setVisibility(View.GONE);
		}

		((TextView)findViewById(R.id.header_album_settings_txt_member_with_count))
		.setText(String.format(getString(R.string.member_with_count), album.userCount));

		// Row order is: owner (if ownerId is nonzero), the local user if they are not the owner,
		// up to five of album.users excluding the owner, then the placeholder.
		items.clear();
		if (ownerId != 0) {
			items.add(album.user);
		}

		User localUser = User.fromInfo(GlobalApplication.getInstance().getLocalUser());
		if (localUser.id != ownerId) {
			items.add(localUser);
		}

		if (album.users != null) {
			// Only the first five entries are scanned. With eight users, one of whom is the owner
			// among those five, four are added.
			int userCount = Math.min(5, album.users.size());
			for (int i = 0; i < userCount; i++) {
				User user = album.users.get(i);
				if (user.id != ownerId) {
					items.add(user);
				}
			}
		}

		// Placeholder row at the end of the list that opens the full member list
		User moreUser = new User();
		// getView recognizes the placeholder by this nickname, so a real user with this nickname
		// would render as the placeholder too.
		moreUser.nickname = "ITEM_SHOW_ALL";
		items.add(moreUser);
		// After the list refresh, the title shows album.title if it is non-empty. Otherwise it
		// shows "no album name" for viewers who cannot edit, and the input prompt for those who
		// can.
		adapter.notifyDataSetChanged();

		((TextView)findViewById(R.id.header_album_settings_text_album_title)).setText((album.title != null) && !TextUtils.isEmpty(album.title) ? album.title :
			(GlobalApplication.getInstance().getLocalUser().getUserId() != album.user.id) && !album.properties.allowParticipantModifyAlbumInfo ?
				getString(R.string.no_album_name)
				:getString(R.string.text_please_input_album_name));

		((TextView)findViewById(R.id.header_album_settings_text_album_date)).setText(TimeUtils.reformatDate(getString(R.string.format_title_manual_album), album.date));

		TextView orderTextView = (TextView)findViewById(R.id.footer_album_settings_txt_photo_order);
		String order = album.properties.photoSort;

		// The stored sort key is looked up in sortOptions. An unknown or null key falls back to
		// the upload label below.
		String orderText = null;
		for (String key : sortOptions.keySet()) {
			if (key.equals(order)) {
				orderText = (String)sortOptions.get(key);
				break;
			}
		}
		if (orderText == null) {
			orderText = getString(R.string.sort_upload);
		}

		orderTextView.setText(orderText);

		TextView textView = (TextView)findViewById(R.id.header_album_settings_text_album_box);
		String albumBoxText = null;
		// A box with a non-empty name shows that name; a missing box or empty name shows the
		// select prompt.
		if ((this.album.albumBox != null) && (!TextUtils.isEmpty(this.album.albumBox.boxName))) {
			albumBoxText = this.album.albumBox.boxName;
		} else {
			albumBoxText = getString(R.string.select_album_box);
		}
		textView.setText(albumBoxText);
	}

	/**
	 * Exit asks for confirmation first. On confirm, a task removes the local user from the album
	 * on the server, then drops the local copy.
	 */
	@Override public void onClick(View v) { if (v.getId() == R.id.album_settings_btn_exit)
		{
			tracker.addEvent("A.AlbumInfo.Exit");
			final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setTitle(getString(R.string.title_album_exit))
			.setMessage(getString(R.string.content_album_exit))
			.setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton(getString(R.string.btn_exit_album), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						new BaseTask(AlbumSettingsActivity.this, new BaseTask.FullTask() {
								private Void deleteAlbum() throws Exception {
									getSession().delete("/albums/" + album.id + "/users", Album.class);
									// A local delete failure is only logged, so onSuccess still
									// posts the Delete event and finishes the activity once the
									// server call succeeds.
									try {
										GlobalApplication.getInstance().getDataSource().delete(album.id);
									} catch (Exception e) {
										Log2.error(LOG, e);
									}

									return null;
								}


								@Override public Object execute() throws Exception { return deleteAlbum(); }


								@Override public void onSuccess(Object result) {
									EventBus.getDefault().post(AlbumEvents.Delete.of(album));
									AlbumSettingsActivity.this.finish();
								}
							}).execute(new Void[0]);
					}
				});
			alertBuilder.show();
			return;
		}

		if (v.getId() == R.id.header_album_settings_cell_album_title) {
			Intent intent = new Intent(this, AlbumTitleActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("album", album);
			startActivity(intent);
		} else if (v.getId() == R.id.header_album_settings_cell_album_date) {
			int mYear;
			int mMonth;
			int mDay;
			// The picker defaults to today. If album.date parses, its year, month and day replace
			// those values; on ParseException today's date stays.
			final Calendar  calendar = Calendar.getInstance();
			mYear = calendar.get(Calendar.YEAR);
			mMonth = calendar.get(Calendar.MONTH);
			mDay = calendar.get(Calendar.DAY_OF_MONTH);
			try {
				calendar.setTime(TimeUtils.parseDate(album.date));
				mYear = calendar.get(Calendar.YEAR);
				mMonth = calendar.get(Calendar.MONTH);
				mDay = calendar.get(Calendar.DAY_OF_MONTH);
			} catch (ParseException e) { e.printStackTrace();
			}

			DatePickerDialog mDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
					@Override public void onDateSet(DatePicker view, int year, int month, int day) {
						Calendar calendar = Calendar.getInstance();
						// The picker's month is zero-based like Calendar.MONTH, so it passes
						// straight through. The result is formatted with the shared date format
						// before sending.
						calendar.set(year, month, day);
						final String date = TimeUtils.getDateFormat().format(calendar.getTime());
						new BaseTask(AlbumSettingsActivity.this, new BaseTask.FullTask() {
								@Override public Object execute() throws Exception {
									Map<String, Object> m = new HashMap(1);
									m.put("date", date);
									getSession().putForObject(String.format(AppConfig.albumUrl, album.id), m, Void.class);
									// album.date changes only after the PUT returns without
									// throwing, so a failed request leaves the local value as it
									// was.
									album.date = date;
									return null;
								}

								@Override public void onSuccess(Object result) {
									EventBus.getDefault().post(AlbumEvents.Update.of(album));
									updateViews();
								}
							}).execute(new Void[0]);
					}
				}, mYear, mMonth, mDay);


			mDatePickerDialog.show();
		} else if (v.getId() == R.id.footer_album_settings_cell_permission) {
			// Flipping the checkbox fires onCheckedChanged, which sends the new permission; this
			// cell has no request of its own.
			permissionCheckBox.setChecked(!permissionCheckBox.isChecked());
		} else if (v.getId() == R.id.footer_album_settings_cell_photo_order) {
			final AlbumSettingsActivity activity = this;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// The preselected item comes from indexOfSort; -1 for an unknown key leaves no item
			// checked.
			builder.setTitle(R.string.photo_sort)
			.setSingleChoiceItems(
				getResources().getStringArray(R.array.array_photo_sort),
				indexOfSort(album.properties.photoSort),
				new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						String sort = null;
						int current = 0;
						// The chosen position is walked through sortOptions in insertion order:
						// which=1 yields "timestamp".
						for (String key : sortOptions.keySet()) {
							if (which == current) {
								sort = key;
								break;
							}
							current++;
						}
						final String sortKey = sort;
						new BaseTask(activity, new BaseTask.FullTask() {
								@Override public Object execute() throws Exception {
									getSession().putForObject(String.format(AppConfig.albumUrl, album.id), new PhotoSortRequest(sortKey), Void.class);
									album.properties.photoSort = sortKey;
									return null;
								}

								@Override public void onSuccess(Object result) {
									EventBus.getDefault().post(AlbumEvents.Update.of(album));
									updateViews();
								}
							}).execute(new Void[0]);
						// The dialog closes as soon as the request is started, without waiting for
						// its result.
						dialog.dismiss();
					}
				}
				); builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				});
			builder.show();
		} else if (v.getId() == R.id.header_album_settings_cell_album_box) {
			// The album box screen receives the current album object as its extra.
			Intent intent = new Intent(getApplicationContext(), AlbumBoxActivity.class);
			intent.putExtra("album", album);
			startActivity(intent);
		}
	}

	/**
	 * Returns the insertion position of the key, for example 2 for "popularity", or -1 when no key
	 * matches, including for null.
	 */
	private int indexOfSort(String sort) {
		int index = 0;
		for (String key : sortOptions.keySet()) {
			if (key.equals(sort)) {
				return index;
			}
			index++;
		}
		return -1;
	}

	/**
	 * The album is reloaded later in onResume rather than immediately, when a delete event's id
	 * matches this album's id.
	 */
	public void onEventMainThread(Events.DeleteEvent event)
	{ if (album.id == event.getPhoto().id)
			pendingRefresh = true; }


	/**
	 * An Update event for this album replaces the whole album object. Posting one from this
	 * activity also reaches this handler.
	 */
	public void onEventMainThread(AlbumEvents.Update event) {
		if (album.id == event.getAlbum().id) {
			album = event.getAlbum();
			updateViews();
		}
	}


	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) { Log2.debug(LOG, "position / size  " + position + " / " + items.size());
		// The header occupies list position 0, so the placeholder at adapter index items.size()-1
		// arrives here as position items.size(). With 3 rows, the placeholder is position 3.
		if (position == items.size()) {
			Intent intent = new Intent(this, AddUserToAlbumActivity.class);
			intent.putExtra("album", album);
			startActivity(intent);
		}
	}


	@Override public final String getScreenName() { return "A.AlbumInfo"; }


	@Override public final boolean isTrackingEnabled() { return true; }


	/**
	 * The toggle value is sent as "coproduce" and stored in the album only after the PUT succeeds.
	 * The views are then redrawn, which re-evaluates edit permissions.
	 */
	@Override public void onCheckedChanged(CompoundButton buttonView, final boolean z) {
		UIUtil.playBounceAnimation(buttonView);
		new BaseTask(this, new BaseTask.FullTask() {
				@Override public Object execute() throws Exception {
					Map<String, Object> m = new HashMap(1);
					m.put("coproduce", Boolean.valueOf(z));
					getSession().putForObject(String.format(AppConfig.albumUrl, album.id), m, Void.class);
					album.properties.allowParticipantModifyAlbumInfo = z;
					return null;
				}

				@Override public void onSuccess(Object result) {
					EventBus.getDefault().post(AlbumEvents.Update.of(album));
					updateViews();
				}
			}).execute(new Void[0]);
	}
}
