package com.velronia.commons.callback;

public interface FileAcceptor {
	void accept(java.io.File file, int no);

	boolean accept(String name, long length);
}
