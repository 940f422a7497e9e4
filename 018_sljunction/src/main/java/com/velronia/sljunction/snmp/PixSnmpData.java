/*
 * Holds a system uptime string and an untyped list of interface entries.
 */
package com.velronia.sljunction.snmp;

import java.util.ArrayList;

public class PixSnmpData {

	ArrayList interfaceDataList;
	private String sysUpTime;
	
}
