/*
 * Shows one album in a fragment panel and lets the user slide a comment fragment over it and back.
 * The album comes from the "album" extra and is replaced by matching AlbumEvents.Update events.
 * The options menu is chosen by ownership or permission, and its items start hidden until an
 * update event sets menuNeedsRefresh. EventBus handlers keep the comment icon's count and
 * new-comment mark in step, and any Delete event closes the screen. The tracker is opened in
 * onResume and closed in onPause.
 */
package com.kakao.album.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Window;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.kakao.album.R;
import com.kakao.album.account.KakaoManager;
import com.kakao.album.analytics.Analytics;
import com.kakao.album.analytics.AnalyticsFactory;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.event.AlbumEvents;
import com.kakao.album.model.Events;
import com.kakao.album.model2.Album;
import com.kakao.album.ui.UIUtil;
import com.kakao.album.ui.actionprovider.AlbumCommentMenuItemProvider;
import com.kakao.album.ui.base.BaseFragmentActivity;
import com.kakao.album.ui.fragment.AlbumCommentFragment;
import com.kakao.album.ui.fragment.AlbumFragment;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;
import com.kakao.api.KakaoLinkHelper;

import de.greenrobot.event.EventBus;

public class AlbumActivity extends BaseFragmentActivity implements MenuItem.OnMenuItemClickListener, AlbumCommentMenuItemProvider.AlbumCommentIconListener {
    protected static final Logger LOG4 = Logger.getLogger("AlbumActivity");

    public Album album;
    /**
     * Defaults to 0 from the intent, which turns off the new-comment mark; opening the comment
     * panel resets it to the local user's last launch time.
     */
    private long lastSeenTime /* isNew = (album.commentUpdated.getTime() > lastSeenTime) */;
    private Analytics albumTracker;
    /**
     * Set by a matching update event; from then on onPrepareOptionsMenu shows every item again.
     */
    private boolean menuNeedsRefresh;
    private AlbumCommentMenuItemProvider commentMenuItemProvider;
    private Menu optionsMenu;
    private boolean transitionEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this comes first.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        this.transitionEnabled = getIntent().getBooleanExtra("transition", false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);

        getSherlock().setProgressBarIndeterminate(true);
        getSherlock().setProgressBarIndeterminateVisibility(false);

        EventBus.getDefault().register(this);

