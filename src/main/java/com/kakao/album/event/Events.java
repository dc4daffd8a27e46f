package com.kakao.album.event;

public final class Events {

	/**
	 * Asks the password screen to show the soft keyboard.
	 */
	public static final class ShowKeyboardEvent {
	}
}
