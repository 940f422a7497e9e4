/*
 * Single-method callback through which a caller asks an implementer to refresh itself.
 */
package com.velronia.xeams.contract;

public interface Refreshable {
	public void refresh();
}
