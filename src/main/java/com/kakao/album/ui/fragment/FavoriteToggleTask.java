/*
 * Toggles an album's favorite state on the server through the fragment's session and then
 * announces the change. execute deletes the favorite resource if the album is a favorite and puts
 * it otherwise; the local flag flips only if the request does not throw. onSuccess then posts a
 * favorite Update event, which AlbumsFragment handles.
 */
package com.kakao.album.ui.fragment;

import com.kakao.album.AppConfig;
import com.kakao.album.event.AlbumEvents;
import com.kakao.album.model2.Album;
import com.kakao.album.task.BaseTask;

import de.greenrobot.event.EventBus;

final class FavoriteToggleTask extends BaseTask.FullTask {
	final AlbumsFragment fragment;
	final Album album;
	FavoriteToggleTask(AlbumsFragment fragment, Album album) {
		this.fragment = fragment;
		this.album = album;
	}
	@Override
	public Object execute() throws Exception {
		// set favorite flag
		if(album.favorite) {
			fragment.getAlbumSession().removeForObject(AppConfig.apiHost + "/albums/" + album.id + "/favorite", Void.class);
		} else {
			fragment.getAlbumSession().putForObject(AppConfig.apiHost + "/albums/" + album.id + "/favorite", null, Void.class);
		}
		album.favorite = !album.favorite;
		return null;
	}
	
	@Override
	public void onSuccess(Object object) {
		EventBus.getDefault().post(AlbumEvents.Update.ofFavorite(album));
	}
}
