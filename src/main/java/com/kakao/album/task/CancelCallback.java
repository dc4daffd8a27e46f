/*
 * Hook handed to a progress display so the user can stop running work.
 */
package com.kakao.album.task;

public interface CancelCallback {
	public void cancel();
}
