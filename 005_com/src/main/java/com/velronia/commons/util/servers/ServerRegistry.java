package com.velronia.commons.util.servers;

import com.velronia.commons.util.NetAddresses;

import java.util.ArrayList;
import java.util.List;

/**
 * The addresses this machine serves on, as the command socket lists them; reload reads them again.
 */
public class ServerRegistry {
	private static final ServerRegistry instance = new ServerRegistry();
	private List servers = new ArrayList();

	public static ServerRegistry getInstance() {
		return instance;
	}

	private ServerRegistry() {
		reload();
	}

	public synchronized void reload() {
		servers = new ArrayList(NetAddresses.getAddresses());
	}

	public synchronized List getServers() {
		return new ArrayList(servers);
	}
}
