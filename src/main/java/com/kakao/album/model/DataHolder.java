/*
 * Wraps one PushData in a public field that callers may reassign.
 */
package com.kakao.album.model;

import com.kakao.album.model2.PushData;

public final class DataHolder {
	public PushData data;
	
	public DataHolder(PushData data){
		this.data = data;
	}
}
