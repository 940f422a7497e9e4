package com.velronia.wefmanager.files;

/** A user's status as its cached record gives it: none, waiting for the record's time lock to pass, ready, done or failed. */
public enum EntryStatus {
	NONE, WAITING, READY, DONE, ERROR
}
