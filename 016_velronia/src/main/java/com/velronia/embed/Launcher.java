/*
 * Starts an embedded server from the command line with hard-coded settings. An anonymous
 * ServerSettings supplies port 53222, a non-secure setup and two WebappInfo entries whose strings
 * come from ConstantStrings, and an EmbeddedTomcat2 is built from it. main sets the base
 * directory, starts the server and blocks in await until it stops. A VelroniaException from start
 * is printed and main returns.
 */
package com.velronia.embed;

import com.velronia.commons.exception.VelroniaException;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;

import unnamed.ConstantStrings;

public class Launcher {
	
	public static void main(String args[]) {
		// The context path and filter are null and the timeout is zero; the command-line arguments
		// are never read.
		ServerSettings serverSettings = new ServerSettings() {
			public int getTimeout() { return 0; } 
			public String getContextPath() { return null; }
			public Filter getFilter() { return null; }
			public String getDocBase() { return "";}
			public boolean isSecure() { return false; }

			public int getPort() { return 53222; }
			public List<WebappInfo> getWebapps() {
				List<WebappInfo> list = new ArrayList<WebappInfo>();
				list.add(new WebappInfo() {
					public String getPath() { return "";}
					public String getHostName() { return ConstantStrings.get("");}
					public String getName() { return ConstantStrings.get("");}
					public String getDescription() { return ConstantStrings.get("");}
					public String getDocBase() { return ConstantStrings.get("");}
				});
				list.add(new WebappInfo() {
					public String getPath() { return "";}
					public String getHostName() { return ConstantStrings.get("");}
					public String getName() { return ConstantStrings.get("");}
					public String getDescription() { return ConstantStrings.get("");}
					public String getDocBase() { return ConstantStrings.get("");}
				});
				return list;
			}

		};
		EmbeddedTomcat2 tomcat = new EmbeddedTomcat2(serverSettings);
		tomcat.setBaseDir(ConstantStrings.get(""));
		try {
			// await is reached only if start returns without throwing, so a failed start ends main
			// right after printing the stack trace.
			tomcat.start(null, 9999, 9998, 9997);
			System.out.println(ConstantStrings.get(""));
			tomcat.await();
		} catch (VelroniaException e) {
			e.printStackTrace();
		}

	}
}
