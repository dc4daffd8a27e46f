/*
 * Deletes one comment through the album session. On success it removes the comment from the
 * fragment's list, lowers the album's comment count by one and refreshes the list. execute returns
 * the comment it was given, and that object is what onSuccess receives and removes.
 */
package com.kakao.album.ui.fragment;

import com.kakao.album.AppConfig;
import com.kakao.album.model.Events.ActionEvent;
import com.kakao.album.model.Events.ActionEvent.ActionType;
import com.kakao.album.model2.Comment;
import com.kakao.album.task.BaseTask.ErrorOnlyTask;

final class CommentDeleteTask extends ErrorOnlyTask {
	final Comment comment;
	final AlbumCommentFragment fragment;

	CommentDeleteTask(AlbumCommentFragment fragment, Comment comment) {
		this.fragment = fragment;
		this.comment = comment;
	}

	@Override
	public void onSuccess(Object object) {
		Comment comment = (Comment) object;
		// LinkedList.remove(Object) drops the first element equal to the returned comment.
		// updateList(false) then scrolls to the newest remaining comment.
		fragment.comments.remove(comment);
		fragment.album.albumCommentCount--;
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
		fragment.getAlbumSession().removeForObject(
				AppConfig.apiHost + "/albums/" + fragment.album.id
						+ "/comments/" + comment.id, null);
		return comment;
	}
}
