/*
 * Callback interface that takes one integer percentage value through onPercent.
 */
package com.velronia.commons.synamerge;

public interface PercentListener {
	void onPercent(int percent);
}
