/*
 * Lists an album's members and, when the user may invite, lets them pick Kakao friends to add.
 * canInvite is true when the local user owns the album or the album allows participants to invite.
 * It decides the title, whether child rows respond to clicks, and whether the button bar and
 * selected-friends strip are shown. A startup task loads the participants and the friend map into
 * AddUserToAlbumAdapter, and switches to an empty-friend layout when no friends come back.
 * Selection state lives in the adapter's UserItem objects. Child clicks, the strip and the add
 * button all read and change it, and the add button checks the album's member limit before posting
 * an invite request.
 */
package com.kakao.album.ui.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.kakao.album.R;
import com.kakao.album.account.FriendsInfo;
import com.kakao.album.account.KakaoManager;
import com.kakao.album.account.KakaoUser;
import com.kakao.album.api.request.InviteRequest;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.model.Events;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.InviteResult;
import com.kakao.album.model2.Participant;
import com.kakao.album.model2.User;
import com.kakao.album.task.BaseTask;
import com.kakao.album.ui.albums.AddUserToAlbumAdapter;
import com.kakao.album.ui.base.BaseActivity;
import com.kakao.album.ui.widget.HorizontalListView;
import com.kakao.album.ui.widget.MenuItemSearch;
import com.kakao.album.util.ApiLevelUtil;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

public class AddUserToAlbumActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, ExpandableListView.OnChildClickListener {

    protected static final Logger logger = Logger.getLogger("AddUserToAlbumActivity");

