/*
 * Hosts the main album screen: a sliding side menu, a custom action bar, and an albums fragment
 * tagged "home" in the root panel. At creation and on each new intent it reads and clears a
 * pending scheme URI held by the local user; that URI may forward to an invite screen or a chat
 * gallery screen, and it sets the action bar style. The activity registers with the default
 * EventBus, so side menu selections, push data and new-count results reshape the action bar.
 * loadNewCount fetches the suggestion state and the notification count in a task, then posts the
 * count back to this activity as an event. A create button opens a two-row popup, and a background
 * account check may end in a prompt dialog.
 */
package com.kakao.album.ui.activity;

import static com.kakao.common.log.Log2.debug;
import static com.kakao.common.log.Log2.error;
import static com.kakao.common.log.Log2.info;
import static com.kakao.common.log.Log2.warn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.d;
import com.actionbarsherlock.internal.widget.IcsListPopupWindow;
import com.kakao.album.AppConfig;
import com.kakao.album.R;
import com.kakao.album.account.KakaoManager;
import com.kakao.album.account.KakaoUser;
import com.kakao.album.api.request.UserRequest;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.gcm.GcmRegistrar;
import com.kakao.album.event.MenuEvents;
import com.kakao.album.model.DataHolder;
import com.kakao.album.model.EmptyHolders;
import com.kakao.album.model.IndexHolder;
import com.kakao.album.model.ListHolders;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.AlbumBox;
import com.kakao.album.model2.SuggestionsCheck;
import com.kakao.album.model2.User;
import com.kakao.album.service.DataSynchronizerService;
import com.kakao.album.service.ImageUploadService;
import com.kakao.album.service.KakaoHomeBadgeService;
import com.kakao.album.task.BaseTask;
import com.kakao.album.ui.UIUtil;
import com.kakao.album.ui.albums.AlbumsAdapter;
import com.kakao.album.ui.base.BaseSlidingFragmentActivity;
import com.kakao.album.ui.fragment.AlbumsFragment;
import com.kakao.album.ui.fragment.SideMenuFragment;
import com.kakao.api.ChatUriParser;
import com.kakao.api.KakaoLinkParser;
import com.kakao.common.log.Logger;
import com.slidingmenu.lib.SlidingMenu;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own click listener, popup item listener and popup dismiss listener. The three
 * roles are told apart by view id or by popup position.
 */
public class RootActivity extends BaseSlidingFragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {
	protected static final Logger LOG = Logger.getLogger("RootActivity");

	/**
	 * Result of resolveLaunchType. Only kakao_chatting_plus changes the action bar; every other
	 * value gets the plain layout.
	 */
	private enum LaunchType {
		kakao_link, kakao_chatting_plus, normal;
	}

	/**
	 * Assigned in onCreate, either newly added or restored from the fragment manager. Both sliding
	 * menu listeners dereference it, so it must be assigned before the menu can open.
	 */
	protected SideMenuFragment menuFragment;

	private ImageButton sideMenuButton, createAlbumButton;
	/**
	 * Shows the unread notification count. Empty text stands for zero, and onClick parses the text
	 * back into the new_count extra.
	 */
	private TextView newCountText;

	private TextView titleText;
	private ImageView stampImage;
	private ImageView profileImage;
	private LaunchType launchType = LaunchType.normal;
	/**
	 * Client token taken from a chat-plus URI. resolveLaunchType assigns it only on that path. A
	 * non-empty value makes interceptsHomeUp show an alert instead of the default home-up
	 * handling.
	 */
	private String pendingClientToken = "";

	/**
	 * Time of the previous back key release on the home tab, in milliseconds, used for the
	 * two-second double-press exit.
	 */
	private long lastBackPressTime;

	/**
	 * Set by the new-count task when the server reports suggestions newer than the locally saved
	 * time. It picks the suggestion row icon and decides whether a tap on that row saves
	 * suggestionValue.
	 */
	private boolean hasSuggestion = false;
	/**
	 * Server time of the latest suggestions, kept so that choosing the suggestion row can mark
	 * them as seen.
	 */
	private long suggestionValue = 0L;
	private NavigationAdapter navigationAdapter = new NavigationAdapter();
	private IcsListPopupWindow popupWindow;
	/**
	 * Upper bound for the popup width, computed once at the end of onCreate.
	 */
	private int popupWidth;

	/**
	 * Backs the create-album popup with two fixed rows: position 0 creates a photo album and
	 * position 1 opens suggestions. The rows carry no data object, and each row's id is its
	 * position.
	 */
	private final class NavigationAdapter extends BaseAdapter {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when one is given; otherwise a new row is inflated without a
			// parent.
			if (convertView == null) convertView = View.inflate(RootActivity.this, R.layout.item_navigation, null);
			ImageView icon = (ImageView)convertView.findViewById(R.id.item_navigation_img_icon);
			TextView text = (TextView)convertView.findViewById(R.id.item_navigation_txt_name);

