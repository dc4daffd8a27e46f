/*
 * Immutable event objects for the side menu, created through static factories. ChangeSortOrder
 * carries one flag, the OnClick classes carrying a value hold exactly the AlbumBox, ByUser or
 * UserTag they were given, and OnClickHome and OnClickFavoriteAlbum carry nothing.
 */
package com.kakao.album.event;

import com.kakao.album.model2.AlbumBox;
import com.kakao.album.model2.ByUser;
import com.kakao.album.model2.UserTag;

/**
 * <pre>
 * 사이드 메뉴 이벤트들입니다.
 * </pre>
 * Posted by the side menu, received by the album list and the root screen's header.
 */
public final class MenuEvents {

	/**
	 * The sort order was chosen again; isChanged tells whether it differs from before.
	 */
	public static final class ChangeSortOrder {
		/**
		 * True only when built by changed(), false only by unchanged(), so a receiver can tell a
		 * new order from the same one picked again.
		 */
		private final boolean changed;

		private ChangeSortOrder(boolean changed) {
			this.changed = changed;
		}

		public static ChangeSortOrder changed() {
			return new ChangeSortOrder(true);
		}

		public static ChangeSortOrder unchanged() {
			return new ChangeSortOrder(false);
		}

		public boolean isChanged() {
			return changed;
		}
	}

	/**
	 * Has no fields, so every instance is alike; create() just hides the constructor call.
	 */
	public static final class OnClickHome {
		public static OnClickHome create() {
			return new OnClickHome();
		}
	}

	public static final class OnClickFavoriteAlbum {
		public static OnClickFavoriteAlbum create() {
			return new OnClickFavoriteAlbum();
		}
	}

	public static final class OnClickAlbumbox {
		/**
		 * Stores the caller's reference without copying it, unlike the album events, so later
		 * edits to that AlbumBox are seen by receivers; null passes through unchecked.
		 */
		private final AlbumBox albumBox;

		private OnClickAlbumbox(AlbumBox albumBox) {
			this.albumBox = albumBox;
		}

		public static OnClickAlbumbox of(AlbumBox albumBox) {
			return new OnClickAlbumbox(albumBox);
		}

		public AlbumBox getAlbumBox() {
			return albumBox;
		}
	}

	public static final class OnClickByUser {
		/**
		 * Same rule as OnClickAlbumbox: the ByUser is shared, not copied, and may be null.
		 */
		private final ByUser byUser;

		private OnClickByUser(ByUser byUser) {
			this.byUser = byUser;
		}

		public static OnClickByUser of(ByUser byUser) {
			return new OnClickByUser(byUser);
		}

		public ByUser getByUser() {
			return byUser;
		}
	}

	public static final class OnClickTag {
		/**
		 * Same rule again for the tapped UserTag.
		 */
		private final UserTag tag;

		private OnClickTag(UserTag tag) {
			this.tag = tag;
		}

		public static OnClickTag of(UserTag tag) {
			return new OnClickTag(tag);
		}

		public UserTag getTag() {
			return tag;
		}
	}
}
