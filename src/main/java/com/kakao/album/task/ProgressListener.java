package com.kakao.album.task;

/**
 * BaseTask calls these on the UI thread before and after a task runs.
 */
public interface ProgressListener {

	/**
	 * 에러를 표시한다.
	 *
	 * @param message        메시지
	 * @param authorzaiotion Authorization 관련 예외인 경우 true, 그 외 false
	 */
	void showError(String message, boolean authorzaiotion);

	void showProgress(CancelCallback cancelCallback);

	void hideProgress();
}
