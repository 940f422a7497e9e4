/*
 * Single-method callback contract; implementers put their work in run2.
 */
package com.velronia.commons.callbacks;

public interface Action {
	public abstract void run2();
}
