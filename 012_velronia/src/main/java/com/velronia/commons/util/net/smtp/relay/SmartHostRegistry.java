/*
 * Keeps the configured smart hosts in one lazily created shared instance. The hosts are read from
 * a pipe-separated file when the instance is built and again on each load call. Hosts are looked
 * up by friendly name ignoring case, and save rewrites the whole file from the current list under
 * a comment header.
 */
package com.velronia.commons.util.net.smtp.relay;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads, holds and saves the configured smart hosts.
 */
public final class SmartHostRegistry {

	private static SmartHostRegistry instance = null;
	private static File file = new File("smartHosts.dat");
	private List hosts = new ArrayList();

	public static SmartHostRegistry getInstance() {
		if(instance == null) {
			instance = new SmartHostRegistry();
		}
		return instance;
	}

	public static void setFile(File f) {
		file = f;
	}

	/**
	 * Reads the smart hosts from f, which save writes back to.
	 */
	public static void load(File f) {
		// The path is set before getInstance, so both a first call that builds the instance and
		// reads the file and the explicit reload use f; the second read clears the list first, so
		// hosts are not duplicated.
		file = f;
		getInstance().loadFromFile();
	}

	private SmartHostRegistry() {
		loadFromFile();
	}

	public final void addHost(SmartHost smartHost, boolean save) {
		SmartHost sh;

		//
		// If the host is already in the list, remove it
		//
		if(  (sh = findHost(smartHost.getFriendlyName())) != null ) {
			hosts.remove(sh);
		}
		hosts.add(smartHost);
	}

	public final SmartHost findHost(String friendlyName) {
		for( int i = 0; i < hosts.size(); i++ ) {
			if( ((SmartHost)hosts.get(i)).getFriendlyName().equalsIgnoreCase(friendlyName) ) {
				return (SmartHost)hosts.get(i);
			}
		}
		return null;
	}

	private void loadFromFile() {
		FileReader fr = null;
		LineNumberReader lnr = null;
		String line 		 = null;
		SmartHost sh		 = null;
		File file = SmartHostRegistry.file;

		//
		// The file may not exist yet
		//
		if(! file.exists() ) {
			return;
		}

		try {
			fr  = new FileReader(file);
			lnr = new LineNumberReader(fr);
			// The list is cleared only after the file has opened, so a failed open keeps the
			// previous hosts.
			hosts.clear();

			while( (line = lnr.readLine()) != null ) {
				if( line.trim().startsWith("#")) {
					continue;
				}

				sh = new SmartHost(line);

				// Lines too short to parse are dropped without a log entry; a bad port number
				// throws out of this method, since only IOException is caught.
				if( sh.isValid() ) {
					LoggingFW.log(10000, this, "Adding: " + sh.getFriendlyName());
					hosts.add(sh);
				}
			}
		} catch( IOException ioe) {
			LoggingFW.log(40000, this, "Unable to read smart hosts. " + ioe.getMessage());

		}
	}

	public final void save() {

        StringBuffer sb = new StringBuffer();
        // The header starts with #, so loadFromFile skips it when the file is read back.
        sb.append("#Friendly name|Host name|Port|UID|PWD|SSL|STARTSSL|Integrated Authentication\r\n");

        for( int i = 0; i < hosts.size(); i++ ) {
            sb.append( ((SmartHost)hosts.get(i)).toString()).append("\r\n");
        }
        TGlob.saveToFile(file, sb.toString());
	}
}
