/*
 * A CifsHolder subclass that only hands an existing holder to the parent constructor and adds
 * nothing of its own.
 */
package com.velronia.wefmanager.branding;

import com.velronia.cifs.CifsHolder;

public class ItemCopy extends CifsHolder {

	public ItemCopy(CifsHolder fd) {
		super(fd);
	}
}
