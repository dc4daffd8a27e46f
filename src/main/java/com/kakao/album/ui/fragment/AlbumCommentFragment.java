/*
 * Shows an album's comments in a list, loads older ones in pages on demand, and lets the user post
 * comments or delete their own. loadComments fetches a page through BaseTask, using the number of
 * comments already held as the offset, and prepends it, so each new page lands above the comments
 * already shown. CommentSendTask and CommentDeleteTask change the same package-visible fields
 * (comments, album, hasMoreComments) and then call updateList. updateList refreshes the adapter,
 * the header row that loads older comments, and the scroll position. An ActionEvent for the album
 * is posted on the EventBus when the view is created and when the fragment is destroyed.
 */
package com.kakao.album.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.kakao.album.R;
import com.kakao.album.api.ApiResponse;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.model.Events.ActionEvent;
import com.kakao.album.model.Events.ActionEvent.ActionType;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.Comment;
import com.kakao.album.task.BaseTask;
import com.kakao.album.ui.base.BaseFragment;
import com.kakao.album.util.TimeUtils;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.text.ParseException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public final class AlbumCommentFragment extends BaseFragment implements
		OnClickListener, OnItemLongClickListener, OnEditorActionListener {
	protected static final Logger log = Logger
			.getLogger("AlbumCommentFragment");

	/**
	 * Read from the "album" argument in onCreateView. Its id builds every request path, and the
	 * task classes update its albumCommentCount.
	 */
	Album album;

	/**
	 * Decides whether the header row that loads older comments is visible. It starts true, is set
	 * from each paging response, and is recomputed after a send.
	 */
	boolean hasMoreComments = true;
	/**
	 * Shared with the task classes, with index 0 holding the oldest loaded comment. The adapter
	 * reads it directly, so each change must be followed by notifyDataSetChanged, which updateList
	 * does.
	 */
	LinkedList<Comment> comments = new LinkedList<Comment>();
	private View headerRoot;
	private Button sendButton;
	private ListView commentList;
	private EditText commentInput;

	/**
	 * Stores the album as a Parcelable argument so it survives fragment re-creation. onCreateView
	 * reads it back under the same "album" key.
	 */
	public static AlbumCommentFragment newInstance(Album album) {
		final AlbumCommentFragment fragment = new AlbumCommentFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("album", album);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.fragment_album_comment, container, false);
		setHasOptionsMenu(false);
		setMenuVisibility(true);
		album = getArguments().getParcelable("album");
		de.greenrobot.event.EventBus.getDefault().post(ActionEvent.of(album, ActionType.created));
		commentInput = (EditText) v
				.findViewById(R.id.layout_comment_input_edittext_comment);
		commentInput.setOnEditorActionListener(this);
		commentInput.setOnClickListener(this);
		// Caps input at 200 characters; the length filter cuts off longer input, including pasted
		// text.
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(200);
		commentInput.setFilters(FilterArray);
		commentInput.setTextColor(getResources().getColor(R.color.text_black));

		v.findViewById(R.id.comment_layout_comment).setOnClickListener(this);
		sendButton = (Button) v.findViewById(R.id.layout_comment_input_btn_send);

		commentList = (ListView) v.findViewById(R.id.comment_list_comments);
		// The header is added before setAdapter. It takes list position 0, which shifts every
		// comment row by one for onItemLongClick and the setSelection calls.
		View header = View.inflate(getActivity(),
				R.layout.header_album_comment, null);
		commentList.addHeaderView(header);
		commentList.setAdapter(adapter);
		commentList.setOnItemLongClickListener(this);
		sendButton.setOnClickListener(this);

		headerRoot = header.findViewById(R.id.header_album_comment_root);
		// Stays hidden until updateList knows whether more comments exist. Tapping its text loads
		// the next older page with keepPosition true, so the list does not jump to the bottom.
		headerRoot.setVisibility(View.GONE);
		headerRoot.findViewById(R.id.header_album_comment_text).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						loadComments(true);
					}
				});
		return v;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first page is loaded with keepPosition false, so the list ends scrolled to the
		// newest comment.
		loadComments(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		tracker.addEvent("A.AlbumComment.SCR");
		// Redraws every visible row, so each relative time from TimeUtils is recomputed when the
		// screen comes back.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Hides the soft keyboard for the input field when the fragment is paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		((InputMethodManager) getActivity().getSystemService(
				getActivity().INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
				commentInput.getWindowToken(), 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		de.greenrobot.event.EventBus.getDefault().post(ActionEvent.of(album, ActionType.destroy));
	}

	// Newest first, so that the addFirst loop leaves the page oldest first.
	private Comparator<Comment> timeComparator = new Comparator<Comment>() {
		public final int compare(Comment a, Comment b) {
			return b.created.compareTo(a.created);
		};
	};

	/**
	 * Called after every load, send and delete. It clears the progress indicator, shows the header
	 * only while hasMoreComments is set, and refreshes the rows. With no comments it focuses the
	 * input and opens the keyboard; otherwise it scrolls to the last row unless keepPosition is
	 * set.
	 */
	void updateList(boolean keepPosition) {
		if (getBaseActivity() != null) {
			getBaseActivity().getActionBarSherlock()
					.setProgressBarIndeterminateVisibility(false);
		}
		if (!hasMoreComments) {
			headerRoot.setVisibility(View.GONE);
		} else {
			headerRoot.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
		if (comments.isEmpty()) {
			// Posted with a 200 ms delay. getActivity is checked again inside the Runnable because
			// the fragment may have been detached by the time it runs.
			commentInput.postDelayed(new Runnable() {
				public void run() {
					commentInput.requestFocus();
					if (getActivity() != null) {
						InputMethodManager imm = (InputMethodManager) getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(commentInput, 0);
					}
				};
			}, 200);
		}
		if (!comments.isEmpty() && !keepPosition) {
			// Position comments.size() is the newest comment because the header holds position 0.
			// For example, with 3 comments the rows sit at 1, 2 and 3, so setSelection(3) shows
			// the last one.
			commentList.setSelection(comments.size());
		}
	}

	/**
	 * Runs one paging request. execute stores the page in pageComments and onSuccess reads it, so
	 * onSuccess relies on execute having run first on the same task object. On failure,
	 * shouldShowError turns off the progress indicator and leaves the decision to the base class.
	 */
	private void loadComments(final boolean keepPosition) {
		getBaseActivity().getActionBarSherlock()
				.setProgressBarIndeterminateVisibility(true);
		new BaseTask<>(getBaseActivity(),
				new BaseTask.ErrorOnlyTask() {
					private List<Comment> pageComments;

					@Override
					public void onSuccess(Object result) {
						// The page is sorted newest first, so prepending each comment in turn puts
						// the page's oldest comment at index 0, above everything already loaded.
						// For example, page [c5, c4, c3] added to [c6] gives [c3, c4, c5, c6].
						for (Comment comment : pageComments) {
							comments.addFirst(comment);
						}
						updateList(keepPosition);
					}

					@Override
					public boolean shouldShowError() {
						if (getBaseActivity() != null) {
							getBaseActivity().getActionBarSherlock()
									.setProgressBarIndeterminateVisibility(
											false);
						}
						return super.shouldShowError();
					}

					@SuppressWarnings("unchecked")
					@Override
					public Object execute()
							throws Exception {
						// The offset is the number of comments already held, so each call asks for
						// the comments after those. After a send replaces the list, the offset
						// restarts from the number of comments returned.
						ApiResponse<List<Comment>> rs = getAlbumSession().getPagedList(
								"/albums/" + album.id + "/comments",
								Comment.class, comments.size());
						pageComments = rs.getResult();
						Collections.sort(pageComments, timeComparator);
						// Header visibility follows the response's success flag, not the size of
						// the returned page.
						hasMoreComments = rs.isSuccess();
						return rs;
					}
				}).execute();

	}

	/**
	 * Rows map one to one onto comments. ListView handles the header itself, so position 0 here is
	 * the first comment.
	 */
	private BaseAdapter adapter = new BaseAdapter() {

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public int getCount() {
			return comments.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A row is inflated only when none is recycled, and its child views are cached in a
			// holder tag, so findViewById runs once per row view.
			if (v == null) {
				v = View.inflate(getActivity(), R.layout.item_album_comment,
						null);
				v.setTag(new CommentViewHolder(v));
			}
			CommentViewHolder holder = (CommentViewHolder) v.getTag();
			Comment comment = comments.get(position);
			holder.nameText.setText(comment.user.nickname);
			getLocalRepository().display(comment.user.profileImageUrl,
					holder.avatar);
			holder.commentText.setText(comment.comment);
			// If created cannot be parsed, the error is logged and timeText keeps whatever it
			// showed before.
			try {
				holder.timeText.setText(TimeUtils.getRelativeTime(comment.created));
			} catch (ParseException logo) {
				Log2.error(log, logo);
			}
			return v;
		}

		final class CommentViewHolder {
			ImageView avatar;
			TextView nameText, commentText, timeText;

			public CommentViewHolder(View v) {
				avatar = (ImageView) v.findViewById(R.id.item_user_img_picture);
				nameText = (TextView) v.findViewById(R.id.item_comment_txt_name);
				nameText.setTextColor(getResources().getColor(
						R.color.text_black));
				commentText = (TextView) v
						.findViewById(R.id.item_comment_txt_comment);
				commentText.setTextColor(getResources().getColor(
						R.color.text_black));
				timeText = (TextView) v
						.findViewById(R.id.item_comment_txt_time);
			}
		}
	};

	@Override
	public String getScreenName() {
		return "A.AlbumComment";
	}

	@Override
	public boolean isTrackingEnabled() {
		return true;
	}

	@Override
	public void onClick(View v) {
		// Tapping the input scrolls to the newest comment (position comments.size(), counting the
		// header) after a 200 ms delay.
		switch (v.getId()) {
		case R.id.layout_comment_input_edittext_comment:
			commentList.postDelayed(new Runnable() {
				@Override
				public void run() {
					commentList.setSelection(comments.size());
				}
			}, 200);
			
			break;
		case R.id.layout_comment_input_btn_send:
			sendComment();
			break;
		}
	}

	/**
	 * Used by both the send button and the keyboard's send action. Empty input only shows a toast.
	 * Otherwise the field is cleared before the request starts, and CommentSendTask replaces the
	 * list with the server's result.
	 */
	private void sendComment() {
		String comment = commentInput.getText().toString();
		if (comment == null || comment.length() <= 0) {
			Toast.makeText(getActivity(),
					getString(R.string.please_input_comment), Toast.LENGTH_LONG)
					.show();
		} else {
			commentInput.setText("");
			getBaseActivity().getActionBarSherlock()
					.setProgressBarIndeterminateVisibility(true);
			new BaseTask<>(getBaseActivity(),
					new CommentSendTask(this, comment)).execute();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the send action is consumed; every other action returns false so default handling
		// still runs.
		if (actionId == EditorInfo.IME_ACTION_SEND) {
			sendComment();
			return true;
		}
		return false;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// The list has a header view, so item positions are shifted by one
		if (position < 1) {
			return false;
		}
		final Comment selected = comments.get(position - 1);
		// The delete dialog is offered only when the local user wrote the comment; for anyone else
		// a long press does nothing. Both paths return false, so the long click is never consumed.
		if (GlobalApplication.getInstance().getLocalUser().getUserId() == selected.user.id) {
			new AlertDialog.Builder(getActivity())
					.setMessage(getString(R.string.msg_delete_comment))
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// When deletion is confirmed, the comment chosen on long press
									// is used and its owner is checked a second time, this time
									// against getSettings().
									Comment comment = selected;
									if (getSettings().getUserId() == comment.user.id) {
										getBaseActivity()
												.getActionBarSherlock()
												.setProgressBarIndeterminateVisibility(
														true);
										new BaseTask<>(
												getBaseActivity(),
												new CommentDeleteTask(
														AlbumCommentFragment.this,
														comment)).execute();
									} else {
										Toast.makeText(getActivity(),
												"not your comment",
												Toast.LENGTH_LONG).show();
									}
								}
							})
					.setNegativeButton(getString(R.string.no),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		}
		return false;
	}
}
