package com.velronia.commons.security;

/**
 * The kinds of change an audit log records, for the classes that extend this one to name them plainly.
 */
public class CrudTypes {

	public enum CrudType {
		CREATE,
		DELETE,
		UPDATE,
		READ,
		ALL
	}
}
