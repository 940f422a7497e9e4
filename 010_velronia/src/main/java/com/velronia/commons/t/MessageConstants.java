/*
 * Collects shared constants: names of elements and attributes of the exchanged XML document, and
 * integer codes and strings. As interface fields they are all implicitly public, static and final,
 * so any class can use them directly or by implementing the interface.
 */
package com.velronia.commons.t;

/**
 * Names and code values used in the SynaPostComm XML document exchanged between
 * Synamerge components.
 */
	public interface MessageConstants {

		/**
		 * Names of elements/attributes inside the SynaPostComm Xml document
		 */ 
		public static final String payloadName        = "Payload";
		public static final String payloadListName    = "PayloadList";
		public static final String postCommName       = "SynaPostComm";
		public static final String oneItemName        = "oneItem";
		public static final String buildName          = "XeamsBuild";
		public static final String modeTypeName       = "ModeType";
		public static final String subTypeName        = "SubType";
		public static final String statusName         = "Status";
		
		/**
		 * These fields have no public modifier but are still public, like every interface field.
		 * As compile-time constants they are inlined into the classes that use them, so changing a
		 * value requires recompiling every user.
		 */
		static final int oneCode                      =  1;
		static final int negativeOneCode              = -1;
		static final int negativeTwoCode              = -2;
		static final int negativeThreeCode            = -3;
		static final int negativeFourCode             = -4;
		static final String blankTag                  = ""; 
		static final String blankSeparator            = "";
		static final String blankKey                  = "";
		static final String blankPrefix               = "";
		static final String blankSuffix               = "";
		static final String blankFiller               = "";

	}
