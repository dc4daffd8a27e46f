/*
 * Small value types grouped under one final class, each built only through a static factory
 * because every constructor is private. The key and item classes wrap a single reference given at
 * creation and never change it, and none of them checks for null. OptionalFlag records only
 * whether it was made by unset() or by setFlag().
 */
package com.kakao.album.model;

import com.kakao.album.model2.AlbumBox;
import com.kakao.album.model2.ByUser;
import com.kakao.album.model2.UserTag;

/**
 * <pre>
 * 앨범의 모델들을 모아둔다.
 * </pre>
 */
public final class AlbumModels {

	public static final class OptionalFlag{
		private final boolean set;
		
		private OptionalFlag(){
			this.set = false;
		}
		
		/**
		 * The byte argument is ignored; it only lets this overload differ from the no-argument
		 * one, so that set becomes true.
		 */
		private OptionalFlag(byte marker){
			this.set = true;
		}
		
		public static final OptionalFlag unset(){
			OptionalFlag instance = new OptionalFlag();
    		return instance;
    	}
		
		/**
		 * Returns the flag typed as Object, so callers must cast it to OptionalFlag before they
		 * can call isSet().
		 */
		public static Object setFlag(){
    		OptionalFlag instance = new OptionalFlag((byte) 0);
    		return instance;
    	}
		
		public boolean isSet(){
			return this.set;
		}
	}
	
	public static final class AlbumKey{
		private final ByUser byUser;
		
		private AlbumKey(ByUser byUser){
			this.byUser = byUser;
		}
		
		public static final AlbumKey of(ByUser byUser){
    		AlbumKey instance = new AlbumKey(byUser);
    		return instance;
    	}
		
		public ByUser getByUser(){
			return this.byUser;
		}
	}
	
	public static final class ItemKey{
		private final AlbumBox albumBox;
		
		private ItemKey(AlbumBox albumBox){
			this.albumBox = albumBox;
		}
		
		public static final ItemKey of(AlbumBox albumBox){
    		ItemKey instance = new ItemKey(albumBox);
    		return instance;
    	}
		
		public AlbumBox getAlbumBox(){
			return this.albumBox;
		}
	}
	
	public static final class MediaItem{
		private final UserTag tag;
		
		private MediaItem(UserTag tag){
			this.tag = tag;
		}
		
		public static final MediaItem of(UserTag tag){
    		MediaItem instance = new MediaItem(tag);
    		return instance;
    	}
		
		public UserTag getTag(){
			return this.tag;
		}
	}
	
	
	public static final class EmptyData{
		private EmptyData(){
		}
		
		/**
		 * Each call returns a new instance, so two EmptyData values are never the same reference;
		 * compare them by type.
		 */
		public static final EmptyData of(){
			EmptyData instance = new EmptyData();
    		return instance;
    	}
	}
	
	public static final class NoData{
		
		private NoData(){
		}
		
		public static final NoData of(){
			NoData instance = new NoData();
    		return instance;
    	}
	}
	
	
}
