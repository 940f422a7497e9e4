package com.velronia.commons.callback;

public interface FileAcceptor {
	boolean accept(String name, long length);
}
