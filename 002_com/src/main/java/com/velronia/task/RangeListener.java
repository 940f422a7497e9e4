/*
 * Declares a callback that receives a range as two long bounds, from and to.
 */
package com.velronia.task;

public interface RangeListener {
	public void onRange(long from, long to);
}
