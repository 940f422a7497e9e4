package com.velronia.commons.callbacks;

/** The built AppConfig (001's) tells its save listeners as a {@code callback.StateListener}: the same call. */
public interface MessageHandler extends com.velronia.commons.callback.StateListener {
	public static final int TYPE_2 = 2;
	public static final int TYPE_1 = 1;
	public static final int TYPE_3 = 3;
	public static final int TYPE_4 = 4;
	
	public void handle(int type, Object content);

	default void onStateChange(int type, Object content) {
		handle(type, content);
	}
}
