/*
 * Callback that receives a mode, an index and a length for each reported block.
 */
package com.velronia.commons.synamerge;

public interface BlockCallback {
	public void onBlock(int mode, int index, int length);

}
