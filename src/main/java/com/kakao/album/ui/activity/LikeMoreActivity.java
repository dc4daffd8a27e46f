/*
 * Lists the users in the "likes" parcelable list extra, each with nickname and profile picture,
 * under a title built from the count. The extra is read once in onCreate and then served by a
 * ViewHolder-based adapter that loads pictures through the cloud repository.
 */
package com.kakao.album.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kakao.album.R;
import com.kakao.album.model2.LikeUser;
import com.kakao.album.util.LocaleUtils;
import com.kakao.album.ui.base.BaseActivity;
import com.kakao.common.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class LikeMoreActivity extends BaseActivity {

    protected static final Logger LOG = Logger.getLogger("LikeMoreActivity");

    private List<LikeUser>        likes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_like_more);

        likes = new ArrayList<LikeUser>();

        // The "likes" extra is required: its size builds the title and sets the adapter's row
        // count.
        likes = getIntent().getParcelableArrayListExtra("likes");

        // The count fills format_more_like_title; in an overseas locale, 3 likes get "s" appended
        // to the result, while 1 like does not.
        String likeTitle = String.format(getString(R.string.format_more_like_title), new Integer(likes.size()));

        if (likes.size() > 1 && LocaleUtils.isOverseasLocale(this)) {
            likeTitle = likeTitle + "s";
        }
        getSupportActionBar().setTitle(likeTitle);

        ListView listView = (ListView) findViewById(R.id.more_like_list_likes);

        // likes is set before this call, and getView reads it only when rows are drawn.
        listView.setAdapter(likeAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Created when the activity is constructed, before onCreate; it reads likes only when rows are
     * requested.
     */
    private BaseAdapter likeAdapter = new BaseAdapter() {
                                        @Override
                                        public final View getView(int pos, View view, ViewGroup parent) {
                                            // A row is inflated and given a holder only when no
                                            // recycled view is offered; either way the holder then
                                            // comes from the tag.
                                            ViewHolder holder = null;

                                            if (view == null) {
                                                view = View.inflate(getApplicationContext(), R.layout.item_user_like_more, null);
                                                holder = new ViewHolder(view);
                                                view.setTag(holder);
                                            }

                                            holder = (ViewHolder) view.getTag();

                                            LikeUser item = likes.get(pos);

                                            holder.nameText.setText(item.user.nickname);

                                            // The profile picture loads through the cloud
                                            // repository into the row's ImageView.
                                            getCloudRepository().display(item.user.profileImageUrl,
                                                    holder.photo);

                                            return view;
                                        }

                                        @Override
                                        public final long getItemId(int position) {
                                            return 0;
                                        }

                                        @Override
                                        public final Object getItem(int position) {
                                            return likes.get(position);
                                        }

                                        @Override
                                        public final int getCount() {
                                            return likes.size();
                                        }

                                        // The white name colour is set once when the holder is
                                        // created, and recycled rows keep it.
                                        final class ViewHolder {
                                            public final ImageView photo;
                                            public final TextView  nameText;

                                            public ViewHolder(View view) {
                                                photo = (ImageView) view.findViewById(R.id.item_user_img_picture);
                                                nameText = (TextView) view.findViewById(R.id.item_user_txt_name);
                                                nameText.setTextColor(getResources().getColor(R.color.text_white));
                                            }
                                        }
                                    };

}
