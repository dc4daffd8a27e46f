/*
 * Event payload types that carry a copy of an album or photo model, sometimes with a time value or
 * a type tag. Every constructor that takes a Photos or Album stores the object that
 * JsonUtils.readValue rebuilds from JsonUtils.toJson of the argument, not the argument itself.
 * Instances are created only through static factories, and no class here offers setters.
 */
package com.kakao.album.model;

import com.kakao.album.model2.Album;
import com.kakao.album.model2.Photos;
import com.kakao.album.util.JsonUtils;

/**
 * <pre>
 * 이벤트 전문들입니다.
 * </pre>
 */
public final class Events {

	/**
	 * Time value of the TimedEvent posted when photos were copied to another album.
	 */
	public static final long COPY = 1L;

	/**
	 * <pre>
	 * Album Event데이터 입니다.
	 * </pre>
	 */
	public static final class AlbumEvent{
		/**
		 * Not final, but no method in the class assigns it after the constructor.
		 */
		private long time;
		private Photos album;
		
		private AlbumEvent(long time, Photos album) {
			this.time = time;
			// The stored Photos comes from serializing the argument to JSON and parsing it back,
			// so the event does not keep the caller's reference, and any field JsonUtils does not
			// write out is absent here.
			this.album = JsonUtils.readValue(JsonUtils.toJson(album), Photos.class);
		}
		
		public static final AlbumEvent of(long time, Photos album){
			AlbumEvent instance = new AlbumEvent(time, album);
			return instance;
		}
		
		public long getTime(){
			return this.time;
		}
		
		public Photos getAlbum(){
			return this.album;
		}
	}
	
	/**
	 * <pre>
	 * Photo Event입니다.
	 * </pre>
	 */
	public static final class PhotoEvent{
		/**
		 * PhotoEvent, ShareEvent, DeleteEvent and CommentEvent each hold only this rebuilt Album,
		 * so the four differ by class alone.
		 */
		private final Album photo;
		
		private PhotoEvent(Album photo) {
			this.photo = JsonUtils.readValue(JsonUtils.toJson(photo), Album.class);
		}
		
		public static PhotoEvent of(Album photo){
    		PhotoEvent instance = new PhotoEvent(photo);
    		return instance;
    	}
		
		public Album getPhoto(){
			return photo;
		}
	}
	
	/**
	 * <pre>
	 * Share Event입니다.
	 * </pre>
	 */
	public static final class ShareEvent{
		private final Album photo;
		
		private ShareEvent(Album photo) {
			this.photo = JsonUtils.readValue(JsonUtils.toJson(photo), Album.class);
		}
		
		public static final ShareEvent of(Album photo){
    		ShareEvent instance = new ShareEvent(photo);
    		return instance;
    	}
		
		public Album getPhoto(){
			return photo;
		}
	}
	
	/**
	 * <pre>
	 * Delete Event입니다.
	 * </pre>
	 */
	public static final class DeleteEvent{
		private final Album photo;
		
		private DeleteEvent(Album photo) {
			this.photo = JsonUtils.readValue(JsonUtils.toJson(photo), Album.class);
		}
		
		public static final DeleteEvent of(Album photo){
			DeleteEvent instance = new DeleteEvent(photo);
    		return instance;
    	}
		
		public Album getPhoto(){
			return photo;
		}
	}

	/**
	 * <pre>
	 * 시간기준값과 Photo값을 합쳐서 이용합니다.
	 * </pre>
	 */
	public static final class TimedEvent{
		private final long time;
		private final Album photo;
		
		/**
		 * Takes photo first and time second, the reverse of AlbumEvent.
		 */
		private TimedEvent(Album photo, long time){
			this.photo = JsonUtils.readValue(JsonUtils.toJson(photo), Album.class);
			this.time = time; 
		}
		
		public static TimedEvent of(Album photo, long time){
			TimedEvent instance = new TimedEvent(photo, time);
			return instance;
		}
		
		public long getTime(){
			return time;
		}
	}
	
	
	/**
	 * <pre>
	 * Comment Event입니다.
	 * </pre>
	 */
	public static final class CommentEvent{
		private final Album photo;
		
		private CommentEvent(Album photo) {
			this.photo = JsonUtils.readValue(JsonUtils.toJson(photo), Album.class);
		}
		
		public static final CommentEvent of(Album photo){
			CommentEvent instance = new CommentEvent(photo);
    		return instance;
    	}
		
		public Album getPhoto(){
			return photo;
		}
	}
	
	/**
	 * <pre>
	 * Filter Event입니다.
	 * </pre>
	 */
	public static final class FilterEvent{
		
		/**
		 * Tag for the filter an event applies; normal is the value that of() uses.
		 */
		public enum FilterType{
    		normal,
			favorite,
			stamp,
			albumbox,
			memo
		}
		
		private final Album photo;
		private final FilterType filter;
		
		/**
		 * The single-argument form fixes the filter to normal, so of(photo) and ofFavorite(photo)
		 * differ only in this tag.
		 */
		private FilterEvent(Album photo) {
			this.photo = JsonUtils.readValue(JsonUtils.toJson(photo), Album.class);
			this.filter = FilterType.normal;
		}
		
		/**
		 * The filter is stored as given, null included; only the photo goes through the JSON round
		 * trip.
		 */
		private FilterEvent(Album photo, FilterType filter) {
			this.photo = JsonUtils.readValue(JsonUtils.toJson(photo), Album.class);
			this.filter = filter;
		}
		
		public static final FilterEvent of(Album photo){
    		FilterEvent instance = new FilterEvent(photo);
    		return instance;
    	}
		
		public static final FilterEvent ofFavorite(Album photo){
    		FilterEvent instance = new FilterEvent(photo, FilterType.favorite);
    		return instance;
    	}
		
		public static final FilterEvent ofStamp(Album photo){
    		FilterEvent instance = new FilterEvent(photo, FilterType.stamp);
    		return instance;
    	}
		
		public static final FilterEvent ofAlbumbox(Album photo){
			FilterEvent instance = new FilterEvent(photo, FilterType.albumbox);
    		return instance;
    	}
		
		public Album getPhoto(){
			return photo;
		}
		
		public FilterType getFilter(){
			return filter;
		}
	}
	
	/**
	 * <pre>
	 * Action Event입니다.
	 * </pre>
	 */
	public static final class ActionEvent{
		
		/**
		 * <pre>
		 * 액션 타입
		 * </pre>
		 */
		public enum ActionType{
			
			created,
			writeComment,
			destroy
			
		}
		
		private final ActionType type;
		private final Album photo;
		
		/**
		 * Parameters arrive as photo, then type. The type is kept as passed, while the photo is
		 * rebuilt from its JSON form rather than kept by reference.
		 */
		private ActionEvent(Album photo, ActionType type) {
			this.type = type;
			this.photo = JsonUtils.readValue(JsonUtils.toJson(photo), Album.class);
		}
		
		public static final ActionEvent of(Album photo, ActionType type){
			ActionEvent instance = new ActionEvent(photo, type);
    		return instance;
    	}
		
		public ActionType getType(){
			return this.type;
		}
		
		public Album getPhoto(){
			return this.photo;
		}
	}
}
