package com.velronia.commons.util.net;

import java.net.InetSocketAddress;

import org.xbill.DNS.ResolverConfig;

/**
 * Network settings of this machine.
 */
public final class NetUtils {

	private NetUtils() {
	}

	/** The DNS servers this machine uses, joined by separator; "" when none is known. */
	public static String getDnsServers(String separator) {
		StringBuilder sb = new StringBuilder();
		for (InetSocketAddress server : ResolverConfig.getCurrentConfig().servers()) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(server.getAddress().getHostAddress());
		}
		return sb.toString();
	}
}
