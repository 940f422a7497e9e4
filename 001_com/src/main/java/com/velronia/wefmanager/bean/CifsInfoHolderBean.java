/*
 * Bean wrapper that builds itself from an existing CifsHolder and adds no members of its own.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.cifs.CifsHolder;

public class CifsInfoHolderBean extends com.velronia.commons.cifs.CifsHolder {

	public CifsInfoHolderBean(CifsHolder holder) {
		super (holder);
		
	}
	

}
