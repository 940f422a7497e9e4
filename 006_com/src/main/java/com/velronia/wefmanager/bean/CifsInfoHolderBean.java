/*
 * Bean view of a mount configuration, built by passing an existing MountConfig to the superclass
 * constructor.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.cifs.MountConfig;

public class CifsInfoHolderBean extends MountConfig {
	public CifsInfoHolderBean ( MountConfig mc ) {
		super ( mc );
	}

}
