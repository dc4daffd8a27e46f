/*
 * Lets the user pick friends for a new manual album and hands the picked list back to the caller
 * as a sticky CommentList on the EventBus. onCreate wires an expandable friends list and a
 * horizontal strip of selected friends, then starts AsyncFriendsLoader. Its execute merges recent
 * users, the "friends" and "suggested" intent extras and the server friend list, and its onSuccess
 * fills friendsAdapter and calls refreshContent. Each check or uncheck goes through
 * updateSelection, which reposts the selection, so the make button only has to finish. Cancel
 * reposts the original "friends" extra instead, and search input filters friendsAdapter.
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

import com.actionbarsherlock.view.Menu;
import com.kakao.album.R;
import com.kakao.album.account.FriendsInfo;
import com.kakao.album.account.KakaoManager;
import com.kakao.album.account.KakaoUser;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.model.ListHolders;
import com.kakao.album.task.BaseTask;
import com.kakao.album.ui.albums.AddUserToManualAlbumAdapter;
import com.kakao.album.ui.albums.AddUserToManualAlbumAdapter.UserItem;
import com.kakao.album.ui.base.BaseActivity;
import com.kakao.album.ui.widget.HorizontalListView;
import com.kakao.album.ui.widget.MenuItemSearch;
import com.kakao.album.util.ApiLevelUtil;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AddUserToManualAlbumActivity manages the selection of users
 * when creating a new manual album.
 *
 */
