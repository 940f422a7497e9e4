package com.velronia.sradef.auth;

/**
 * The level of a hit recorded against a client address (BlockList keeps a count per address and level).
 * Written from its callers; BlockList lists TRACE to CRITICAL by their ordinals in this order.
 */
public enum LogLevel {
	TRACE, DEBUG, INFO, NOTICE, WARNING, ERROR, CRITICAL, INVALID_ACTION, DEFAULT
}
