/*
 * Lists the user's pending album invites, fetched from the "/invites" endpoint, and shows each
 * sender's picture and nickname with the album title. Tapping a row opens InvitedAlbumActivity for
 * that one album. AlbumReloadEvent, which InvitedAlbumActivity posts after each accept or decline,
 * only sets reloadNeeded while the activity is registered on EventBus; the fetch itself happens on
 * the next onResume. A fetch that returns no invites finishes the activity.
 */
package com.kakao.album.ui.activity;

import de.greenrobot.event.EventBus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kakao.album.R;
import com.kakao.album.event.AlbumEvents.AlbumReloadEvent;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.UserInvite;
import com.kakao.album.task.BaseTask;
import com.kakao.album.ui.base.BaseActivity;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class InvitesActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    protected static final Logger LOG = Logger.getLogger("InvitesActivity");
    
    // --------------------------------------------------------------------------
    List<UserInvite>      invites;
    
    // --------------------------------------------------------------------------
    private BaseAdapter inviteAdapter = new BaseAdapter() {

        // Reuses a recycled row's ViewHolder from its tag; a row is inflated and given a holder
        // only when no view is offered.
        @Override
        public final View getView(int pos, View view, ViewGroup parent) {
            ViewHolder holder;

            if (view == null) {
                view = View.inflate(InvitesActivity.this, R.layout.item_invites, null);
                holder = new ViewHolder(view);
                view.setTag(holder);

            }

            // Covers both branches, because a new row has just had its holder set as the tag.
            holder = (ViewHolder) view.getTag();

            UserInvite invite = invites.get(pos);

            // The sender's profile picture loads through the upload repository into the recycled
            // ImageView.
            getUploadRepository().display(invite.user.profileImageUrl, holder.photo);

            final String name = invite.user.nickname;

            holder.nameText.setText(name);
            holder.albumNameText.setText(invite.title);

            return view;
        }

        @Override
        public final long getItemId(int position) {
            // Rows have no stable ids, so the position serves as the id.
            return position;
        }

        @Override
        public final Object getItem(int position) {
            return invites.get(position);
        }

        @Override
        public final int getCount() {
            // Reads the field assigned in onCreate, before the adapter is attached to the list.
            return invites.size();
        }

        final class ViewHolder {
            protected final ImageView photo;
            protected final TextView  nameText;
            protected final TextView  albumNameText;

            public ViewHolder(View convertView) {
                photo = (ImageView) convertView.findViewById(R.id.item_user_img_picture);
                nameText = (TextView) convertView.findViewById(R.id.item_invites_txt_name);
                albumNameText = (TextView) convertView.findViewById(R.id.item_invites_txt_album_name);

            }
        }
    };

    /**
     * Set by AlbumReloadEvent and cleared by the next onResume, which then refetches.
     */
    private boolean reloadNeeded;

    // --------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // --------------------------------------------------------------------------
        EventBus.getDefault().register(this);

        // --------------------------------------------------------------------------
        setTitle(getString(R.string.invited_album));

        // The list must exist before setAdapter, because getCount reads it right away.
        invites = new ArrayList<UserInvite>();

        setContentView(R.layout.activity_invites);

        ListView inviteList = (ListView) findViewById(R.id.invites_list_invites);
        // The empty view is added over the whole content area and shown by the ListView while
        // invites is empty.
        View emptyView = View.inflate(this, R.layout.empty_list, null);

        addContentView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        inviteList.setEmptyView(emptyView);

        inviteList.setAdapter(inviteAdapter);
        inviteList.setOnItemClickListener(this);

        loadInvites();
    }

    @Override
    protected void onDestroy() {
        // Matches the register call in onCreate, so events stop reaching a destroyed activity.
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refetches once after an accept or decline elsewhere; otherwise rows are only redrawn.
        if (reloadNeeded) {
            reloadNeeded = false;
            loadInvites();
        }

        else {
            inviteAdapter.notifyDataSetChanged();
        }
    }

    // --------------------------------------------------------------------------
    private void loadInvites() {
        // execute fetches the list in the background; onSuccess copies it into the existing
        // invites list that the adapter reads.
        new BaseTask<>(this, new BaseTask.FullTask() {

            @Override
            public final void onSuccess(Object t) {
                List<UserInvite> invites = (List<UserInvite>) t;

                InvitesActivity.this.invites.clear();
                InvitesActivity.this.invites.addAll(invites);

                // No invites left means nothing to show, so the screen closes; the adapter is
                // still notified afterwards.
                if (InvitesActivity.this.invites.size() <= 0) {
                    finish();
                }

                inviteAdapter.notifyDataSetChanged();
            }

            @Override
            public final Object execute() throws Exception {
                return getSession().requestList("/invites", UserInvite.class);
            }

        }).execute();
    }

    // --------------------------------------------------------------------------
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list has no header, so the click position indexes invites directly.
        UserInvite invite = invites.get(position);

        List<Album> albums = new ArrayList<Album>();
        // Only the album id is sent; InvitedAlbumActivity fetches the full album itself, here
        // without an invite key, type or push flag.
        albums.add(Album.withId(invite.albumId));

        Intent intent = new Intent(this, InvitedAlbumActivity.class);
        // Single-top lets a running InvitedAlbumActivity take this through onNewIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putParcelableArrayListExtra("albums", new ArrayList<Album>(albums));
        intent.putExtra("send_user", invite.user);
        startActivity(intent);
    }

    // --------------------------------------------------------------------------
    @Override
    public final String getScreenName() {
        return "A.InviteList";
    }

    // --------------------------------------------------------------------------
    @Override
    public final boolean isTrackingEnabled() {
        return true;
    }

    // --------------------------------------------------------------------------
    // Event handlers

    public void onEventMainThread(AlbumReloadEvent event) {
        // EventBus delivers this on the main thread; it only marks a reload for the next resume.
        Log2.debug(LOG, "onEvent reload albums");

        reloadNeeded = true;
    }

}
