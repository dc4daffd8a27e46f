/*
 * Event types whose instances carry either nothing, as with EmptyBox and EmptyMarker, or one
 * AlbumBox reference fixed at creation.
 */
package com.kakao.album.model;

import com.kakao.album.model2.AlbumBox;

/**
 * <pre>
 * 이벤트 전문들입니다.
 * </pre>
 */
public final class EventHolders {

	public static final class EmptyBox {
	}
	
	public static final class EmptyMarker {
	}
	
	/**
	 * <pre>
	 * AlbumBox를 담습니다.
	 * </pre>
	 */
	public static final class AlbumWrapper{
		private final AlbumBox album;
		
		private AlbumWrapper(AlbumBox album){
			this.album = album;
		}
		
		/**
		 * Stores the given reference itself, so later changes the caller makes to that AlbumBox
		 * show through getAlbum(); null is accepted.
		 */
		public static AlbumWrapper wrap(AlbumBox album){
			AlbumWrapper instance = new AlbumWrapper(album);
			return instance;
		}
		
		public AlbumBox getAlbum(){
			return album;
		}
	}
	
	public static final class ItemWrapper{
		private final AlbumBox item;
		
		private ItemWrapper(AlbumBox item){
			this.item = item;
		}
		
		public static ItemWrapper wrap(AlbumBox item){
			ItemWrapper instance = new ItemWrapper(item);
			return instance;
		}
		
		public AlbumBox getItem(){
			return item;
		}
	}
}
