/*
 * Standard MIB-2 object identifiers as dotted strings: system values under 1.3.6.1.2.1.1 and the
 * interfaces group under 1.3.6.1.2.1.2. Classes implement this interface to use the names
 * unqualified, as PIXSnmpManager does.
 */
package com.velronia.sljunction.snmp;

public interface PixOID {
	
	public static final String OID_SYS_DESCRIPTION = "1.3.6.1.2.1.1.1";
	public static final String OID_SYS_UPTIME = "1.3.6.1.2.1.1.3";
	public static final String OID_SYS_NAME = "1.3.6.1.2.1.1.5";
	public static final String OID_SYS_CONTACT = "1.3.6.1.2.1.1.4";
	public static final String OID_SYS_LOCATION = "1.3.6.1.2.1.1.6";
	
	public static final String OID_IF_NUMBER = "1.3.6.1.2.1.2.1";

	/**
	 * Columns of the interface table entry 1.3.6.1.2.1.2.2.1, where the last number is the column.
	 * A request appends an interface index to reach one row. Columns 15 and 21 have no constant
	 * here.
	 */
	public static final String OID_IF_INDEX = "1.3.6.1.2.1.2.2.1.1";
	public static final String OID_IF_DESCRIPTION = "1.3.6.1.2.1.2.2.1.2";
	public static final String OID_IF_TYPE = "1.3.6.1.2.1.2.2.1.3";
	public static final String OID_IF_MTU = "1.3.6.1.2.1.2.2.1.4";
	public static final String OID_IF_SPEED = "1.3.6.1.2.1.2.2.1.5";

	public static final String OID_IF_PHYS_ADDRESS = "1.3.6.1.2.1.2.2.1.6";
	public static final String OID_IF_ADMIN_STATUS = "1.3.6.1.2.1.2.2.1.7";
	public static final String OID_IF_OPER_STATUS = "1.3.6.1.2.1.2.2.1.8";
	public static final String OID_LAST_CHANGE = "1.3.6.1.2.1.2.2.1.9";
	public static final String OID_IF_IN_OCTETS = "1.3.6.1.2.1.2.2.1.10";

	public static final String OID_IF_IN_UCAST_PKTS = "1.3.6.1.2.1.2.2.1.11";
	public static final String OID_IF_IN_NUCAST_PKTS = "1.3.6.1.2.1.2.2.1.12";
	public static final String OID_IF_IN_DISCARD = "1.3.6.1.2.1.2.2.1.13";
	public static final String OID_IF_IN_ERRORS = "1.3.6.1.2.1.2.2.1.14";

	public static final String OID_IF_OUT_OCTETS = "1.3.6.1.2.1.2.2.1.16";
	public static final String OID_IF_OUT_UCAST_PKTS = "1.3.6.1.2.1.2.2.1.17";
	public static final String OID_IF_OUT_NUCAST_PKTS = "1.3.6.1.2.1.2.2.1.18";
	public static final String OID_IF_OUT_DISCARD = "1.3.6.1.2.1.2.2.1.19";

	public static final String OID_IF_OUT_ERRORS = "1.3.6.1.2.1.2.2.1.20";
	public static final String OID_IF_SPECIFIC = "1.3.6.1.2.1.2.2.1.22";

}