			if (position == 0) {
				icon.setImageResource(R.drawable.bar_icon_photo);
				text.setText(R.string.create_album);
			} else if (position == 1) {
				// The icon variant is read at draw time, so the row shows the hasSuggestion value
				// from the latest new-count task.
				if (hasSuggestion) {
					icon.setImageResource(R.drawable.bar_icon_suggestion_n);
				} else {
					icon.setImageResource(R.drawable.bar_icon_suggestion);
				}
				text.setText(R.string.create_new_album_by_suggestion);
			}
			ImageView new_icon = (ImageView)convertView.findViewById(R.id.item_navigation_img_new);
			// The new badge in the row layout is hidden on every row.
			new_icon.setVisibility(View.INVISIBLE);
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
			return 2;
		}

		/**
		 * Measures each row with unspecified specs, reusing one view across positions, and returns
		 * the widest measured width. onClick clamps the result to popupWidth. For example, rows of
		 * 280 and 310 pixels give 310.
		 */
		public int measureContentWidth() {
			View mView = null;
			int width = 0;
			int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

			for (int position = 0, count = getCount(); position < count; position++) {
				mView = getView(position, mView, null);
				mView.measure(widthMeasureSpec, heightMeasureSpec);

				width = Math.max(width, mView.getMeasuredWidth());
			}

			return width;
		}
	}

	/**
	 * Consumes the pending scheme URI stored on the local user, picks the launch type, and starts
	 * any target screen as a side effect. A URI with the TYPE param is treated as a link. Any
	 * other URI must carry both a client token and a chat room title to open the chat gallery; a
	 * URI that fails these checks is logged and treated as normal.
	 */
	private LaunchType resolveLaunchType() {
		try {
			Uri pendingUri = GlobalApplication.getInstance().getLocalUser().getUriFromScheme();
			if (pendingUri == null) {
				return LaunchType.normal;
			}
			debug(LOG, "uri : " + pendingUri);
			KakaoLinkParser parser = new KakaoLinkParser(pendingUri);
			ChatUriParser chatUriParser = new ChatUriParser(pendingUri);
			// The TYPE key alone picks the branch. A URI that has it never reaches the chat-plus
			// checks, even when its action is not an invite.
			if (parser.getParams().containsKey(KakaoLinkParser.LinkKey.TYPE.toString())) {
				debug(LOG, "execute kakao link");
				String action = parser.getParam(KakaoLinkParser.LinkKey.TYPE);
				// Only the friend and group invite actions are accepted; any other link action
				// falls back to normal.
				if (action.equals("friendInvite") || action.equals("groupInvite")) {
					String inviteByAlbumId = (String)parser.getParams().get("albumId");
					// An empty album id starts nothing but still returns kakao_link, so the action
					// bar keeps the plain layout.
					if (TextUtils.isEmpty(inviteByAlbumId)) {
						warn(LOG, "empty album id");
					} else {
						// Long.valueOf throws NumberFormatException on a non-numeric id. The
						// finally block still clears the URI.
						long albumId = Long.valueOf(inviteByAlbumId);
						List<Album> albums = new ArrayList<Album>();
						// The invite screen takes a list of albums; here the list holds a single
						// album built from the id.
						albums.add(Album.withId(albumId));
						User sendUser = new User();
						sendUser.nickname = (String)parser.getParams().get("inviteUserNickname");
						Intent intent = new Intent(this, InvitedAlbumActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putParcelableArrayListExtra("albums", new ArrayList<Album>(albums));
						intent.putExtra("send_user", sendUser);
						intent.putExtra("inviteKey", (String)parser.getParams().get("inviteKey"));
						intent.putExtra("type", parser.getParam(KakaoLinkParser.LinkKey.TYPE));
						intent.putExtra("frm", "chat");
						startActivity(intent);
					}
					return LaunchType.kakao_link;
				} else {
					warn(LOG, LaunchType.kakao_link + " / invaild uri : " + pendingUri);
					return LaunchType.normal;
				}

			}
			debug(LOG, "execute chatting plus");
			if (chatUriParser.getParams().containsKey(ChatUriParser.ChatKey.CLIENT_TOKEN)
				&& chatUriParser.getParams().containsKey(ChatUriParser.ChatKey.CHATROOM_TITLE)) {
				// Stored before leaving so that interceptsHomeUp can use it when the user later
				// presses home-up on this screen.
				pendingClientToken = chatUriParser.getParam(ChatUriParser.ChatKey.CLIENT_TOKEN);
				Intent intent = new Intent(getApplicationContext(), GalleryFromChatPlusActivity.class);
				intent.putExtra("chatRoomId", chatUriParser.getParam(ChatUriParser.ChatKey.CHATROOM_ID));
				intent.putExtra("chatRoomTitle", chatUriParser.getParam(ChatUriParser.ChatKey.CHATROOM_TITLE));
				intent.putExtra("clientToken", chatUriParser.getParam(ChatUriParser.ChatKey.CLIENT_TOKEN));
				UIUtil.clearTask(intent, this);
				startActivity(intent);
				return LaunchType.kakao_chatting_plus;
			} else {
				warn(LOG, LaunchType.kakao_chatting_plus + " / invaild uri : " + pendingUri);
				return LaunchType.normal;
			}
		} finally {
			// Because the clear sits in finally, each URI is processed at most once, whichever
			// branch returns and even when parsing throws. As a result, onNewIntent never replays
			// an old link.
			GlobalApplication.getInstance().getLocalUser().setUriFromScheme(null);
		}
	}

	/**
	 * The order matters here. The window feature is requested before super.onCreate installs any
	 * content. The action bar child views are looked up only after the custom view is set, and
	 * both fragment transactions run only on a fresh start.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Marks the app as in the foreground. onDestroy clears the mark only when the activity is
		// finishing.
		GlobalApplication.getInstance().setForeground(true);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		EventBus.getDefault().register(this);
		
		// resolve the launch mode
		launchType = resolveLaunchType();
		updateActionBar(launchType);
		
		setBehindContentView(getLayoutInflater().inflate(R.layout.side_menu_frame, null));

		// On a fresh start the side menu fragment is created. After recreation the fragment
		// manager has already restored it, so it is looked up instead of being added a second
		// time.
		if (savedInstanceState == null) {
			// side menu fragment 
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			menuFragment = new SideMenuFragment();
			ft.replace(R.id.menu_frame, menuFragment);
			ft.commit();
		} else {
			menuFragment = (SideMenuFragment)getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		}

		// customize the SlidingMenu
		final SlidingMenu menu = getSlidingMenu();
		menu.setShadowWidthRes(R.dimen.w_side_shadow);
		menu.setShadowDrawable(R.drawable.side_shadow);
		menu.setBehindOffsetRes(R.dimen.w_side_behind);
		menu.setFadeDegree(0.35f);
		menu.setTouchModeAbove(1);

		// The opened listener fires after the menu finishes opening and loads menu data. The open
		// listener fires as opening starts and refreshes the adapters.
		getSlidingMenu().setOnOpenedListener(new MenuOpenedListener(this));

		getSlidingMenu().setOnOpenListener(new MenuOpenListener(this));

		// customize ActionBar
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(R.layout.root_action_bar);

		setContentView(R.layout.activity_root);
		
		createAlbumButton = ((ImageButton)getSupportActionBar()
				.getCustomView().findViewById(R.id.root_action_bar_btn_create_album));
		newCountText = ((TextView)getSupportActionBar()
				.getCustomView().findViewById(R.id.root_action_bar_txt_new_notification_count));
		sideMenuButton = ((ImageButton)getSupportActionBar()
				.getCustomView().findViewById(R.id.root_action_bar_btn_side_menu));

		titleText = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.root_action_bar_text_title);
		titleText.setOnClickListener(this);

		stampImage = (ImageView)getSupportActionBar().getCustomView().findViewById(R.id.root_action_bar_img_stamp);
		profileImage = (ImageView)getSupportActionBar().getCustomView().findViewById(R.id.root_action_bar_img_profile);

		getSupportActionBar().getCustomView().findViewById(R.id.root_action_bar_btn_side_menu).setOnClickListener(this);
		createAlbumButton.setOnClickListener(this);
		getSupportActionBar().getCustomView().findViewById(R.id.root_action_bar_txt_new_notification_count).setOnClickListener(this);

		// gcm registration
		try {
			// Registration runs only when the registrar reports no registration and there is no
			// stored id. Any exception in this block is logged and shown as a toast, so startup
			// continues.
			GcmRegistrar.initialize(getApplicationContext());
			GcmRegistrar.checkManifest(getApplicationContext());
			if (!GcmRegistrar.isRegistered(getApplicationContext())) {
				info(LOG, "--start register GCM");
				final String _regId = GcmRegistrar.getRegistrationId(getApplicationContext());
				debug(LOG, "gcm regId=" + _regId);
				if (TextUtils.isEmpty(_regId)) {
					info(LOG, "register gcm");
					GcmRegistrar.register(getApplicationContext(), new String[]{AppConfig.gcmSenderId});
				}
			}
		} catch (Exception e) {
			error(LOG, "[onCreate] gcm error : " + e.getMessage());
			Toast.makeText(this, "not supported gcm : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

		// The indeterminate progress indicator is set up but starts hidden.
		getSherlock().setProgressBarIndeterminate(true);
		getSherlock().setProgressBarIndeterminateVisibility(false);

		// add albums fragment
		if (savedInstanceState == null) {
			// As with the side menu, the albums fragment is added only on a fresh start. Its tag
			// "home" is how onNewIntent finds it.
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.root_panel, AlbumsFragment.newInstance(), "home");
			ft.commit();
		}

		// init services
		startService(new Intent(this, DataSynchronizerService.class));
		startService(new Intent(this, ImageUploadService.class));

		// check notice popup
		String notice = GlobalApplication.getInstance().getLocalUser().getEmergencyNotice();
		// The notice shows only when its text is non-empty and the local user flag allows it. show
		// is skipped while finishing, and any exception it throws is swallowed.
		if (!TextUtils.isEmpty(notice) && GlobalApplication.getInstance().getLocalUser().isWillShowEmergencyNotice()) {
			final AlertDialog dialog = new AlertDialog.Builder(this).setMessage(notice)
				.setPositiveButton(getString(android.R.string.ok), new NoticeDialogOkListener(this)).create();
            try {
                if (!isFinishing()) dialog.show();
            } catch(Exception e) {
                // ignore this error
            }
		}
		// Builds other than Release show their build type, and warn when the local user's device
		// is not valid for suggestions.
		if (AppConfig.buildType != AppConfig.BuildType.Release) {
			Toast.makeText(this, AppConfig.buildType + " mode!!", Toast.LENGTH_LONG).show();

			if (!GlobalApplication.getInstance().getLocalUser().isUserValidDevice()) {
				Toast.makeText(this, "invalid device, don't use suggestion", Toast.LENGTH_LONG).show();
			}
		}

		// check current account state
		new BaseTask<Boolean>(this, new AccountCheckTask(this)).execute();

		// In debug mode without isLaunch, launch handling runs only when the activity was started
		// from recents. Otherwise isLaunch is passed through as-is.
		boolean isLaunch = getIntent().getBooleanExtra("isLaunch", false);
		if (GlobalApplication.debugMode && !isLaunch) {
			if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
				lifecycleHelper.requirePassword(true);
			}

		} else {
			lifecycleHelper.requirePassword(isLaunch);
		}

		// The width is half the display width or the preference dialog width, whichever is larger.
		// For example, a 720-pixel display gives 360 unless the dimension resource is larger.
		popupWidth = Math.max(
								getResources().getDisplayMetrics().widthPixels / 2,
								this.getResources().getDimensionPixelSize(R.dimen.abs__config_prefDialogWidth));
	}

	/**
	 * Chat-plus launches show the home icon with an up arrow, so a home-up press reaches
	 * interceptsHomeUp. Other launch types hide home and clear the icon. The default title is
	 * hidden in both cases because titleText carries the title.
	 */
	private void updateActionBar(LaunchType launchType) {
		if (launchType == LaunchType.kakao_chatting_plus) {
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setIcon(R.drawable.ico_kakaotalk);
		} else {
			getSupportActionBar().setDisplayShowTitleEnabled(false); // do not use the default title
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setIcon(null);
		}
	}

	@Override
	protected final boolean interceptsHomeUp() {
		// A chat-plus launch leaves a client token behind, and home-up then shows an alert with it
		// rather than the default handling.
		if (!TextUtils.isEmpty(pendingClientToken)) {
			UIUtil.showAlert(this, pendingClientToken);
			return true;
		}
		return super.interceptsHomeUp();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume restarts the badge service and refreshes the counts, so returning from
		// another screen updates the badge and the suggestion icon.
		startService(new Intent(this, KakaoHomeBadgeService.class));
        loadNewCount();
	}

	/**
	 * Reloads the home albums when that fragment exists, then resolves any new pending URI and
	 * restyles the action bar. A failed reload is only logged, so the URI handling still runs.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		try {
			AlbumsFragment fragment = (AlbumsFragment)getSupportFragmentManager().findFragmentByTag("home");
			if (fragment != null) {
				fragment.reloadAlbums();
			}
		} catch (Exception e) {
			error(LOG, "[onNewIntent] run error :" + e.getMessage());
		}
		launchType = resolveLaunchType();
		updateActionBar(launchType);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// GCM teardown and bus unregistration run on every destroy, including configuration
		// changes. The foreground flag is cleared only when the activity is finishing.
		GcmRegistrar.onDestroy(getApplicationContext());
		if (isFinishing()) {
			GlobalApplication.getInstance().setForeground(false);
		}
		EventBus.getDefault().unregister(this);
		// Removes the sticky events of the three list holder types, so their data does not outlive
		// this screen.
		EventBus.getDefault().removeStickyEvent(ListHolders.CommentList.class);
		EventBus.getDefault().removeStickyEvent(ListHolders.BooleanList.class);
		EventBus.getDefault().removeStickyEvent(ListHolders.ItemListHolder.class);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The count badge, and the title on the home tab only, both open the notification screen
		// with the displayed count.
		if (v.getId() == R.id.root_action_bar_btn_side_menu) {
			getSlidingMenu().toggle();
		} else if (v.getId() == R.id.root_action_bar_txt_new_notification_count) {
			Intent intent = new Intent(this, NotificationActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("new_count",
				!TextUtils.isEmpty(newCountText.getText()) ? Integer.valueOf(newCountText.getText().toString()) : 0);
			startActivity(intent);
		} else if (v.getId() == R.id.root_action_bar_btn_create_album) {
			// The button stays selected while the popup shows; onDismiss clears the selection.
			createAlbumButton.setSelected(true);
			// The popup is as wide as its widest row, but never wider than popupWidth. For
			// example, content of 400 with a popupWidth of 360 gives 360.
			int width = Math.min(navigationAdapter.measureContentWidth(), popupWidth);
			getPopupMenu().setContentWidth(width);
			getPopupMenu().show();
		} else if (v.getId() == R.id.root_action_bar_text_title) {
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.root_panel);
			// Title taps do nothing unless the root panel holds the albums fragment in its home
			// tab.
			if (!(fragment instanceof AlbumsFragment)) return;
			if (!AlbumsAdapter.AlbumTab.home.equals(((AlbumsFragment)fragment).getListMode())) return;

			Intent intent = new Intent(this, NotificationActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("new_count",
				!TextUtils.isEmpty(newCountText.getText()) ? Integer.valueOf(newCountText.getText().toString()) : 0);
			startActivity(intent);
		}
	}

	/**
	 * Creates the popup lazily on first use and reuses it afterward. It is anchored to the create
	 * button, and the negative vertical offset shifts it up by the small margin dimension.
	 */
	private IcsListPopupWindow getPopupMenu() {
		if (popupWindow == null) {
			popupWindow = new IcsListPopupWindow(this);
			popupWindow.setAdapter(navigationAdapter);
			popupWindow.setAnchorView(createAlbumButton);
			popupWindow.setVerticalOffset(-1 * getResources().getDimensionPixelSize(R.dimen.m_small_small_small_small));
			popupWindow.setModal(true);
			popupWindow.setOnItemClickListener(this);
			popupWindow.setOnDismissListener(this);
		}
		return popupWindow;
	}

	@Override
	public void onDismiss() {
		createAlbumButton.setSelected(false);
	}

	/**
	 * Dismisses the popup first, then routes by row position.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		getPopupMenu().dismiss();
		if (position == 0) {

			AlbumBox albumBox = null;
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.root_panel);
			// An album box is passed only when the albums fragment is showing one, so the new
			// album can be created inside that box. Otherwise the extra is omitted.
			if (fragment instanceof AlbumsFragment) {
				AlbumsFragment albumsFragment = (AlbumsFragment)fragment;
				if (albumsFragment.getListMode().equals(AlbumsAdapter.AlbumTab.albumbox)) {
					albumBox = ((AlbumsFragment)fragment).getAlbumBox();
				}
			}

			Intent intent = new Intent(this, GalleryFromPhotoActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			if (albumBox != null) {
				intent.putExtra("albumBox", albumBox);
			}
			startActivity(intent);

		} else if (position == 1) {
			// Saving suggestionValue marks the current suggestions as seen. For example, with a
			// saved time of 100 and a server time of 150, hasSuggestion is true and a tap stores
			// 150. The next check finds 150 not less than 150 and clears the flag.
			if (hasSuggestion) {
				GlobalApplication.getInstance().getLocalUser().setSavedSuggestionTime(suggestionValue);
			}
			Intent intent = new Intent(this, SuggestionsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	}

	/**
	 * Any DataHolder event triggers a count refresh.
	 */
	public void onEventMainThread(DataHolder event) {
		info(LOG, "onEvent PushNotificationEvent");
		loadNewCount();
	}

	/**
	 * Receives the count posted by the new-count task. EventBus delivers onEventMainThread
	 * handlers on the main thread, so views can be changed here. The badge is visible only on the
	 * home tab.
	 */
	public void onEventMainThread(IndexHolder.IndexValue event) {
		info(LOG, "onEvent NoticeEvents.RefreshNewCount : count = " + event.getIndex());
		boolean isHomeTab = false;
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.root_panel);
		if (fragment instanceof AlbumsFragment) {
			AlbumsFragment albumsFragment = (AlbumsFragment)fragment;
			isHomeTab = AlbumsAdapter.AlbumTab.home.equals(albumsFragment.getListMode());
		}

		if (!isHomeTab) {
			newCountText.setVisibility(View.GONE);
		}else {
			newCountText.setVisibility(View.VISIBLE);
		}

		// Zero leaves the text empty and uses the plain background; any other count is shown as
		// digits.
		if (event.getIndex() == 0) {
			newCountText.setBackgroundResource(R.drawable.selector_btn_newno_no);
			newCountText.setText(null);
		} else {
			newCountText.setBackgroundResource(R.drawable.selector_btn_newno);
			newCountText.setText(String.valueOf(event.getIndex()));
		}

		// The side menu button shows its new variant when the local user has a new app notice or
		// unread stamps. This does not depend on the notification count.
		if (GlobalApplication.getInstance().getLocalUser().isNewAppNotice()
			|| GlobalApplication.getInstance().getLocalUser().hasUnreadStamps()) {
			sideMenuButton.setImageResource(R.drawable.side_btn_new);
		} else {
			sideMenuButton.setImageResource(R.drawable.side_btn);
		}
	}

	/**
	 * Does nothing while the activity is finishing. The task compares the server suggestion time
	 * with the saved one, then fetches the notification count and posts it as an IndexValue for
	 * the handler above. onSuccess is empty because the results travel through fields and the bus.
	 */
	private void loadNewCount() {
		if (isFinishing()) {
			debug(LOG, "already finishing");
			return;
		}

		class NewCountTask extends BaseTask.SilentTask {
			@Override
			public Object execute() throws Exception {
				SuggestionsCheck check = RootActivity.this.getSession().requestWithArgs(AppConfig.apiHost + "/suggestions/check", SuggestionsCheck.class, null);
				long suggestionCheckTime = check.last;
				// The server time is newer than the last check stored locally, so unseen
				// suggestions exist. That time is kept for setSavedSuggestionTime.
				if (RootActivity.getLocalUser().getSavedSuggestionTime() < suggestionCheckTime) {
					RootActivity.this.hasSuggestion = true;
					RootActivity.this.suggestionValue = suggestionCheckTime;
				} else {
					RootActivity.this.hasSuggestion = false;
				}
				// The count is fetched and posted whatever the suggestion check decided.
				int new_count = RootActivity.this.getSession().requestForObject("/notices/newcount", Integer.class).intValue();
				EventBus.getDefault().post(IndexHolder.IndexValue.of(new_count));

				return null;
			}

			@Override
			public void onSuccess(Object data) {
			}
		}
		new BaseTask<Void>(this, new NewCountTask()).execute();
	}

	/**
	 * Both setTitle overloads mirror the title into the custom action bar text, because the
	 * default title is hidden.
	 */
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		titleText.setText(title);
	}

	@Override
	public void setTitle(int titleId) {
		super.setTitle(titleId);
		titleText.setText(getString(titleId));
	}

	/**
	 * When the side menu is closed and a non-home tab is showing, a BackPressed event is posted
	 * and super is not called. On a visible home tab, a second press within 2000 ms goes to super;
	 * otherwise a toast asks for another press. With the menu open, super handles the key.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		info(LOG, "onKeyUp");
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!getSlidingMenu().isMenuShowing()) {
				boolean isHomeTab = false;
				Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.root_panel);
				if (fragment instanceof AlbumsFragment) {
					AlbumsFragment albumsFragment = (AlbumsFragment)fragment;
					isHomeTab = AlbumsAdapter.AlbumTab.home.equals(albumsFragment.getListMode());
				}

				if (!isHomeTab) {
					EventBus.getDefault().post(new EmptyHolders.BackPressed());
					return false;
				}

				if (fragment.isVisible()) {
					long currentTime = System.currentTimeMillis();
					long intervalTime = currentTime - lastBackPressTime;
					// Recorded before the comparison, so the next press is measured from this one.
					// Presses at 10000 and 11500 give an interval of 1500, so the second press
					// exits.
					lastBackPressTime = System.currentTimeMillis();
					if (2000 > intervalTime) {
						return super.onKeyUp(keyCode, event);
					} else {
						Toast.makeText(this, R.string.back_key_twice_message, Toast.LENGTH_SHORT).show();
						return false;
					}
				}
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	public void onEventMainThread(MenuEvents.ChangeSortOrder event) {
		info(LOG, "onEvent OnSortOrder");
		// Closes the side menu so the content shows with the new sort order.
		getSlidingMenu().showContent();
	}

	/**
	 * In the favorite view the title text is set but hidden, a bookmark stamp replaces it, and the
	 * title is made unclickable so onClick ignores it.
	 */
	public void onEventMainThread(MenuEvents.OnClickFavoriteAlbum event) {
		info(LOG, "onEvent OnClickFavoriteAlbum");
		titleText.setText(R.string.favorite_album);
		titleText.setVisibility(View.GONE);
		titleText.setClickable(false);
		stampImage.setVisibility(View.VISIBLE);
		stampImage.setImageResource(R.drawable.bar_icon_bookmark_ab);
		profileImage.setVisibility(View.GONE);
		newCountText.setVisibility(View.GONE);
		getSlidingMenu().showContent();
	}

	/**
	 * Home restores the visible, clickable title, the create button and the count badge. It is the
	 * only menu event that makes the title clickable.
	 */
	public void onEventMainThread(MenuEvents.OnClickHome event) {
		info(LOG, "onEvent OnClickHome");
		titleText.setText(R.string.kakao_album);
		titleText.setVisibility(View.VISIBLE);
		titleText.setClickable(true);
		stampImage.setVisibility(View.GONE);
		profileImage.setVisibility(View.GONE);
		createAlbumButton.setVisibility(View.VISIBLE);
		newCountText.setVisibility(View.VISIBLE);
		getSlidingMenu().showContent();
	}

	/**
	 * An album box view titles the bar with the box name and hides the badge, but keeps the create
	 * button available.
	 */
	public void onEventMainThread(MenuEvents.OnClickAlbumbox event) {
		info(LOG, "onEvent OnClickAlbumbox");
		titleText.setText(event.getAlbumBox().boxName);
		titleText.setVisibility(View.VISIBLE);
		titleText.setClickable(false);
		stampImage.setVisibility(View.GONE);
		profileImage.setVisibility(View.GONE);
		newCountText.setVisibility(View.GONE);

		createAlbumButton.setVisibility(View.VISIBLE);

		getSlidingMenu().showContent();
	}

	/**
	 * A per-user view shows the nickname and loads the profile image through the upload
	 * repository.
	 */
	public void onEventMainThread(MenuEvents.OnClickByUser event) {
		info(LOG, "onEvent OnClickByUser");
		titleText.setText(event.getByUser().user.nickname);
		titleText.setVisibility(View.VISIBLE);
		titleText.setClickable(false);
		stampImage.setVisibility(View.GONE);
		profileImage.setVisibility(View.VISIBLE);
		newCountText.setVisibility(View.GONE);
		getUploadRepository().display(event.getByUser().user.profileImageUrl, profileImage);
		getSlidingMenu().showContent();
	}

	/**
	 * A tag view hides the title and loads the tag's gnb image into the stamp through the settings
	 * repository.
	 */
	public void onEventMainThread(MenuEvents.OnClickTag event) {
		info(LOG, "onEvent OnClickTag");
		titleText.setText(event.getTag().tagCode);
		titleText.setVisibility(View.GONE);
		titleText.setClickable(false);
		stampImage.setVisibility(View.VISIBLE);
		profileImage.setVisibility(View.GONE);
		getSettingsRepository().display(event.getTag().imageMap.gnb, stampImage);
		newCountText.setVisibility(View.GONE);
		getSlidingMenu().showContent();
	}

	/**
	 * A static nested listener that holds an explicit activity reference to reach menuFragment
	 * once opening has finished.
	 */
	static final class MenuOpenedListener implements SlidingMenu.OnOpenedListener {

		MenuOpenedListener(RootActivity rootActivity) {
			this.rootActivity = rootActivity;
		}
		final RootActivity rootActivity;

		@Override
		public final void onOpened() {
			info(RootActivity.LOG, "onOpened");
			rootActivity.menuFragment.loadMenuData();
		}
	}

	/**
	 * Fires as the menu starts to open, so the adapters are refreshed before the menu becomes
	 * visible.
	 */
	static final class MenuOpenListener implements SlidingMenu.OnOpenListener {

		MenuOpenListener(RootActivity rootActivity) {
			this.rootActivity = rootActivity;
		}
		final RootActivity rootActivity;

		@Override
		public final void onOpen() {
			info(RootActivity.LOG, "onPreOpened");
			rootActivity.menuFragment.notifyAdapters();
		}
	}

	/**
	 * Runs checkAccountState in a BaseTask. A true result means no hashed talk user id came back
	 * and triggers a prompt dialog. Its text and positive action depend on whether the chat app is
	 * installed.
	 */
	static final class AccountCheckTask extends BaseTask.ErrorOnlyTask {

		AccountCheckTask(RootActivity rootActivity) {
			this.rootActivity = rootActivity;
		}
		final RootActivity rootActivity;

		@Override
		public final void onSuccess(Object data) {
			if ((Boolean)data) {
				final RootActivity activity = rootActivity;
				final boolean isInstalledKakaoTalk = KakaoManager.isKakaoTalkInstalled( activity );
				Dialog dialog = (new AlertDialog.Builder( activity )).setTitle( R.string.dialog_title_check_kakao_acount ).setMessage(
					isInstalledKakaoTalk ? R.string.dialog_msg_check_kakao_acount : R.string.dialog_msg_check_kakao_acount_not_exist )
					.setPositiveButton( isInstalledKakaoTalk ? R.string.start_kakaotalk : R.string.start_kakaotalk_not_exist,
						new OpenKakaoTalkListener( activity, isInstalledKakaoTalk ) )
					.setNegativeButton( android.R.string.cancel, new KakaoTalkDialogCancelListener( activity ) ).create();

				// The dialog is not shown while the activity is finishing, and any exception from
				// show is swallowed.
				try {
					if (!activity.isFinishing())
						dialog.show();
				} catch (Exception e) {

				}
			}
		}

		@Override
		public final Object execute() throws Exception {
			return checkAccountState();
		}

		/**
		 * Fetches the remote user and reports a failed fetch when the user is locally logged in.
		 * When a hashed talk id exists, it marks that locally and fills a missing local profile
		 * from the remote data. Returns true only when the hashed id is missing.
		 */
		private Boolean checkAccountState() throws Exception {
			KakaoUser kakaoUser = KakaoManager.fetchUser();
			// Status 0 or 10 counts as a fetched user; any other status is a failed call.
			boolean isFetchedUser = kakaoUser.status == 0 || kakaoUser.status == 10;
			boolean hasHashedTalkId = !TextUtils.isEmpty( kakaoUser.hashedTalkUserId );
			// When the call failed for a user who is locally logged in, a diagnostic report is built
			// and sent. It records only whether the access token exists, never its value.
			if( !isFetchedUser && RootActivity.getLocalUser().isLoggedIn() ) {
				final String lastKakaoAccessToken = RootActivity.getLocalUser().getKakaoAccessToken();
				final long lastAlbumUserId = RootActivity.getLocalUser().getUserId();
				String report = (new StringBuilder( "[failed to call me.json] \n / local - kakao access token : " ).append( TextUtils.isEmpty( lastKakaoAccessToken ) ? "empty" : "exists" ).append(
					"\n / local - album user id : " ).append( lastAlbumUserId ).append( "\n / local - album user name : " )
					.append( RootActivity.getLocalUser().getNickname() ).append( "\n / response - kakao user obj : " ).append( kakaoUser )).toString();
				debug( RootActivity.LOG, "error check kakao user", report );

				try {
					Exception error = new IllegalStateException( report );
					d.a( error );
					// The report is also sent with a PUT to the report URL. Failures while
					// reporting are only logged, so the check continues.
					GlobalApplication.getInstance().getRestTemplate().put( AppConfig.reportUrl, RootActivity.LOG.getName() + " / " + error.toString());
				} catch (Exception e) {
					warn( RootActivity.LOG, e );
				}
			}

			if( hasHashedTalkId ) {
				RootActivity.getLocalUser().setExistHashTalkUserId();

				// For example, when the local nickname is empty and the remote nickname is set,
				// the server user is updated with that nickname. The image URL comes from the
				// local profile, or from the remote one if the local URL is empty, and the
				// returned user is saved locally. Errors are logged and do not change the result.
				if( TextUtils.isEmpty( RootActivity.getLocalUser().getNickname() ) && !TextUtils.isEmpty( kakaoUser.nickname ) ) {
					try {
						String profileImageUrl = RootActivity.getLocalUser().getProfileImageUrl();
						if( TextUtils.isEmpty( profileImageUrl ) ) {
							profileImageUrl = kakaoUser.profileImageUrl;
						}
						User user = rootActivity.getSession().putForObject( AppConfig.usersUrl, new UserRequest( kakaoUser.nickname, profileImageUrl ), User.class );
						RootActivity.getLocalUser().saveProfile( user );
					} catch (Exception e) {
						warn( RootActivity.LOG, e );
					}
				}

				debug( RootActivity.LOG, (new StringBuilder( "exist hashed talk id : " ).append( kakaoUser.hashedTalkUserId )).toString() );
			} else {
				warn( RootActivity.LOG, "not found hashed talk id" );
			}

			// Inverted, so that true means the prompt dialog is needed.
			return !hasHashedTalkId;
		}
	}

	/**
	 * The cancel button only dismisses the dialog.
	 */
	static final class KakaoTalkDialogCancelListener
		implements android.content.DialogInterface.OnClickListener
	{

		KakaoTalkDialogCancelListener(RootActivity rootActivity)
		{
			activity = rootActivity;
		}

		@Override
		public final void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();
		}

		final RootActivity activity;
	}

	/**
	 * Positive button of the account dialog. It opens the installed app through its package launch
	 * intent, or a store details page for that package when the app is absent.
	 */
	static final class OpenKakaoTalkListener
		implements android.content.DialogInterface.OnClickListener
	{

		OpenKakaoTalkListener(RootActivity rootActivity, boolean isInstalledKakaoTalk)
		{
			activity = rootActivity;
			this.isInstalledKakaoTalk = isInstalledKakaoTalk;
		}

		@Override
		public final void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();
			if(isInstalledKakaoTalk)
			{
				Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.kakao.talk");
				activity.startActivity(intent);
			} else
			{
				Intent marketIntent = new Intent("android.intent.action.VIEW");
				marketIntent.setData(Uri.parse("market://details?id=com.kakao.talk"));
				activity.startActivity(marketIntent);
			}
		}

		final RootActivity activity;
		final boolean isInstalledKakaoTalk;
	}

	/**
	 * The emergency notice OK button only dismisses the dialog.
	 */
	static final class NoticeDialogOkListener
		implements android.content.DialogInterface.OnClickListener
	{

		NoticeDialogOkListener(RootActivity rootActivity)
		{
			this.rootActivity = rootActivity;
		}

		@Override
		public final void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();
		}

		final RootActivity rootActivity;
	}
}
