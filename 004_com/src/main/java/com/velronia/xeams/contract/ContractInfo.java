package com.velronia.xeams.contract;

/**
 * The licence states the web pages are told of (written from its caller: the watchdog settings page marks a server
 * without a valid licence).
 */
public interface ContractInfo {
	public final static int NOT_LICENSED = 0;
}
