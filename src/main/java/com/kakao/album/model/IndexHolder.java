/*
 * Wraps a single int index in an immutable object created through IndexValue.of.
 */
package com.kakao.album.model;

/**
 * <pre>
 * 값을 담아주는 객체
 * </pre>
 */
public final class IndexHolder {

	public static final class IndexValue {
		private final int index;
		
		private IndexValue(int index){
			this.index = index;
		}
		
		/**
		 * Accepts any int, negatives included.
		 */
		public static final IndexValue of(int index){
    		IndexValue instance = new IndexValue(index);
    		return instance;
    	}
		
		public int getIndex(){
			return this.index;
		}
	}
}
