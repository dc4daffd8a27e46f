/*
 * Posts a new comment for the fragment's album and replaces the fragment's loaded comments with
 * the CommentList the server returns. execute sends the text and records a tracker event.
 * onSuccess copies totalCount to the album, rebuilds the list, refreshes the view and posts a
 * writeComment event.
 */
package com.kakao.album.ui.fragment;

import com.kakao.album.api.request.CommentRequest;
import com.kakao.album.model.Events.ActionEvent;
import com.kakao.album.model.Events.ActionEvent.ActionType;
import com.kakao.album.model2.Comment;
import com.kakao.album.model2.CommentList;
import com.kakao.album.task.BaseTask.ErrorOnlyTask;

final class CommentSendTask extends ErrorOnlyTask {
	final String commentText;
	final AlbumCommentFragment fragment;

	CommentSendTask(AlbumCommentFragment fragment, String comment) {
		this.fragment = fragment;
		this.commentText = comment;
	}

	@Override
	public void onSuccess(Object o) {
		CommentList commentList = (CommentList) o;
		fragment.album.albumCommentCount = commentList.totalCount;
		fragment.comments.clear();
		// addFirst stores the returned comments in reverse of the order they arrive.
		for (Comment comment : commentList.comments) {
			fragment.comments.addFirst(comment);
		}
		// The header stays visible only while the server holds more comments than were returned.
		// For example, totalCount 25 with 20 returned keeps it visible; 20 of 20 hides it.
		fragment.hasMoreComments = commentList.totalCount > fragment.comments
				.size();
		fragment.updateList(false);
		de.greenrobot.event.EventBus.getDefault().post(ActionEvent.of(fragment.album, ActionType.writeComment));
	}

	@Override
	public boolean shouldShowError() {
		if (fragment.getBaseActivity() != null) {
			fragment.getBaseActivity().getActionBarSherlock()
					.setProgressBarIndeterminateVisibility(false);
		}
		return super.shouldShowError();
	}

	@Override
	public Object execute() throws Exception {
		fragment.tracker.addEvent("A.AlbumComment.comment");
		CommentList comments = (CommentList) fragment.getAlbumSession().post(
				"/albums/" + fragment.album.id + "/comments",
				new CommentRequest(commentText), CommentList.class);
		return comments;
	}
}
