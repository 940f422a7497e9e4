package com.velronia.commons.callback;

public interface FileAcceptor {
	void accept(java.io.File file, int no);

	// An acceptor that only takes the per-file results (the other form) takes every name
	default boolean accept(String name, long length) {
		return true;
	}
}
