/*
 * Four Source implementations that each hold one Photo and return it from getFile(). Their bodies
 * are identical, so the class of a Source is the only thing that separates a local, remote, cached
 * or stream photo. Each constructor stores the Photo that JsonUtils.readValue rebuilds from the
 * argument's JSON, not the caller's reference.
 */
package com.kakao.album.model;

import com.kakao.album.model2.Photo;
import com.kakao.album.util.JsonUtils;

public final class PhotoSources {
	
	public interface Source{
		Photo getFile();
	}
		
	public static final class LocalSource implements Source{
		private final Photo file;
		
		private LocalSource(Photo file) {
			this.file = JsonUtils.readValue(JsonUtils.toJson(file), Photo.class);
		}
		
		public static final LocalSource of(Photo file){
			LocalSource instance = new LocalSource(file);
    		return instance;
    	}
		
		@Override
		public Photo getFile(){
			// Returns the same stored instance on every call, so changes one caller makes to it
			// are seen by later callers.
			return file;
		}
	}
	
	public static final class RemoteSource implements Source{
		private final Photo file;
		
		private RemoteSource(Photo file) {
			this.file = JsonUtils.readValue(JsonUtils.toJson(file), Photo.class);
		}
		
		public static final RemoteSource of(Photo file){
			RemoteSource instance = new RemoteSource(file);
    		return instance;
    	}
		
		@Override
		public Photo getFile(){
			return file;
		}
	}
	
	public static final class CachedSource implements Source{
		private final Photo file;
		
		private CachedSource(Photo file) {
			this.file = JsonUtils.readValue(JsonUtils.toJson(file), Photo.class);
		}
		
		public static final CachedSource of(Photo file){
			CachedSource instance = new CachedSource(file);
    		return instance;
    	}
		
		@Override
		public Photo getFile(){
			return file;
		}
	}
	
	public static final class StreamSource implements Source{
		private final Photo file;
		
		private StreamSource(Photo file) {
			this.file = JsonUtils.readValue(JsonUtils.toJson(file), Photo.class);
		}
		
		public static final StreamSource of(Photo file){
			StreamSource instance = new StreamSource(file);
    		return instance;
    	}
		
		@Override
		public Photo getFile(){
			return file;
		}
	}
}
