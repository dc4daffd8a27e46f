/*
 * Holds one stateless nested class, AlbumReloadEvent, whose type is its only content.
 */
package com.kakao.album.model;

public final class ReloadEvents {

	public static final class AlbumReloadEvent{
	}
}
