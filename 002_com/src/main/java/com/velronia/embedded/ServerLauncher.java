/*
 * Starts an embedded server from the command line with a fixed, inline configuration. main builds
 * an anonymous WebAppConfig that lists two entries and hands it to EmbeddedTomcat2 along with an
 * application directory. It then starts the server and blocks in await2. The command-line
 * arguments are never read.
 */
package com.velronia.embedded;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;

import com.velronia.crypto.ErrorCodeException;

import unnamed.StringDecoder;

public class ServerLauncher {
	public static void main (String[] args) {
		WebAppConfig wac = new WebAppConfig (){

			@Override
			public int getPriority () {
				return 0;
			}

			@Override
			public String getName () {
				return null;
			}

			@Override
			public String getDescription () {
				return "";
			}

			@Override
			public Filter getFilter (){
				return null;
			}

			@Override
			public List<WebAppEntry> getEntries () {
				// A new list is built on every call, so each call returns fresh WebAppEntry
				// objects rather than a shared list.
				List<WebAppEntry> list = new ArrayList<WebAppEntry> ();
				list.add (new WebAppEntry (){
					@Override
					public String getLabel () {
						return StringDecoder.decode ("");
					}
					@Override
					public String getHomeDir () {
						return StringDecoder.decode ("");
					}
					@Override
					public String getDescription () {
						return StringDecoder.decode ("");
					}
					@Override
					public String getName () {
						return StringDecoder.decode ("");
					}
					@Override
					public String getTitle () {
						return "";
					}
				});
				list.add (new WebAppEntry (){
					@Override
					public String getLabel () {
						return StringDecoder.decode ("");
					}
					@Override
					public String getHomeDir () {
						return StringDecoder.decode ("");
					}
					@Override
					public String getDescription () {
						return StringDecoder.decode ("");
					}
					@Override
					public String getName () {
						return StringDecoder.decode ("");
					}
					@Override
					public String getTitle () {
						return "";
					}
				});
				return list;
			}

			@Override
			public int getPort () {
				return 53222;
			}

			// Reports this configuration as disabled; what the server does with that flag is
			// decided inside EmbeddedTomcat2.
			@Override
			public boolean isEnabled () {
				return false;
			}
		};
		
		EmbeddedTomcat2 et = new EmbeddedTomcat2 (wac);
		et.setAppDir (StringDecoder.decode (""));
		try {
			// start can throw ErrorCodeException; if it does, the stack trace is printed and main
			// returns without reaching await2.
			et.start (null, 9999, 9998, 9997);
			System.out.println (StringDecoder.decode (""));
			et.await2 ();
		} catch (ErrorCodeException e) {
			e.printStackTrace ();
		}
	}
}
