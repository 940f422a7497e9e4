package com.velronia.commons.util.net;

import com.velronia.commons.util.CommonUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A utility class that finds an available port. It tries random ports in the range 1024 - 40000 and returns the first one on which
 * nothing accepts a connection. After 200 attempts it gives up and returns -1.
 */
public class FreePortFinder {

	private boolean canConnect(final String host, final int port) {
		try {
			final Socket s = new Socket();
			if (host == null || host.trim().length() == 0) {
				s.connect(new InetSocketAddress(InetAddress.getLocalHost(), port), 500);
			} else {
				s.connect(new InetSocketAddress(host, port), 500);
			}
			s.close();
			return true;

		} catch (final IOException e) {
			return false;
		}
	}

	public int findFreePort() {
		int startFrom = CommonUtil.randomInRange(1024, 40000);
		int loops = 0;
		for (;;) {
			if (loops >= 200) {
				break;
			}
			final boolean result = canConnect(null, startFrom);
			if (!result) {
				return startFrom;
			}
			startFrom = CommonUtil.randomInRange(1024, 40000);
			loops++;
		}

		return -1;
	}
}
