/*
 * Supplies the values a ServiceInstaller base class needs to set up the client as a service. The
 * name, description and executable come from ClientDelegate constants. The log path, JAR copy,
 * loader classpath and extra JVM options are resolved from the data directory and local files.
 */
package com.velronia.syncrify.client.command;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.ServiceInstaller;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.DataDirManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import unnamed.StringDecoder;

public class WindowsServiceWrapper extends ServiceInstaller {

	@Override
	protected String getLogPath() {
		// Made absolute so the path no longer depends on the working directory.
		return new File(DataDirManager.getInstance().getDataDir() + StringDecoder.decode("")).getAbsolutePath();
	}

	@Override
	protected void ensureJARFileExists() {
		
		File target = new File(DataDirManager.getInstance().getDataDir() + "", 
				ClientDelegate.jarFileName);
		
		// An existing JAR is kept. It is copied only when absent, and a missing source or failed
		// copy leaves it absent without an exception.
		if (target.exists())
			return;
		
		File source = new File(ClientDelegate.jarSourcePath);
		if ( source.exists() ) {
			try {
				FileUtil.copyFile3(source, target);
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			}
			
		}
		
	}

	@Override
	protected String getServiceDescription() {
		return ClientDelegate.serviceDescription;
	}

	@Override
	protected String buildOptionsString(String baseClasspathString) {
		
		Properties jvmProperties = new Properties();
		
		/*
		 * Read extra string to be added
		 */
		File propFile = new File(StringDecoder.decode(""));
		// Without the properties file this returns an empty string, so the base classpath string
		// is not returned either.
		if (!propFile.exists()) {
			return "";
		}
		System.out.println(
				StringDecoder.decode(""));
		
		try {
			FileReader fr = new FileReader(propFile);
			jvmProperties.load(fr);
			fr.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
			
		}

		// Passes the classpath and loaded properties to the two-argument overload.
		return buildOptionsString(baseClasspathString, jvmProperties);
	}

	@Override
	protected String getStartClass() {
		return "";
	}

	@Override
	protected String getPidFile() {
		return StringDecoder.decode("");
	}

	@Override
	protected String getServiceName() {
		return ClientDelegate.serviceName;
	}

	@Override
	protected String getClassPathForLoader() throws VelroniaException {
		
		File cp = new File(ClientDelegate.classPathFile);
		
		// A missing classpath file stops the setup with a VelroniaException instead of returning a
		// path.
		if (!cp.exists()) {
			throw new VelroniaException(ClientDelegate.classPathFile + StringDecoder.decode(""), 3);
		}
		
		return cp.getAbsolutePath();
		
	}

	@Override
	protected String getStopClass() {
		return "";
	}

	@Override
	protected String getServiceExeFileName() {
		return ClientDelegate.serviceExeFileName;
	}
	
}