public class AddUserToManualAlbumActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener
    , ExpandableListView.OnChildClickListener {

    protected static final Logger LOG3 = Logger.getLogger("AddUserToManualAlbumActivity");

    /**
     * Its label shows the running count of checked friends and is set in updateSelection.
     */
    private Button makeAlbumButton;
    private HorizontalListView selectedFriendsList;
    /**
     * Either a platform SearchView or a MenuItemSearch, whichever onCreateOptionsMenu built;
     * onPause uses its window token to close the keyboard.
     */
    private View searchView;
    AddUserToManualAlbumAdapter friendsAdapter;

    // true when no kakao friends were loaded
    boolean noFriends;

    /**
     * Shows friendsAdapter's checked items as profile images, so it has no list of its own;
     * notifyDataSetChanged must be called after the checked flags change for the strip to follow.
     */
    private BaseAdapter selectedFriendsAdapter = new BaseAdapter() {

        @Override
        public final Object getItem(int position) {
            return null;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final int getCount() {
            return friendsAdapter.getCheckedItems().size();
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View view;

            if (convertView == null) {
                view = View.inflate(AddUserToManualAlbumActivity.this, R.layout.item_selected_user, null);
            } else {
                view = convertView;
            }

            UserItem userItem = friendsAdapter.getCheckedItems().get(position);

            ImageView profileImage = (ImageView) view.findViewById(R.id.item_selected_user_profile);
            getUploadRepository().display(userItem.user.profileImageUrl, profileImage);

            // onItemClick reads this tag back to find which friend to uncheck when the image is
            // tapped.
            view.setTag(userItem);

            return view;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_add_user_to_manual_album);
        setTitle(R.string.choice_friends);

        makeAlbumButton = (Button) this.findViewById(R.id.add_user_to_manual_album_btn_make);
        makeAlbumButton.setOnClickListener(this);

        this.findViewById(R.id.add_user_to_manual_album_btn_cancel).setOnClickListener(this);

        friendsAdapter = new AddUserToManualAlbumAdapter(this, getUploadRepository());

        ExpandableListView lvFriends = (ExpandableListView) this.findViewById(R.id.add_user_to_manual_album_list_friends);
        lvFriends.setAdapter(friendsAdapter);
        lvFriends.setOnChildClickListener(this);
        // Returning true consumes group taps, so groups cannot be collapsed; refreshContent
        // expands each of them once data arrives.
        lvFriends.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        this.selectedFriendsList = (HorizontalListView) findViewById(R.id.add_user_to_manual_album_list_selected_friends);
        selectedFriendsList.setAdapter(selectedFriendsAdapter);
        selectedFriendsList.setOnItemClickListener(this);

        // The friend data is loaded by this task; refreshContent runs only from its onSuccess.
        AsyncFriendsLoader task = new AsyncFriendsLoader(this);
        task.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();

        tracker.addEvent("A.InviteFriends.SCR");
        this.friendsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.searchView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.searchView.getWindowToken(), 0);
        }
    }

    /**
     * Called once the loader has set noFriends and filled friendsAdapter. With no friends, the
     * whole layout is replaced by the empty screen, so views from the original layout, such as the
     * lists, are gone from then on.
     */
    public final void refreshContent() {
        if (this.noFriends) {
            setContentView(R.layout.empty_friend);
            Button installKakaoTalk = (Button) this.findViewById(R.id.empty_friend_btn_install_kakaotalk);
            installKakaoTalk.setOnClickListener(this);

            if (KakaoManager.isKakaoTalkInstalled(getApplicationContext())) {
                installKakaoTalk.setText(getString(R.string.start_kakaotalk));
            } else {
                installKakaoTalk.setText(getString(R.string.install_kakaotalk));
            }

            // Makes the menu be prepared again so onPrepareOptionsMenu can hide the search item
            // now that noFriends is true.
            supportInvalidateOptionsMenu();

        } else {
            this.friendsAdapter.notifyDataSetChanged();
            ExpandableListView lv = (ExpandableListView) this.findViewById(R.id.add_user_to_manual_album_list_friends);
            for (int i = 0; i < this.friendsAdapter.getGroupCount(); i++) {
                lv.expandGroup(i);
            }

            updateSelection();
        }
    }

    /**
     * Keeps three things in step with the checked items: the empty hint versus the selected strip,
     * the sticky CommentList of the checked users, and the button label.
     */
    private void updateSelection() {
        List<UserItem> checkedUserItems = this.friendsAdapter.getCheckedItems();
        View emptyComment = this.findViewById(R.id.add_user_to_manual_album_empty_comment);

        List<KakaoUser> checkedUserList = new ArrayList<KakaoUser>();

        if (checkedUserItems.isEmpty()) {
            emptyComment.setVisibility(View.VISIBLE);
            this.selectedFriendsList.setVisibility(View.INVISIBLE);
        } else {
            emptyComment.setVisibility(View.INVISIBLE);
            this.selectedFriendsList.setVisibility(View.VISIBLE);
            this.selectedFriendsAdapter.notifyDataSetChanged();

            for (UserItem userItem : checkedUserItems) {
                checkedUserList.add(userItem.user);
            }

        }

        // Posted on every change, including an empty list, so the sticky value is current whenever
        // the screen closes through the make button.
        de.greenrobot.event.EventBus.getDefault().postSticky(ListHolders.CommentList.of(checkedUserList));

        // The format string takes the checked count, e.g. three checked friends put 3 into the
        // label.
        String sec = String.format(getString(R.string.text_format_btn_add_user), checkedUserItems.size());
        makeAlbumButton.setText(sec);
    }

    @Override
    public void onClick(View v) {
        // The selection was already posted by updateSelection, so making the album only needs to
        // close the screen.
        if (v.getId() == R.id.add_user_to_manual_album_btn_make) {
            finish();
        } else if (v.getId() == R.id.add_user_to_manual_album_btn_cancel) {
            // Cancel restores the caller's original list from the "friends" extra, or an empty
            // list when the extra is missing, overwriting any sticky selection posted here.
            List<KakaoUser> originalUsers = getIntent().getParcelableArrayListExtra("friends");
            if (originalUsers == null) {
                originalUsers = new ArrayList<KakaoUser>();
            }
            de.greenrobot.event.EventBus.getDefault().postSticky(ListHolders.CommentList.of(originalUsers));
            finish();
        } else if (v.getId() == R.id.empty_friend_btn_install_kakaotalk) {
            // Looks for the KakaoTalk package among installed apps and launches it if found;
            // otherwise it opens the market page for it.
            PackageManager pkgmanager = getPackageManager();
            List<ApplicationInfo> pkglist = pkgmanager.getInstalledApplications(PackageManager.GET_META_DATA);
            Intent startIntent = null;
            for (ApplicationInfo info : pkglist) {
                if ("com.kakao.talk".equals(info.packageName)) {
                    startIntent = new Intent(pkgmanager.getLaunchIntentForPackage(info.packageName));
                    break;
                }
            }

            if (startIntent == null) {
                Uri uri = Uri.parse("market://details?id=com.kakao.talk");
                startIntent = new Intent(Intent.ACTION_VIEW, uri);
            }

            try {
                startActivity(startIntent);
            } catch (ActivityNotFoundException e) {
                showError("Could not launch the market application.", false);
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds a platform SearchView where ApiLevelUtil allows it and a MenuItemSearch
        // otherwise; both routes feed query text into friendsAdapter's filter.
        if (ApiLevelUtil.isSearchViewSupported()) {
            getSupportMenuInflater().inflate(R.menu.add_friends_menu, menu);

            final SearchView searchView = (SearchView) menu.findItem(R.id.add_friends_search).getActionView();
            this.searchView = searchView;
            searchView.setQueryHint(getString(R.string.find_friends_hint));
            SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextChange(String newText) {
                    Log2.debug(LOG3, "[onQueryTextChange] query : " + newText);
                    AddUserToManualAlbumActivity.this.friendsAdapter.getFilter().filter(newText);
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String newText) {
                    Log2.debug(LOG3, "[onQueryTextSubmit] query : " + newText);

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

                    return false;
                }

            };
            searchView.setOnQueryTextListener(queryTextListener);
        } else {
            this.searchView = new MenuItemSearch(this, menu, new MenuItemSearch.OnQueryListener() {
                @Override
                public void onQueryTextChange(String query) {
                    Log2.debug(LOG3, "[onQueryTextChange] query (old api): " + query);
                    AddUserToManualAlbumActivity.this.friendsAdapter.getFilter().filter(query);
                }

                @Override
                public void onQueryTextSubmit(String query) {
                    Log2.debug(LOG3, "[onQueryTextSubmit] query (old api): " + query);
                    AddUserToManualAlbumActivity.this.friendsAdapter.getFilter().filter(query);
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Search is pointless on the empty-friends screen, so it is hidden while noFriends is set.
        menu.findItem(R.id.add_friends_search).setVisible(!this.noFriends);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final String getScreenName() {
        return "A.InviteFriends";
    }

    @Override
    public final boolean isTrackingEnabled() {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tag is the UserItem set in selectedFriendsAdapter.getView; unchecking it removes it
        // from the strip once updateSelection refreshes.
        UserItem selectedUserItem = (UserItem) view.getTag();
        selectedUserItem.checked = false;
        AddUserToManualAlbumActivity.this.friendsAdapter.notifyDataSetChanged();

        updateSelection();
    }


    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
            int childPosition, long id) {
        Log2.debug(LOG3, "start : " + groupPosition + " / " + childPosition);
        // A null item is ignored and nothing changes.
        UserItem userItem = this.friendsAdapter.getItemAt(groupPosition, childPosition);

        if (userItem != null) {
            CheckBox checkBox = (CheckBox) v.findViewById(R.id.item_user_checkbox_select);
            boolean checked = checkBox.isChecked();

            // The row's checkbox and the item's checked flag are flipped together so the visible
            // row and the data agree.
            checkBox.setChecked(!checked);
            userItem.checked = !checked;

            updateSelection();
            Log2.debug(LOG3, "end");
        }

        return false;
    }

    /**
     * Blocking call to the "/friends" API that merges app friends and Kakao friends into one map
     * keyed by userId. Kakao friends are added second, so for a userId present in both lists the
     * kakaoFriends entry replaces the appFriends one, e.g. user 7 in both ends up as its
     * kakaoFriends object.
     */
    public static Map<Long, KakaoUser> fetchKakaoFriends() {
        Log2.info(LOG3, "start get kakao friends");
        GlobalApplication.getInstance().getLocalUser();

        Log2.info(LOG3, "get kakao friends from api");
        FriendsInfo kakaoFriends = GlobalApplication.getInstance().getApiService().requestForObject("/friends", FriendsInfo.class);
        Log2.info(LOG3, "finish get kakao friends. friends size is " + kakaoFriends.friendsCount);

        Map<Long, KakaoUser> userMap = new HashMap<Long, KakaoUser>(kakaoFriends.friendsCount);

        for (KakaoUser friend : kakaoFriends.appFriends) {
            userMap.put(friend.userId, friend);
        }

        for (KakaoUser friend : kakaoFriends.kakaoFriends) {
            userMap.put(friend.userId, friend);
        }

        return userMap;
    }



    /**
     * The constructor hands BaseTask a FullTask; execute builds a four-element array and onSuccess
     * unpacks it by position.
     */
    private class AsyncFriendsLoader extends BaseTask<Void> {

        private AsyncFriendsLoader(AddUserToManualAlbumActivity activity) {
            super(activity, new FullTask() {

                @SuppressWarnings("unchecked")
                @Override
                public void onSuccess(Object result) {
                    Object[] users = (Object[]) result;
                    friendsAdapter.setUsers((Collection<KakaoUser>) users[0], (List<KakaoUser>) users[1],
                            (List<KakaoUser>) users[2], (List<KakaoUser>) users[3]);
                    refreshContent();
                }

                @Override
                public Object execute() throws Exception {
                    // Each source that comes back null is replaced by an empty list, so onSuccess
                    // receives no null lists.
                    List<KakaoUser> myFriends = GlobalApplication.getInstance().getDataSource().getFavoriteUsers().getRecentUserIds();
                    if (myFriends == null) {
                        myFriends = new ArrayList<KakaoUser>();
                    }

                    List<KakaoUser> selectedUsers = getIntent().getParcelableArrayListExtra("friends");
                    if (selectedUsers == null) {
                        selectedUsers = new ArrayList<KakaoUser>();
                    }

                    List<KakaoUser> suggestedUsers = getIntent().getParcelableArrayListExtra("suggested");
                    if (suggestedUsers == null) {
                        suggestedUsers = new ArrayList<KakaoUser>();
                    }

                    for (KakaoUser user : selectedUsers) {
                        Log2.info(LOG3, "selected = " + user.nickname + " / hash = " + user.hashedTalkUserId);
                    }

                    for (KakaoUser user : suggestedUsers) {
                        Log2.info(LOG3, "suggested = " + user.nickname);
                    }

                    Collection<KakaoUser> retKakaoFriends = fetchKakaoFriends().values();

                    // Set here, before onSuccess, so refreshContent and onPrepareOptionsMenu can
                    // read it.
                    AddUserToManualAlbumActivity.this.noFriends = retKakaoFriends.isEmpty();

                    // Order matters: onSuccess casts index 0 to the friend collection, then
                    // recent, selected and suggested users; changing one side means changing both.
                    return new Object[] {retKakaoFriends, myFriends, selectedUsers, suggestedUsers};
                }

            });
        }
    }
}