        this.albumTracker = AnalyticsFactory.create(this);
        this.albumTracker.open();

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setIcon(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.album = getIntent().getParcelableExtra("album");
        this.lastSeenTime = getIntent().getLongExtra("lastSeenTime", 0);
        this.album.lastSeenTime = this.lastSeenTime;

        Log2.debug(LOG4, "album last seen time : " + lastSeenTime);


        // Logs the album screen again whenever back-stack changes leave AlbumFragment showing in
        // the panel.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.album_panel);
                if (fragment instanceof AlbumFragment) {
                    AlbumActivity.this.albumTracker.addEvent("A.Album.SCR");
                }
            }
        });

        // On recreation the fragment manager restores the panel fragment itself; adding another
        // here would stack a duplicate.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            AlbumFragment newFragment = AlbumFragment.newInstance(this.album);
            transaction.add(R.id.album_panel, newFragment, "album");
            transaction.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.albumTracker.open();
    }

    @Override
    protected void onPause() {
        this.albumTracker.close();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.album_panel);
        // Back closes an open comment panel instead of leaving the album.
        if (fragment instanceof AlbumCommentFragment) {
            this.removeFragment(fragment);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected final boolean interceptsHomeUp() {
        boolean intercepts = false;

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.album_panel);
        // Home/up behaves like back: it closes the comment panel first and reports the event as
        // handled.
        if (fragment instanceof AlbumCommentFragment) {
            this.removeFragment(fragment);
            intercepts = true;
        } else {
            intercepts = super.interceptsHomeUp();
        }

        return intercepts;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void finish() {
        // Restarts the root first if finishing in the background (see UIUtil.startRootIfBackground).
        UIUtil.startRootIfBackground(this);
        super.finish();

        // Set from the "transition" extra in onCreate; the exit animation is applied only for
        // screens opened with it.
        if (this.transitionEnabled) {
            overridePendingTransition(R.anim.article_detail_old_in, R.anim.slide_out_to_right);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.menuNeedsRefresh) {
            for (int i = 0; i < this.optionsMenu.size(); i++) {
                menu.getItem(i).setVisible(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The full menu goes to the album owner or when properties.allowParticipantModifyAlbumInfo is set. Null
        // properties always gives the no-permission menu.
        if (this.album.properties != null && (GlobalApplication.getInstance().getLocalUser() .getUserId() == this.album.user.id || this.album.properties.allowParticipantModifyAlbumInfo)) {
            getSupportMenuInflater().inflate(R.menu.album_menu, menu);

            menu.findItem(R.id.menu_detail_album_add_user).setOnMenuItemClickListener(this);
            menu.findItem(R.id.menu_detail_album_add_photo).setOnMenuItemClickListener(this);

            menu.findItem(R.id.menu_detail_album_kakao_message).setOnMenuItemClickListener(this);

            if ( KakaoManager.isKakaoTalkInstalled(getApplicationContext()) ) {
                menu.findItem(R.id.menu_detail_album_kakao_message).setVisible(true);
            } else {
                menu.findItem(R.id.menu_detail_album_kakao_message).setVisible(false);
            }
        } else {
            getSupportMenuInflater().inflate(R.menu.album_menu_no_permission, menu);
        }

        // These items are looked up in both menu layouts, so both must define them or findItem
        // returns null here.
        menu.findItem(R.id.menu_detail_album_photos_edit).setOnMenuItemClickListener(this);
        menu.findItem(R.id.menu_detail_album_photos_download).setOnMenuItemClickListener(this);
        menu.findItem(R.id.menu_detail_album_info).setOnMenuItemClickListener(this);
        this.commentMenuItemProvider = (AlbumCommentMenuItemProvider) menu.findItem(R.id.menu_detail_album_comment).getActionProvider();
        this.commentMenuItemProvider.setListener(this);

        this.optionsMenu = menu;

        // Items stay hidden until an album update event sets menuNeedsRefresh.
        for (int i = 0; i < this.optionsMenu.size(); i++) {
            this.optionsMenu.getItem(i).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        // The hardware menu key opens the "more" item instead of the default menu, but only after
        // the menu has been created.
        if (keyCode == KeyEvent.KEYCODE_MENU && this.optionsMenu != null) {
            Log2.debug(LOG4, "menu up");
            this.optionsMenu.performIdentifierAction(R.id.menu_detail_more, 0);
            handled = true;
        } else {
            handled = super.onKeyUp(keyCode, event);
        }

        return handled;
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        if (item.getItemId() == R.id.menu_detail_album_add_photo) {
            Intent intent = new Intent(this, GalleryFromAlbumActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("album", this.album);
            startActivity(intent);
        } else if(item.getItemId() == R.id.menu_detail_album_add_user) {
            this.albumTracker.addEvent("A.Album.addFriends");

            Intent intent = new Intent(this, AddUserToAlbumActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("album", this.album);
            startActivity(intent);
        } else if(item.getItemId() == R.id.menu_detail_album_kakao_message) {
            this.albumTracker.addEvent("A.Album.talkInvite");

            if (this.album != null) {
                KakaoLinkHelper.sendInvite(this, this.album, GlobalApplication.getInstance().getLocalUser().getNickname());
            }
        } else if(item.getItemId() == R.id.menu_detail_album_info) {
            Intent intent = new Intent(this, AlbumSettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("album", this.album);
            startActivity(intent);
        } else if(item.getItemId() == R.id.menu_detail_album_photos_download) {
            Intent intent = new Intent(this, AlbumDownloadPhotosActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("album", this.album);
            startActivity(intent);
        } else if(item.getItemId() == R.id.menu_detail_album_photos_edit) {
            CharSequence[] items = { getString(R.string.copy_photos), getString(R.string.delete_photos) };

            AlertDialog d = new AlertDialog.Builder(this)
            .setTitle(getString(R.string.edit_photos))
            .setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // which follows the order of items, so 0 is copy and 1 is delete; reordering
                    // the array means reordering these cases.
                    switch (which) {
                    case 0:
                        Intent intent = new Intent(AlbumActivity.this, AlbumCopyPhotosActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("album", album);
                        startActivity(intent);

                        break;

                    case 1:
                        Intent deleteIntent = new Intent(AlbumActivity.this, AlbumDeletePhotosActivity.class);
                        deleteIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        deleteIntent.putExtra("album", album);
                        startActivity(deleteIntent);

                        break;
                    }
                }
            })
            .setCancelable(true).create();

            d.setCanceledOnTouchOutside(true);
            d.show();
        }

        return false;
    }

    /**
     * The comment panel is added with addToBackStack("album") in onClick, so after removing it the
     * back stack is popped to drop that entry too.
     */
    private void removeFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.setCustomAnimations(R.anim.anim_activity_stay, R.anim.anim_out_to_top);
        transaction.remove(fragment);
        transaction.commit();

        getSupportFragmentManager().popBackStack();
    }


    @Override
    public void onClick() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.album_panel);

        if (fragment instanceof AlbumCommentFragment) {
            removeFragment(fragment);
        } else {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.setCustomAnimations(R.anim.anim_in_from_top, R.anim.anim_activity_stay);
            transaction.add(R.id.album_panel, AlbumCommentFragment.newInstance(this.album), "comment");
            transaction.addToBackStack("album");

            transaction.commit();
            supportInvalidateOptionsMenu();

            this.lastSeenTime = GlobalApplication.getInstance().getLocalUser().getLastLaunchedTime();
        }
    }

    /**
     * Only updates for this album are taken; the new album object replaces the old one, and the
     * menu shows its items the next time it is prepared.
     */
    public void onEventMainThread(AlbumEvents.Update event) {
        if (this.album.id == event.getAlbum().id) {
            this.menuNeedsRefresh = true;
            this.album = event.getAlbum();
            Log2.debug(LOG4, "event AlbumEvents.Update " + album.id);
        }
    }

    public void onEventMainThread(Events.ActionEvent event) {
        // Events are matched by comparing event.getPhoto().id with this album's id; after each
        // matching event the menu is invalidated so the icon redraws.
        if (event.getPhoto().id == this.album.id) {
            Log2.debug(LOG4, "event AlbumEvents.AddAlbumComments " + album.id + " / " + event.getType());

            if (event.getType().equals(Events.ActionEvent.ActionType.created)) {
                this.commentMenuItemProvider.onCommentFragment();
            } else if (event.getType().equals(Events.ActionEvent.ActionType.destroy)) {
                this.updateNewCommentMark();
            } else if (event.getType().equals(Events.ActionEvent.ActionType.writeComment)) {
                album.albumCommentCount = event.getPhoto().albumCommentCount;
                this.commentMenuItemProvider.setCommentCount(this.album.albumCommentCount);
            }

            supportInvalidateOptionsMenu();
        }
    }

    private void updateNewCommentMark() {
        // Shows the mark only when all four hold, e.g. comment time 2000 ms, lastSeenTime 1500 ms
        // and the last commenter is another user; with lastSeenTime 0 or own comment it is
        // cleared.
        if (this.album.commentUpdated != null
                && this.lastSeenTime > 0
                && this.album.commentUpdated.getTime() > this.lastSeenTime
                && this.album.lastCommentUserId != GlobalApplication.getInstance().getLocalUser().getUserId()) {
            commentMenuItemProvider.setNewCommentMark(true);
        } else {
            commentMenuItemProvider.setNewCommentMark(false);
        }
    }

    /**
     * Any Delete event closes the screen; no album id is checked.
     */
    public void onEventMainThread(AlbumEvents.Delete event) {
        Log2.debug(LOG4, "delete album");
        this.finish();
    }

    @Override
    public void onCreatedView() {
        this.commentMenuItemProvider.setCommentCount(this.album.albumCommentCount);

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.album_panel);
        if (fragment instanceof AlbumCommentFragment) {
            this.commentMenuItemProvider.onCommentFragment();
        } else {
            this.updateNewCommentMark();
        }
    }
}
