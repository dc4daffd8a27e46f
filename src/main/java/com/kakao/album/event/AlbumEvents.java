package com.kakao.album.event;

import com.kakao.album.model2.Album;
import com.kakao.album.model2.Photos;
import com.kakao.album.util.JsonUtils;

/**
 * <pre>
 * 앨범 이벤트들입니다.
 * </pre>
 * Each event holds its own copy of the album (made through JSON), so later changes to the
 * poster's object do not reach the receivers.
 */
public final class AlbumEvents {

	private static Album copy(Album album) {
		return JsonUtils.readValue(JsonUtils.toJson(album), Album.class);
	}

	/**
	 * Photos were uploaded to the album with the given id.
	 */
	public static final class UploadPhotos {
		private final long albumId;
		private final Photos photoSet;

		private UploadPhotos(long albumId, Photos photoSet) {
			this.albumId = albumId;
			this.photoSet = JsonUtils.readValue(JsonUtils.toJson(photoSet), Photos.class);
		}

		public static UploadPhotos of(long albumId, Photos photoSet) {
			return new UploadPhotos(albumId, photoSet);
		}

		public long getAlbumId() {
			return albumId;
		}

		public Photos getPhotoSet() {
			return photoSet;
		}
	}

	/**
	 * An album was created.
	 */
	public static final class Create {
		private final Album album;

		private Create(Album album) {
			this.album = copy(album);
		}

		public static Create of(Album album) {
			return new Create(album);
		}

		public Album getAlbum() {
			return album;
		}
	}

	/**
	 * The album was deleted or left.
	 */
	public static final class Delete {
		private final Album album;

		private Delete(Album album) {
			this.album = copy(album);
		}

		public static Delete of(Album album) {
			return new Delete(album);
		}

		public Album getAlbum() {
			return album;
		}
	}

	/**
	 * The server no longer knows the album.
	 */
	public static final class NotFound {
		private final Album album;

		private NotFound(Album album) {
			this.album = copy(album);
		}

		public static NotFound of(Album album) {
			return new NotFound(album);
		}

		public Album getAlbum() {
			return album;
		}
	}

	/**
	 * The album changed; the type tells what changed when it matters to a filtered list.
	 */
	public static final class Update {

		public enum Type {
			normal,
			favorite,
			stamp,
			albumbox
		}

		private final Album album;
		private final Type type;

		private Update(Album album, Type type) {
			this.album = copy(album);
			this.type = type;
		}

		public static Update of(Album album) {
			return new Update(album, Type.normal);
		}

		public static Update ofFavorite(Album album) {
			return new Update(album, Type.favorite);
		}

		public static Update ofStamp(Album album) {
			return new Update(album, Type.stamp);
		}

		public static Update ofAlbumbox(Album album) {
			return new Update(album, Type.albumbox);
		}

		public Album getAlbum() {
			return album;
		}

		public Type getType() {
			return type;
		}
	}

	/**
	 * The album list must be loaded again.
	 */
	public static final class AlbumReloadEvent {
	}
}
