/*
 * Single-method callback that receives any object.
 */
package com.velronia.commons.util.pool;

public interface Callback2 {

	public void accept(Object obj);

}
