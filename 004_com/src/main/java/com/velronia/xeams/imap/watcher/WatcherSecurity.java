package com.velronia.xeams.imap.watcher;

/**
 * How a folder watcher connects to its servers: in plain text, over SSL/TLS, or upgraded with STARTTLS.
 */
public enum WatcherSecurity {
	wsNone, wsSSLTLS, wsSTARTTLS
}
