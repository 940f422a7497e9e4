/*
 * Runs an AbstractReport from the command line in the mode named by the first argument, filling
 * the report's hooks from a properties file. Most hooks read one property with a decoded fallback,
 * so loadProperties must run before any hook is called, as main does. getSummary gathers matching
 * files from a configured directory into one joined string.
 */
package com.velronia.wefmanager.launcher;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.util.AbstractReport;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import unnamed.StringDecoder;

public class ConfigTool extends AbstractReport {

	/**
	 * Null until loadProperties runs, and the hooks below dereference it.
	 */
	private Properties props;

	@Override
	protected String getCategory() {
		return "";
	}

	@Override
	protected String getWorkingDir() {
		return props.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	}

	@Override
	protected String getTargetPath() {
		return props.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	}

	private void loadProperties() {
		props = new Properties();
		File file = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		if (! file.exists()) {
			// a missing properties file leaves the properties empty
			return;
		}
		try {
			FileReader r = new FileReader(file);
			props.load(r);
			r.close();
		} catch (IOException e) {
			// A read failure is logged and keeps only the properties loaded before it.
			LoggingFW.log(40000, this, e.getMessage());
		}
	}

	public static void main(String[] arg) {
		// With no arguments the tool prints a message and returns without loading properties.
		if (arg.length == 0) {
			System.out.println(StringDecoder.decode(""));
			return;
		}

		ConfigTool app = new ConfigTool();
		app.loadProperties();
		try {
			// Arguments match ignoring case, and one that matches none of the four modes does
			// nothing; any Throwable from a mode is logged instead of ending the process with a
			// stack trace.
			if (arg[0].equalsIgnoreCase(StringDecoder.decode(""))) {
				app.run(true);
			} else if (arg[0].equalsIgnoreCase(StringDecoder.decode(""))) {
				app.runQuietly();
			} else if (arg[0].equalsIgnoreCase(StringDecoder.decode(""))) {
				StringBuffer sb = new StringBuffer();
				app.appendReport(sb, StringDecoder.decode(""));
				System.out.println(sb.toString());
			} else if (arg[0].equalsIgnoreCase(StringDecoder.decode(""))) {
				StringBuffer sb = new StringBuffer();
				app.appendPaths(sb, StringDecoder.decode(""));
				System.out.println(sb.toString());
			}
		} catch (Throwable t) {
			LoggingFW.log(40000, StringDecoder.decode(""), t.getMessage(), t);
		}
	}

	@Override
	protected String getProductName() {
		return "";
	}

	@Override
	protected String getVersion() {
		// getAbsolutePath resolves a relative configured path against the JVM's working directory.
		return new File(props.getProperty(StringDecoder.decode(""), StringDecoder.decode(""))).getAbsolutePath();
	}
        
	@Override
	protected String getSummary() throws ErrorCodeException {
		File dir = new File(props.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		// A missing directory or a failed listing is logged and gives an empty string.
		if (! dir.exists()) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + dir.getAbsolutePath() + StringDecoder.decode(""));
			return "";
		}

		File[] files = dir.listFiles();
		if (files == null) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return "";
		}

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < files.length; i++) {
			// Only names whose lower-cased form ends with the decoded suffix are kept, and the
			// separator goes only between entries, so two matches a and b give a, separator, b.
			if (! files[i].getName().toLowerCase().endsWith(StringDecoder.decode(""))) {
				continue;
			}
			String absPath = files[i].getAbsolutePath();
			if (sb.length() == 0) {
				sb.append(absPath);
			} else {
				sb.append(StringDecoder.decode("")).append(absPath);
			}
		}
		return sb.toString();
	}

	@Override
	protected void prepare() {
	}

	@Override
	protected String formatArgument(String text) {
		// Passes the loaded properties to joinProperties to expand the text.
		return joinProperties(text, props);
	}

	@Override
	protected String getInputPath() {
		return props.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	}
}
