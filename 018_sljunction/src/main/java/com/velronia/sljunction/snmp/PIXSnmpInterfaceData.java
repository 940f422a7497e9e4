/*
 * Plain holder for one interface's type, speed, address, description, counters and number.
 */
package com.velronia.sljunction.snmp;

public class PIXSnmpInterfaceData {
	private String ifType, ifSpeed, physAddress, ifDescription, inOctets, outOctets;
	private int ifNumber;
}
