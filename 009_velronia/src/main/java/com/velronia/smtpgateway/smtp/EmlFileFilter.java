package com.velronia.smtpgateway.smtp;

import java.io.File;
import java.io.FilenameFilter;

final public class EmlFileFilter implements FilenameFilter {

	/**
	 * Tests if a specified file should be included in a file list. In this case, we are looking for
	 * just the files whose extension is .eml
	 */
	final public boolean accept (File dir, String name) {
		if (name!=null && name.toLowerCase().endsWith(".eml")==true) {
			return true;
		} else {
			return false;
		}
	}

}
