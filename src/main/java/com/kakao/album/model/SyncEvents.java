/*
 * Holds one stateless nested class, DataSyncComplete, whose type is its only content.
 */
package com.kakao.album.model;

public final class SyncEvents {

	public static final class DataSyncComplete{
	}
}
