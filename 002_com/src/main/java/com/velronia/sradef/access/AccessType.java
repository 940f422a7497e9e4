package com.velronia.sradef.access;

/** The kinds of access a user's link to a shared folder grants. */
public enum AccessType {
	READ, LIST, VISIBLE, ENABLE, WRITE, SHARED, MODIFY, COPY
}
