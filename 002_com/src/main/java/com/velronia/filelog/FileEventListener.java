package com.velronia.filelog;

/**
 * Receives each dispatched FileEvent and names the log it feeds.
 */
public interface FileEventListener {

	abstract public String getLogName();

	void handle(FileEvent e);
}
