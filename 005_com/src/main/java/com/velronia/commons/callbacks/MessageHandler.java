package com.velronia.commons.callbacks;

public interface MessageHandler {
	public static final int TYPE_2 = 2;
	public static final int TYPE_1 = 1;
	public static final int TYPE_3 = 3;
	public static final int TYPE_4 = 4;
	
	public void handle(int type, Object content);
}
