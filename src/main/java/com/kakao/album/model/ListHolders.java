/*
 * Holder types that pass lists of photo metadata, numbers, flags or users, or single album models,
 * between parts of the app. They differ in how they hold data. AlbumPair, ItemListHolder and
 * SingleHolder keep the references they are given, and the Meta-list holders store whatever
 * PhotoMetaList.of(items).getMetas() returns. LongList, BooleanList and CommentList copy the list
 * on the way in and again on every get. Every type here is built through a static of() factory
 * over a private constructor.
 */
package com.kakao.album.model;

import com.kakao.album.account.KakaoUser;
import com.kakao.album.database.Meta;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.AlbumBox;
import com.kakao.album.model2.PhotoMetaList;
import com.kakao.album.model2.Photos;

import java.util.ArrayList;
import java.util.List;

public final class ListHolders {
	
	public static class AlbumPair {
		private final Album album;
		private final Photos photos;
		
		/**
		 * Both arguments are stored as given, without null checks.
		 */
		private AlbumPair(Album album, Photos photos){
			this.album = album;
			this.photos = photos;
		}
		
		public static AlbumPair of(Album album, Photos photos){
    		AlbumPair instance = new AlbumPair(album, photos);
    		return instance;
    	}
		
		public Photos getPhotos(){
			return this.photos;
		}
		
		public Album getAlbum(){
			return this.album;
		}
	}
	
	public static class ItemListHolder{
		/**
		 * Keeps the caller's list itself, so adding or removing items in it afterwards changes
		 * what getItems() returns.
		 */
		private final List<Meta> items;
		 
    	private ItemListHolder(List<Meta> items){
    		this.items = items;
    	}
    	
    	public static ItemListHolder of(List<Meta> items){
    		ItemListHolder instance = new ItemListHolder(items);
    		return instance;
    	}
    	
    	public List<Meta> getItems(){
    		return this.items;
    	}
	}
    
    
    public static class ItemSnapshot{
    	private List<Meta> items;
		
		private ItemSnapshot(List<Meta> items){
			// Runs the items through PhotoMetaList instead of keeping the list passed in;
			// ItemCopy, AddedMetasHolder and SuggestionMetasHolder do the same.
			this.items = PhotoMetaList.of(items).getMetas(); 
		}
		
		public static ItemSnapshot of(List<Meta> items){
			ItemSnapshot instance = new ItemSnapshot(items);
			return instance;
		}
		
		public List<Meta> getItems(){
    		return this.items;
    	}
    }
    
    public static class ItemCopy{
    	private List<Meta> items;
		
		private ItemCopy(List<Meta> items){
			this.items = PhotoMetaList.of(items).getMetas();
		}
		
		public static ItemCopy of(List<Meta> items){
			ItemCopy instance = new ItemCopy(items);
			return instance;
		}
		
		public List<Meta> getItems(){
    		return this.items;
    	}
    }
    
    /**
     * Photos added in a gallery, handed back to the album screen that opened it. Built like
     * ItemCopy.
     */
    public static class AddedMetasHolder{
    	private List<Meta> items;
		
		private AddedMetasHolder(List<Meta> items){
			this.items = PhotoMetaList.of(items).getMetas();
		}
		
		public static AddedMetasHolder of(List<Meta> items){
			AddedMetasHolder instance = new AddedMetasHolder(items);
			return instance;
		}
		
		public List<Meta> getItems(){
    		return this.items;
    	}
    }
    
    /**
     * Photos added in the suggestion gallery, handed back to the suggested album screen. Built
     * like ItemSnapshot.
     */
    public static class SuggestionMetasHolder{
    	private List<Meta> items;
		
		private SuggestionMetasHolder(List<Meta> items){
			this.items = PhotoMetaList.of(items).getMetas();
		}
		
		public static SuggestionMetasHolder of(List<Meta> items){
			SuggestionMetasHolder instance = new SuggestionMetasHolder(items);
			return instance;
		}
		
		public List<Meta> getItems(){
    		return this.items;
    	}
    }
    
	public static class LongList{
		private final List<Long> values;
		 
    	private LongList(List<Long> values){
    		// ArrayList's copy constructor throws NullPointerException for a null list and copies
    		// only the list. The Long elements stay shared, which does no harm because Long is
    		// immutable.
    		this.values = new ArrayList<Long>(values);
    	}
    	
    	public static LongList of(List<Long> values){
    		LongList instance = new LongList(values);
    		return instance;
    	}
    	
    	public List<Long> getValues(){
    		// A fresh copy on each call lets callers modify the returned list without touching the
    		// stored values.
    		return new ArrayList<Long>(this.values);
    	}
	}
	
	public static class BooleanList{
		private List<Boolean> values;
		
		private BooleanList(List<Boolean> values){
			this.values = new ArrayList<Boolean>(values);
		}
		
		public static BooleanList of(List<Boolean> values){
			BooleanList instance = new BooleanList(values);
			return instance;
		}
		
		public List<Boolean> getValues(){
			return new ArrayList<Boolean>(this.values);
		}
	}
	
	public static class SingleHolder{
		/**
		 * Not final, though only the constructor assigns it.
		 */
		private AlbumBox albumBox;
    	
    	private SingleHolder(AlbumBox albumBox){
    		this.albumBox = albumBox;
    	}
    	
    	public static SingleHolder of(AlbumBox albumBox){
    		SingleHolder instance = new SingleHolder(albumBox);
    		return instance;
    	}
    	
    	public AlbumBox getAlbumBox(){
    		return this.albumBox;
    	}
	}
	
	public static class CommentList{
		private List<KakaoUser> users;
		
		private CommentList(List<KakaoUser> users){
			// Copies the list but shares the KakaoUser objects, so changing a user through either
			// list also changes it in the other.
			this.users = new ArrayList<KakaoUser>(users);
		}
		
		public static CommentList of(List<KakaoUser> users){
			CommentList instance = new CommentList(users);
			return instance;
		}
		
		public List<KakaoUser> getUsers(){
			return new ArrayList<KakaoUser>(this.users);
		}
	}
}
