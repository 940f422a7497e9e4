package com.velronia.commons.util.net;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the vendor's remote lookup service, through which {@link DnsResolver#queryAll} can send its DNS
 * queries. The service is not rebuilt: this client is never enabled, so the resolver queries the name servers itself.
 */
public final class MailboxClient {

	private static final MailboxClient INSTANCE = new MailboxClient();

	public static MailboxClient getInstance() {
		return INSTANCE;
	}

	/** false: no remote lookup service stands on these machines. */
	public boolean isEnabled() {
		return false;
	}

	/** The records the remote service gives for host; none, as no such service stands. */
	public List<String> lookup(String root, String host, String nameServer) {
		return new ArrayList<String>();
	}
}
