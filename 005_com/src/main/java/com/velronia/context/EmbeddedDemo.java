/*
 * Starts an embedded server from a fixed configuration. main builds an anonymous ServerConfig,
 * passes it to a TomcatLauncher, sets the base directory, starts it and then calls await2; a
 * VelroniaException during these steps prints its stack trace.
 */
package com.velronia.context;

import com.velronia.commons.exception.VelroniaException;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;

import unnamed.StringDecoder;

public class EmbeddedDemo {

	public static void main (String[] args) {
		// Port 0, disabled, and no CSRF filter or valve class; the admin port is 53222 and two
		// environment entries are supplied.
		ServerConfig config = new ServerConfig () {

			@Override
			public Filter getCsrfFilter () {
				return null;
			}

			@Override
			public int getPort () {
				return 0;
			}

			@Override
			public boolean isEnabled () {
				return false;
			}

			@Override
			public String getValveClassName () {
				return null;
			}

			@Override
			public List<SystemProperty> getEnvSettings () {
				List<SystemProperty> settings = new ArrayList<> ();
				settings.add ( new SystemProperty () {

					@Override
					public String getPrimaryValue () {
						return "";
					}

					@Override
					public String getTertiaryValue () {
						return StringDecoder.xorDecode ( "" );
					}

					@Override
					public String getFallbackValue () {
						return StringDecoder.xorDecode ( "" );
					}

					@Override
					public String getQuaternaryValue () {
						return StringDecoder.xorDecode ( "" );
					}

					@Override
					public String getSecondaryValue () {
						return StringDecoder.xorDecode ( "" );
					}
				} );

				settings.add ( new SystemProperty () {

					@Override
					public String getTertiaryValue () {
						return StringDecoder.xorDecode ( "" );
					}

					@Override
					public String getSecondaryValue () {
						return StringDecoder.xorDecode ( "" );
					}

					@Override
					public String getFallbackValue () {
						return StringDecoder.xorDecode ( "" );
					}

					@Override
					public String getQuaternaryValue () {
						return StringDecoder.xorDecode ( "" );
					}

					@Override
					public String getPrimaryValue () {
						return "";
					}
				} );

				return settings;
			}

			@Override
			public String getWebRoot () {
				return "";
			}

			@Override
			public int getAdminPort () {
				return 53222;
			}
		};

		TomcatLauncher tomcat = new TomcatLauncher ( config );
		tomcat.setBaseDir ( StringDecoder.xorDecode ( "" ) );
		try {
			// Arguments follow the order BootLoader.startServer uses: null address, port 9999,
			// tport 9998 and admin port 9997, passed directly rather than taken from getPort or
			// getAdminPort above.
			tomcat.start ( null, 9999, 9998, 9997 );
			System.out.println ( StringDecoder.xorDecode ( "" ) );
			// Reached only when start returns normally; a VelroniaException from start skips both
			// the message and the wait.
			tomcat.await2 ();
		} catch ( VelroniaException e ) {
			e.printStackTrace ();
		}
	}
}
