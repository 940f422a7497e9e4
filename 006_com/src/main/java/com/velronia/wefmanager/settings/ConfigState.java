/*
 * Int codes for a setting's state: 0 unset, 1 on, 2 auto.
 */
package com.velronia.wefmanager.settings;

public interface ConfigState {
	public static final int stateUnset = 0;
	public static final int stateOn = 1;
	public static final int stateAuto = 2;
}
