/*
 * Shows the people who liked a photo and the photo's comments, and lets the local user post
 * comments, delete their own comments and toggle a like. Each server action runs in a BaseTask.
 * Its execute makes the network calls and updates the photo's counters, then its onSuccess
 * installs the new list and calls updateViews. updateViews redraws the like button, the counters,
 * the row of liker avatars and the comment list from the comments and likeUsers fields. These
 * fields are replaced as a whole rather than changed in place. After a post, delete or like, the
 * photo is posted on the EventBus as a stream source.
 */
package com.kakao.album.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.kakao.album.AppConfig;
import com.kakao.album.R;
import com.kakao.album.api.request.CommentRequest;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.model.PhotoSources;
import com.kakao.album.model2.Comment;
import com.kakao.album.model2.LikeUser;
import com.kakao.album.model2.Photo;
import com.kakao.album.task.BaseTask;
import com.kakao.album.ui.actionprovider.PhotoCommentMenuItemProvider;
import com.kakao.album.ui.base.BaseActivity;
import com.kakao.album.util.TimeUtils;
import com.kakao.common.log.Logger;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * 사진의 코멘트 보기 및 새로 쓰기
 */
public class PhotoCommentActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener,
    TextView.OnEditorActionListener, PhotoCommentMenuItemProvider.PhotoCommentMenuListener {

    protected static final Logger                    log             = Logger.getLogger(PhotoCommentActivity.class.getSimpleName());

    /**
     * Read from the "photo" intent extra. The tasks below write its counts, preview comment and
     * like flags, so the stream source posted afterwards carries the new values.
     */
    Photo                                            photo;

    EditText                                         commentInput;
    private Button                                   sendButton;
    ListView                                         commentList;

    /**
     * The local user's id, read once in onCreate. updateViews compares each liker's id against it
     * to decide the liked state.
     */
    long                                             currentUserId;

    /**
     * like 상태
     */
    boolean                                          liked;

    /**
     * The comments as last fetched, sorted oldest first. The adapter reads rows straight from this
     * field, so each task replaces it and then calls updateViews to refresh the list.
     */
    List<Comment>                                    comments        = new LinkedList<Comment>();
    /**
     * The users who liked the photo. The load task and the like task both replace it. Its size is
     * shown on the like button and decides how many avatars are drawn.
     */
    List<LikeUser>                                   likeUsers       = new ArrayList<LikeUser>();

    /**
     * Set in onCreateOptionsMenu. updateViews writes the like and comment counters into it, and it
     * calls back onLikeClick.
     */
    PhotoCommentMenuItemProvider                     menuProvider;

    /**
     * Every comment list fetched from the server is sorted with this. The last element is then
     * taken as the photo's preview comment and the list is scrolled to its last row, so the
     * oldest comes first and the newest last.
     */
    Comparator<Comment>                              commentComparator = new Comparator<Comment>() {
                                                                           @Override
                                                                           public int compare(Comment l, Comment r) {
                                                                               // Collections.sort is stable, so comments with equal
                                                                               // created values keep the order the server returned
                                                                               // them in.
                                                                               return l.created.compareTo(r.created);
                                                                           }
                                                                       };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comment);

        getSupportActionBar().setTitle(R.string.comment);

        currentUserId = GlobalApplication.getInstance().getLocalUser().getUserId();
        photo = getIntent().getParcelableExtra("photo");

        commentInput = (EditText)findViewById(R.id.layout_comment_input_edittext_comment);
        commentInput.requestFocus();
        commentInput.setOnEditorActionListener(this);
        // Tapping the field runs the onClick branch that scrolls the list to its newest comment.
        commentInput.setOnClickListener(this);

        // Input is capped at 200 characters. LengthFilter cuts longer typed or pasted text to that
        // length.
        final InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(200);
        commentInput.setFilters(filters);

        sendButton = (Button)findViewById(R.id.layout_comment_input_btn_send);
        commentList = (ListView)findViewById(R.id.comment_list_comments);

        // The adapter is bound before any data arrives. The initial empty list gives a count of 0.
        commentList.setAdapter(commentAdapter);
        commentList.setOnItemLongClickListener(this);

        sendButton.setOnClickListener(this);

        // A single task loads the likers and then the comments. execute assigns likeUsers directly
        // and returns the sorted comments, which onSuccess puts into the comments field.
        new BaseTask<Object>(this, new BaseTask.FullTask() {

            @Override
            public void onSuccess(Object result) {
                comments = (List<Comment>)result;
                updateViews();
                // The scroll is posted 500 ms later rather than run at once, so the list has time
                // to lay out the new rows before jumping to the last one. On an empty list nothing
                // is selected.
                commentList.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if(!comments.isEmpty()) {
                            // Selects the last index. With 12 comments this is row 11, the newest.
                            commentList.setSelectionFromTop(comments.size() - 1, 0);
                        }
                    }
                }, 500);
            }

            @Override
            public Object execute() throws Exception {
                likeUsers = getSession().requestList("/photos/" + photo.id + "/likes", LikeUser.class);
                List<Comment> fetched = getSession().requestList("/photos/" + photo.id + "/comments", Comment.class);
                Collections.sort(fetched, commentComparator);
                // Both counters come from the fetched sizes. For example, 3 likers and 5 comments
                // give likeCount 3 and commentCount 5.
                photo.likeCount = likeUsers.size();
                photo.commentCount = fetched.size();
                return fetched;
            }
        }).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rows are rebuilt on return, so the relative times computed in getView are recomputed.
        commentAdapter.notifyDataSetChanged();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.photo_comment_menu, menu);
        menuProvider = ( PhotoCommentMenuItemProvider)menu.findItem(R.id.menu_photo_comment).getActionProvider();
        menuProvider.setListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Recomputes the liked flag and redraws everything derived from comments and likeUsers. Every
     * task's onSuccess calls it. It writes through menuProvider, so it relies on
     * onCreateOptionsMenu having run first.
     */
    private void updateViews() {
        // True when any liker's id equals the local user's id. An empty likers list gives false.
        liked = Iterables.any(likeUsers, new Predicate<LikeUser>() {
            @Override
            public boolean apply(LikeUser input) {
                return input.user.id == currentUserId;
            }
        });

        Drawable likeDrawable;
        if(liked) {
            likeDrawable = getResources().getDrawable(R.drawable.like_r);
        }else{
            likeDrawable = getResources().getDrawable(R.drawable.like_w);
        }

        // Bounds are set explicitly because a drawable fetched this way has zero bounds until it
        // is given some.
        likeDrawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.w_img_like),
            getResources().getDimensionPixelSize(R.dimen.h_img_like));

        menuProvider.setLikeButton(likeDrawable, String.valueOf(likeUsers.size()));
        menuProvider.setCommentButton(String.valueOf(comments.size()));
        commentAdapter.notifyDataSetChanged();

        // With no comments yet, the soft keyboard is opened after 200 ms so the first comment can
        // be typed straight away.
        if(comments.size() <= 0) {
            commentInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(commentInput, 0);
                }
            }, 200);

        }

        // Fits the avatars into the screen width. Each avatar takes its width plus one left
        // margin, and one more margin is taken off the width. For example: screen 720, avatar 80,
        // margin 10 leaves 710. Eight likers need 8 × 90 = 720, which is more than 710. So
        // viewLikeCount becomes 710 / 90 − 1 = 7 − 1 = 6, and hasMore is set.
        int orgLikeCount = likeUsers.size();
        int viewLikeCount = orgLikeCount;
        int bodyWidth = getResources().getDisplayMetrics().widthPixels;
        int likeUserWidth = getResources().getDimensionPixelSize(R.dimen.w_user_img);
        int likeUserMargin = getResources().getDimensionPixelSize(R.dimen.m_user_img_like_horizontal);

        bodyWidth -= likeUserMargin;
        boolean hasMore = false;
        if(viewLikeCount * (likeUserWidth + likeUserMargin) > bodyWidth) {
            // The −1 frees one slot for the more button that is added after the avatars.
            viewLikeCount = bodyWidth / (likeUserWidth + likeUserMargin) - 1;
            hasMore = true;
        }

        // The same params object is given to every avatar, so all of them get the same size and
        // left margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.w_user_img),
            getResources().getDimensionPixelSize(R.dimen.h_user_img));
        params.setMargins(getResources().getDimensionPixelSize(R.dimen.m_user_img_like_horizontal), 0, 0, 0);

        ViewGroup wrapper =
            ((ViewGroup)findViewById(R.id.comment_layout_liked_user));
        // Earlier avatars are removed first, so repeated calls to updateViews do not stack copies.
        wrapper.removeAllViews();

        // The liked section is hidden whenever no avatar will be drawn, for example when nobody
        // has liked the photo.
        if(viewLikeCount > 0) {
            findViewById(R.id.comment_layout_liked).setVisibility(View.VISIBLE);
        }else {
            findViewById(R.id.comment_layout_liked).setVisibility(View.GONE);
        }

        for(int i = 0; i < viewLikeCount; i++) {
            ImageView imageview = (ImageView)View.inflate(getApplicationContext(), R.layout.item_like_user_horizontal, null);
            imageview.setLayoutParams(params);
            // Every avatar and the more button share the id user_img_more_like. A tap on any of
            // them therefore reaches the onClick branch that opens LikeMoreActivity with the full
            // likers list.
            imageview.setId(R.id.user_img_more_like);
            imageview.setOnClickListener(this);
            wrapper.addView(imageview);
            // Avatars show the first viewLikeCount likers, in the order the server returned them.
            getCloudRepository().display(likeUsers.get(i).user.profileImageUrl, imageview);
        }

        if(hasMore) {

            LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.w_img_like_person_profile),
                getResources().getDimensionPixelSize(R.dimen.h_img_like_person_profile));

            moreParams.setMargins(getResources().getDimensionPixelSize(R.dimen.m_user_img_like_horizontal), 0, 0, 0);
            ImageButton btn = new ImageButton(getApplicationContext());
            btn.setImageResource(R.drawable.like_more);
            btn.setId(R.id.user_img_more_like);
            btn.setLayoutParams(moreParams);
            btn.setOnClickListener(this);
            wrapper.addView(btn);
        }
    }

    @Override
    protected void onPause() {
        // The keyboard is hidden while the window token is still valid, before the activity is
        // paused.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(commentInput.getWindowToken(),0);
        super.onPause();
    }

    @Override
    public void finish() {
        super.finish();
        // A 0 enter animation together with a fade-out makes this screen fade away over the screen
        // behind it.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    /**
     * Sends the field's text as a new comment, then reloads the list. Empty input only shows a
     * toast and makes no request.
     */
    private void sendComment() {
        String comment = commentInput.getText().toString();
        // Any text with length above 0 is sent, including text made only of spaces.
        if(comment != null && comment.length() > 0) {
            new BaseTask<Object>(this, new BaseTask.FullTask() {
                @Override
                public void onSuccess(Object result) {
                    // The input is cleared only after the post and the reload both succeed.
                    commentInput.setText("");
                    comments = (List<Comment>) result;
                    updateViews();
                    if(!comments.isEmpty()) {
                        commentList.setSelectionFromTop(comments.size() - 1, 0);
                    }
                    EventBus.getDefault().post(PhotoSources.StreamSource.of(photo));
                }

                @Override
                public Object execute() throws Exception {
                    tracker.addEvent("A.Photo.CreateComment");
                    getSession().post("/photos/" + photo.id + "/comments",
                        new CommentRequest(commentInput.getText().toString()), Comment.class);
                    List<Comment> fetched = getSession().requestList("/photos/" + photo.id + "/comments",
                        Comment.class);
                    Collections.sort(fetched, commentComparator);
                    // photo.comments becomes a one-element list holding the newest comment, which
                    // is the last one after sorting. photo.myComment is also set.
                    photo.comments = new ArrayList<Comment>(1);
                    photo.comments.add(fetched.get(fetched.size() - 1));
                    photo.commentCount = fetched.size();
                    photo.myComment = true;
                    return fetched;
                }
            }).execute();
        }else {
            Toast.makeText(PhotoCommentActivity.this, getString(R.string.please_input_comment), Toast.LENGTH_LONG)
                .show();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id: avatars and the more button, the input field, and the send
        // button.
        switch(v.getId()) {
            case R.id.user_img_more_like:
                Intent intent = new Intent(getApplicationContext(), LikeMoreActivity.class);
                intent.putParcelableArrayListExtra("likes", new ArrayList<LikeUser>(likeUsers));
                startActivity(intent);
                break;

            case R.id.layout_comment_input_edittext_comment:

                // Scrolls to the newest comment after 300 ms. An empty list is left alone.
                commentList.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if(!comments.isEmpty()) {
                            commentList.setSelectionFromTop(comments.size() - 1, 0);
                        }
                    }
                }, 300);
                break;

            case R.id.layout_comment_input_btn_send:
                sendComment();
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only the Done action sends the comment. Any other action returns false, so default
        // handling goes on.
        if(actionId == EditorInfo.IME_ACTION_DONE) {
            sendComment();
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // The position indexes comments directly, because the adapter maps each row one to one
        // onto that list.
        final Comment comment = comments.get(position);
        // Only the author of a comment gets the delete dialog. A long press on anyone else's
        // comment does nothing.
        if(GlobalApplication.getInstance().getLocalUser().getUserId() == comment.user.id) {
            new AlertDialog.Builder(this).setMessage(getString(R.string.msg_delete_comment))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The comment chosen at the long press is kept, because the list may
                        // have been replaced since then. The owner check below runs against it.
                        final Comment target = comment;
                        if(getLocalUser().getUserId() == target.user.id) {
                            new BaseTask<Comment>(PhotoCommentActivity.this, new BaseTask.FullTask() {

                                @Override
                                public void onSuccess(Object result) {
                                    comments = (List<Comment>) result;
                                    updateViews();
                                    EventBus.getDefault().post(PhotoSources.StreamSource.of(photo));

                                }

                                @Override
                                public Object execute() throws Exception {
                                    // The delete path is AppConfig.photoCommentsUrl formatted with
                                    // the photo id, followed by "/" and the comment id.
                                    getSession().removeForObject(
                                        String.format(AppConfig.photoCommentsUrl, photo.id) + "/" + target.id, null);
                                    List<Comment> fetched = getSession().requestList("/photos/" + photo.id + "/comments", Comment.class);
                                    Collections.sort(fetched, commentComparator);
                                    photo.comments = new ArrayList<Comment>(1);

                                    // Deleting the only comment leaves the fetched list empty. In
                                    // that case the preview list stays empty and commentCount
                                    // becomes 0.
                                    if(fetched.size() > 0) {
                                        photo.comments.add(fetched.get(fetched.size() - 1));
                                    }
                                    photo.commentCount = fetched.size();
                                    return fetched;
                                }
                            }).execute();
                        }else {
                            Toast.makeText(PhotoCommentActivity.this, "not your comment", Toast.LENGTH_LONG).show();
                        }
                    }
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
        }
        // Returns false in every case, so the long press is never reported as consumed.
        return false;
    }

    /**
     * Reads the comments field each time it is called. Replacing the field and calling
     * notifyDataSetChanged is therefore enough to show a new list.
     */
    BaseAdapter commentAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public Object getItem(int position) {
            comments.get(position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            CommentViewHolder holder;
            // A new row view is inflated and its child views are cached in a holder only when no
            // recycled view is supplied. Recycled rows reuse the holder stored in their tag.
            if(convertView == null) {
                holder = new CommentViewHolder();
                view = View.inflate(PhotoCommentActivity.this, R.layout.item_comment, null);
                holder.picture = (ImageView)view.findViewById(R.id.item_user_img_picture);
                holder.nameText = (TextView)view.findViewById(R.id.item_comment_txt_name);
                holder.commentText = (TextView)view.findViewById(R.id.item_comment_txt_comment);
                holder.timeText = (TextView)view.findViewById(R.id.item_comment_txt_time);
                view.setTag(holder);
            }else {
                holder = (CommentViewHolder)view.getTag();
            }
            Comment comment = comments.get(position);

            holder.nameText.setText(comment.user.nickname);
            holder.commentText.setText(comment.comment);
            // On a ParseException the stack trace is printed and the time text is not updated.
            try {
                holder.timeText.setText(TimeUtils.getRelativeTime(comment.created));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            getCloudRepository().display(comment.user.profileImageUrl, holder.picture);

            return view;
        }

        final class CommentViewHolder {
            ImageView picture;
            TextView nameText;
            TextView commentText;
            TextView timeText;
        }
    };

    /**
     * Flips liked, then either posts or deletes the like depending on the new value, reloads the
     * likers and updates the photo's likeCount and myLike. onSuccess then calls updateViews, which
     * recomputes liked from the reloaded list.
     */
    @Override
    public void onLikeClick() {
        new BaseTask<Object>(this, new BaseTask.FullTask() {

            @Override
            public void onSuccess(Object result) {
                updateViews();
                EventBus.getDefault().post(PhotoSources.StreamSource.of(photo));
            }

            @Override
            public Object execute() throws Exception {
                liked = !liked;
                if(liked) {
                    tracker.addEvent("A.Photo.Like");
                    getSession().post("/photos/" + photo.id + "/likes", null, LikeUser.class);
                }
                else {
                    tracker.addEvent("A.Photo.Unlike");
                    getSession().delete("/photos/" + photo.id + "/likes", Void.class);
                }
                likeUsers = getSession().requestList("/photos/" + photo.id + "/likes", LikeUser.class);
                photo.likeCount = likeUsers.size();
                photo.myLike = liked;
                return null;
            }
        }).execute();
    }
}
