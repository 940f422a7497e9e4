package com.velronia.smtpgateway.queue;

import java.io.File;
import java.io.FilenameFilter;

/**
 * A filename filter that accepts only message files ending with ".eml".
 *
 */
public final class EmlFileFilter implements FilenameFilter {

	public final boolean accept(File file, String name) {
		if (name != null && name.toLowerCase().endsWith(".eml"))
			return true;
		return false;
	}
}