    Album album;
    AddUserToAlbumAdapter friendsAdapter;
    /**
     * Fixed in onCreate. It also gates updateAddButton and the search menu item.
     */
    boolean canInvite;
    private Button addButton;
    /**
     * Holds either a SearchView or a MenuItemSearch, set in onCreateOptionsMenu. onPause uses only
     * its window token to hide the keyboard, and it stays null until the menu is created.
     */
    private View searchView;
    private HorizontalListView selectedFriendsList;
    /**
     * Holds the last value passed to showEmptyState, true when no friends were found.
     * onPrepareOptionsMenu hides the search item while it is true.
     */
    private boolean searching;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user_to_album);

        // The album must be in the intent; its user and properties are read on the next lines.
        album = (Album) getIntent().getParcelableExtra("album");

        // The owner check compares the local user id with the album owner's id. Otherwise the
        // album's allowParticipantInviteFriends property decides.
        canInvite = GlobalApplication.getInstance().getLocalUser().getUserId() == album.user.id ||
                album.properties.allowParticipantInviteFriends;
        friendsAdapter = new AddUserToAlbumAdapter(this, getUploadRepository(), canInvite);

        if (canInvite) {
            setTitle(R.string.choice_friends);
        } else {
            setTitle(R.string.members);
        }
        ExpandableListView friendsListView = (ExpandableListView) findViewById(R.id.add_user_to_album_friends);
        friendsListView.setAdapter(friendsAdapter);
        if (canInvite) {
            friendsListView.setOnChildClickListener(this);
        }
        // Returning true consumes group clicks, so groups cannot be collapsed by tapping.
        // showEmptyState expands each group once data arrives.
        friendsListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        addButton = (Button) findViewById(R.id.add_user_to_album_btn_add);
        addButton.setOnClickListener(this);
        findViewById(R.id.add_user_to_album_btn_cancel).setOnClickListener(this);
        if (canInvite) {
            findViewById(R.id.add_user_to_album_layout_buttons).setVisibility(View.VISIBLE);
            findViewById(R.id.add_user_to_album_layout_selected_friends).setVisibility(View.VISIBLE);
            // selectedFriendsList is assigned only in this branch, so updateAddButton's canInvite
            // check is what keeps it from being touched when it is null.
            selectedFriendsList = (HorizontalListView) findViewById(R.id.add_user_to_album_list_selected_friends);
            selectedFriendsList.setAdapter(selectedFriendsAdapter);
            selectedFriendsList.setOnItemClickListener(this);
        } else {
            findViewById(R.id.add_user_to_album_layout_buttons).setVisibility(View.GONE);
            findViewById(R.id.add_user_to_album_layout_selected_friends).setVisibility(View.GONE);
        }

        // Participants are fetched first, then the friend map. Both go into
        // friendsAdapter.populate together with the local user and the album owner.
        new BaseTask<Boolean>(AddUserToAlbumActivity.this, new BaseTask.FullTask<Boolean>() {
            @Override
            public Boolean execute() throws Exception {
                Participant participant = getSession().requestForObject("/albums/" + album.id + "/users", Participant.class);
                Map<Long, KakaoUser> friendsList = getKakaoFriends();
                boolean empty = friendsList.isEmpty();
                friendsAdapter.populate(participant, friendsList, User.fromInfo(getLocalUser()), album.user, canInvite);
                // The result is whether the friend map came back empty; onSuccess passes it to
                // showEmptyState.
                return empty;
            }

            @Override
            public void onSuccess(Boolean result) {
                showEmptyState(result);
            }
        }).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        tracker.addEvent("A.AddFriends.SCR");
        friendsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // searchView is null if the options menu was never built, so the keyboard is hidden only
        // once a search view exists.
        if (searchView != null) {
            InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            m.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
    }

    /**
     * With empty true, it replaces the whole content with the empty_friend layout and wires its
     * button to openKakaoTalk, labelled start or install depending on whether KakaoTalk is
     * present. It then invalidates the menu so search is hidden. With false, it refreshes the
     * adapter, expands each group and updates the add button.
     */
    public final void showEmptyState(boolean empty) {
        this.searching = empty;
        if (this.searching) {
            // After this, the friends list and buttons from activity_add_user_to_album are no
            // longer the content, so only the empty layout's button is wired.
            setContentView(R.layout.empty_friend);
            Button installBtn = (Button) findViewById(R.id.empty_friend_btn_install_kakaotalk);
            installBtn.setOnClickListener(this);
            if (KakaoManager.isKakaoTalkInstalled(getApplicationContext())) {
                installBtn.setText(getString(R.string.start_kakaotalk));
            } else {
                installBtn.setText(getString(R.string.install_kakaotalk));
            }
            supportInvalidateOptionsMenu();
        } else {
            friendsAdapter.notifyDataSetChanged();
            ExpandableListView friendsListView = (ExpandableListView) findViewById(R.id.add_user_to_album_friends);
            for (int i=0; i<friendsAdapter.getGroupCount(); i++) {
                friendsListView.expandGroup(i);
            }
            updateAddButton();
        }
    }

    /**
     * The button label is formatted with the selected count, so three selected friends fill the
     * format with 3. With nothing selected, the hint shows and the strip becomes INVISIBLE, which
     * keeps its space. Otherwise the strip's adapter is refreshed.
     */
    private void updateAddButton() {
        if (canInvite) {
            View emptyCommentView = findViewById(R.id.add_user_to_album_empty_comment);
            List<AddUserToAlbumAdapter.UserItem> userList = friendsAdapter.getSelectedItems();
            String buttonText = String.format(getString(R.string.text_format_btn_add_user), userList.size());
            addButton.setText(buttonText);
            if (userList.isEmpty()) {
                emptyCommentView.setVisibility(View.VISIBLE);
                selectedFriendsList.setVisibility(View.INVISIBLE);
            } else {
                emptyCommentView.setVisibility(View.INVISIBLE);
                selectedFriendsList.setVisibility(View.VISIBLE);
                selectedFriendsAdapter.notifyDataSetChanged();
            }
        }
    }


    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // getSelectableItem gives null for rows that cannot be picked, and such clicks change
        // nothing.
        AddUserToAlbumAdapter.UserItem userItem = friendsAdapter.getSelectableItem(groupPosition, childPosition);
        if (userItem != null) {
            CheckBox checkBox = (CheckBox) v.findViewById(R.id.item_user_checkbox_select);
            // The checkbox and the item's selected flag are flipped together, so what is ticked on
            // screen matches getSelectedItems.
            boolean preChecked = checkBox.isChecked();
            checkBox.setChecked(!preChecked);
            userItem.selected = !preChecked;
            updateAddButton();
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.add_user_to_album_btn_add) {
            // With no selection, only a toast is shown and no request is sent.
            if (friendsAdapter.getSelectedItems().isEmpty()) {
                Toast.makeText(this, getString(R.string.please_select_friends_to_share), Toast.LENGTH_LONG).show();
            } else {
                // Free slots after adding the selection. For example, userLimitCount 50, userCount
                // 48 and 4 selected gives -2, so the error reports 2 over a limit of 50.
                int excessCount = album.properties.userLimitCount - (album.userCount + friendsAdapter.getSelectedItems().size());

                Log2.info(logger, "limit count : " + album.properties.userLimitCount + " / excess" + excessCount);
                // Only a negative result blocks the invite; exactly filling the limit leaves 0 and
                // is allowed.
                if (excessCount < 0) {
                    showError(String.format(getResources().getString(R.string.format_error_limit_friend_count),
                            Math.abs(excessCount),
                            album.properties.userLimitCount),
                                false);
                } else {
                    new BaseTask<Void>(this, new BaseTask.FullTask<Void>() {
                        @Override
                        public Void execute() throws Exception {
                            List<AddUserToAlbumAdapter.UserItem> userList = friendsAdapter.getSelectedItems();
                            // Each selected friend becomes a map with serviceUserId, the item id
                            // as a string, and hashedTalkUserId, the item key. All of them go
                            // under the kakaoTalk key of the request.
                            List<Map<String, String>> users = new ArrayList<>(userList.size());
                            for (AddUserToAlbumAdapter.UserItem item : userList) {
                                Map<String, String> u = new HashMap<>(1);
                                u.put("serviceUserId", String.valueOf(item.id));
                                u.put("hashedTalkUserId", item.key);
                                users.add(u);
                            }
                            InviteRequest request = new InviteRequest();
                            request.albumId = album.id;
                            request.users = new HashMap<>(1);
                            request.users.put("kakaoTalk", users);

                            getSession().requestWithBody(InviteResult.class, request);
                            // The same user maps are saved to favorite users only after the
                            // request returns; if requestWithBody throws, this line is not
                            // reached.
                            GlobalApplication.getInstance().getDataSource().getFavoriteUsers().insertUserMaps(users);
                            return null;
                        }

                        @Override
                        public void onSuccess(Void result) {
                            Toast.makeText(AddUserToAlbumActivity.this, getString(R.string.toast_invite_friend_sucess), Toast.LENGTH_SHORT).show();
                            // Posts a DeleteEvent for the album through EventBus, then closes the
                            // screen.
                            EventBus.getDefault().post(Events.DeleteEvent.of(album));
                            finish();
                        }
                    }).execute();
                }
            }
        } else if (id == R.id.add_user_to_album_btn_cancel) {
            finish();
        } else if (id == R.id.empty_friend_btn_install_kakaotalk) {
            openKakaoTalk();
        }
    }

    /**
     * Scans the installed applications for the KakaoTalk package and copies its launch intent if
     * it finds one. Otherwise it falls back to a market details URI. If no activity can handle the
     * intent, showError reports it.
     */
    private void openKakaoTalk() {
        Intent storeIntent = null;
        PackageManager pkm = getPackageManager();

        List<ApplicationInfo> apps = pkm.getInstalledApplications(PackageManager.GET_META_DATA);
        for(ApplicationInfo appInfo : apps) {
            if ("com.kakao.talk".equals(appInfo.packageName)){
                storeIntent = new Intent(pkm.getLaunchIntentForPackage(appInfo.packageName));
                break;
            }
        }

        if (storeIntent == null) {
            Uri marketUri = Uri.parse("market://details?id=com.kakao.talk");
            storeIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        }

        try {
            startActivity(storeIntent);
        } catch (ActivityNotFoundException e) {
            showError("Could not launch the market application.", false);
        }
    }

    /**
     * Backs the horizontal strip of selected friends. It calls getSelectedItems on every count and
     * bind, so it must be notified after any selection change, which updateAddButton does.
     */
    private BaseAdapter selectedFriendsAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return friendsAdapter.getSelectedItems().size();
        }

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
            if (convertView == null) {
                convertView = View.inflate(AddUserToAlbumActivity.this, R.layout.item_selected_user, null);
            }
            AddUserToAlbumAdapter.UserItem user = friendsAdapter.getSelectedItems().get(position);
            ImageView profileView = (ImageView) convertView.findViewById(R.id.item_selected_user_profile);
            getUploadRepository().display(user.imageUrl, profileView);
            // The tag holds the UserItem, so onItemClick can read back which friend in the strip
            // was tapped.
            convertView.setTag(user);
            return convertView;
        }
    };

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The search item is visible only when friends were found and the user may invite.
        menu.findItem(R.id.add_friends_search).setVisible(!searching && canInvite);
        return super.onPrepareOptionsMenu(menu);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The native SearchView is used when ApiLevelUtil reports support; otherwise
        // MenuItemSearch builds the search item into the menu. Both paths send query text to the
        // adapter's filter.
        if (ApiLevelUtil.isSearchViewSupported()) {
            getSupportMenuInflater().inflate(R.menu.add_friends_menu, menu);
            final SearchView searchView = (SearchView) menu.findItem(R.id.add_friends_search).getActionView();
            this.searchView = searchView;
            searchView.setQueryHint(getString(R.string.find_friends_hint));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    Log2.info(logger, "[onQueryTextSubmit] query : " + query);
                    InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    m.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    // Returning false leaves submit handling to the SearchView after the keyboard
                    // is hidden.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    Log2.info(logger, "[onQueryTextChange] query : " + newText);
                    friendsAdapter.getFilter().filter(newText);
                    return false;
                }
            });
        } else {
            searchView = new MenuItemSearch(this, menu, new MenuItemSearch.OnQueryListener() {
                @Override
                public void onQueryTextChange(String query) {
                    Log2.info(logger, "[onQueryTextChange] query (old api): " + query);
                    friendsAdapter.getFilter().filter(query);
                }

                @Override
                public void onQueryTextSubmit(String query) {
                    Log2.info(logger, "[onQueryTextSubmit] query (old api): " + query);
                    friendsAdapter.getFilter().filter(query);
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final String getScreenName() {
        return "A.AddFriends";
    }

    @Override
    public final boolean isTrackingEnabled() {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping a friend in the strip clears its selected flag. The friends list is refreshed so
        // its checkbox unticks, and updateAddButton refreshes the strip and the count.
        AddUserToAlbumAdapter.UserItem selectedItem = (AddUserToAlbumAdapter.UserItem) view.getTag();
        selectedItem.selected = false;

        friendsAdapter.notifyDataSetChanged();
        updateAddButton();
    }

    /**
     * Requests /friends through the API service and merges appFriends and kakaoFriends into one
     * map keyed by userId. An id found in both lists keeps the kakaoFriends entry, because that
     * loop runs last. friendsCount only sets the map's initial capacity.
     */
    public static Map<Long, KakaoUser> getKakaoFriends() {
        Log2.debug(logger, "start get kakao friends");
        GlobalApplication.getInstance().getLocalUser();
        Log2.debug(logger, "get kakao friends from api");
        FriendsInfo friends = GlobalApplication.getInstance().getApiService().requestForObject("/friends", FriendsInfo.class);
        Log2.debug(logger, "finish get kakao friends. friends size is " + friends.friendsCount);

        int count = friends.friendsCount;
        Map<Long, KakaoUser> user_list = new HashMap<>(count);
        for (KakaoUser friend : friends.appFriends) {
            user_list.put(friend.userId, friend);
        }
        for (KakaoUser friend : friends.kakaoFriends) {
            user_list.put(friend.userId, friend);
        }
        return user_list;
    }
}
