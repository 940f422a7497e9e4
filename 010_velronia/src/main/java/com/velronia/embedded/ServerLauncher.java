/*
 * Starts an embedded server from the command line with a fixed configuration. An anonymous
 * ServerConfig on port 53222 with two endpoints goes to TomcatLauncher. The launcher's base
 * directory is set, and then startServer runs. On success the main thread blocks in await2. A
 * VelroniaException from either call prints its stack trace and ends main.
 */
package com.velronia.embedded;

import com.velronia.commons.exception.VelroniaException;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;

import unnamed.StringDecoder;

public class ServerLauncher {

	public static void main(String[] args) {
		final ServerConfig webConfig = new ServerConfig() {
			@Override public int getRetryCount() { return 0; }
			@Override public String getDomain() { return ""; }
			@Override public String getBindAddress() { return null; }
			@Override public int getPort() { return 53222; }
			@Override public Filter getFilter() {return null;}
			@Override public boolean isEnabled() { return false; }
			@Override
			public List<EndpointInfo> getEndpoints() {
				// Each call builds a new list holding two new endpoint objects, so changes to one
				// returned list never reach later calls.
				List<EndpointInfo> list = new ArrayList<EndpointInfo>();
				list.add(new EndpointInfo() {
					@Override
					public String getPath() {
						return StringDecoder.decode("");
					}
					@Override
					public String getValue() {
						return StringDecoder.decode("");
					}
					@Override
					public String getDescription() {
						return StringDecoder.decode("");
					}
					@Override
					public String getLabel() {
						return "";
					}
					@Override
					public String getKey() {
						return StringDecoder.decode("");
					}
				});
				list.add(new EndpointInfo() {
					@Override
					public String getKey() {
						return StringDecoder.decode("");
					}
					@Override
					public String getValue() {
						return StringDecoder.decode("");
					}
					@Override
					public String getDescription() {
						return StringDecoder.decode("");
					}
					@Override
					public String getLabel() {
						return "";
					}
					@Override
					public String getPath() {
						return StringDecoder.decode("");
					}
				});
				return list;
			}
		};
		
		
		TomcatLauncher launcher = new TomcatLauncher(webConfig);
		// The base directory is set before startServer, so the start sees it.
		launcher.setBaseDir(StringDecoder.decode(""));
		try {
			// null and the three numbers are passed to TomcatLauncher unchanged.
			launcher.startServer(null, 9999, 9998, 9997);
			System.out.println(StringDecoder.decode(""));
			// This line is reached only when startServer returned without throwing. It keeps main
			// from returning while the server runs.
			launcher.await2();
		} catch (VelroniaException e) {
			e.printStackTrace();
			return;
		}
	}
}
