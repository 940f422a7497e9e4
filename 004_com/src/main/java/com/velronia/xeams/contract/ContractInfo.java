package com.velronia.xeams.contract;

/**
 * Licence states that the web pages are told about (set as a request attribute).
 */
public interface ContractInfo {

	/** The server holds no valid licence. */
	public final static int NOT_LICENSED = 0;
}
