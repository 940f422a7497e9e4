package com.velronia.commons.util.net.app;

import com.velronia.commons.util.net.nntp.NntpClient;
import com.velronia.commons.util.net.nntp.NntpGroup;

import java.io.IOException;

import unnamed.StringDecoder;

public class NntpGroupListApp {

	/**
	 * Program starting point.
	 * @param args Array containing program arguments.
	 */
	public static void main(String[] args) {

		String server;
		if (args.length < 1) {
			server = StringDecoder.decode("");
		} else {
			server = args[0];
		}

		NntpClient client = new NntpClient();

		try {
			client.connect(server);
			NntpGroup[] groups;

			if ((groups = client.listGroups()) != null) {
				for (int i = 0, size = groups.length; i < size; i++) {
					System.out.println(groups[i].getName());
				}
			} else {
				System.err.println(StringDecoder.decode(""));
				System.err.println(StringDecoder.decode("") + client.getLastResponse());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (client.isConnected()) {
					client.disconnect();
				}
			} catch (IOException e) {
				System.err.println(StringDecoder.decode(""));
				e.printStackTrace();
				System.exit(1); // abort
			}
		}

	}
}
