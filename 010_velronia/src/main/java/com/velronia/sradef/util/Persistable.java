/*
 * Single-method contract: save persists something and returns true on success.
 */
package com.velronia.sradef.util;

public interface Persistable {
	public boolean save();
	}
