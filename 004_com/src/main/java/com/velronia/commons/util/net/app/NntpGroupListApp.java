/*
 * Prints the name of every newsgroup on an NNTP server, one per line. The server is the first
 * argument or a built-in default. The finally block closes any open connection. If closing fails,
 * the program ends with status 1.
 */
package com.velronia.commons.util.net.app;

import org.apache.commons.net.nntp.NNTPClient;
import org.apache.commons.net.nntp.NewsgroupInfo;

import java.io.IOException;

import unnamed.StringDecoder;

public class NntpGroupListApp {

	/**
	 * Program starting point.
	 * @param args Array containing program arguments.
	 */
	public static void main(String[] args) {

		String server;
		// Arguments after the first are ignored.
		if (args.length < 1) {
			server = StringDecoder.decode("");
		} else {
			server = args[0];
		}

		NNTPClient client = new NNTPClient();

		try {
			client.connect(server);
			NewsgroupInfo[] groups;

			// A null result means the LIST command did not succeed, and the server's reply is
			// written to standard error to show why.
			if ((groups = client.listNewsgroups()) != null) {
				for (int i = 0, size = groups.length; i < size; i++) {
					System.out.println(groups[i].getNewsgroup());
				}
			} else {
				System.err.println(StringDecoder.decode(""));
				System.err.println(StringDecoder.decode("") + client.getReplyString());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// The isConnected check skips disconnect when connect itself failed and no session
				// was opened.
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
