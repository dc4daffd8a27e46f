/*
 * Nested classes with no fields or methods; each carries meaning only through its type.
 */
package com.kakao.album.model;

public final class EmptyHolders {

	public static final class FilterTabEvent{
	}
	
	public static final class DrawerEvent{
	}
	
	public static final class RefreshEvent{
	}
	
	public static final class BackPressed{
	}
	
	public static final class CloseGallery{
	}
}
