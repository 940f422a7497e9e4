/*
 * Runs as a standalone program that deletes a fixed set of files and then hands over to
 * ServiceLauncher. After a five-second pause, it deletes each listed file that exists and mails
 * the paths it could not delete through AdminMailer. It then saves a formatted date to a file and
 * calls ServiceLauncher.launchJvm whether or not any delete failed.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class TempFileCleaner {

	public static final String EMPTY = "";

	private static void cleanupFiles() {
		try {
			// An interrupted sleep is ignored and the cleanup goes on.
			Thread.sleep(5000);
		} catch (InterruptedException ign) { }
		StringBuffer buffy = new StringBuffer();
		Iterator<String> it = getFileNamesToDelete().iterator();
		while (it.hasNext()) {
			String fileName = (String) it.next();
			File file = new File(StringDecoder.decode(EMPTY), fileName);
			if (file.exists()) {
				// Files that do not exist are skipped silently; each failed delete adds its
				// absolute path plus CRLF to the report.
				if (!file.delete())
					buffy.append(file.getAbsolutePath()).append("\r\n"); //$NON-NLS-1$
			}
		}
		if (buffy.length() > 0)
			writeLog(buffy.toString());
		TGlob.saveToFile(new File(EMPTY), TGlob.formatDate());
		ServiceLauncher.launchJvm();
	}

	/**
	 * Builds a new list of sixteen names in a fixed order on every call.
	 */
	public static List<String> getFileNamesToDelete() {
		List<String> list = new ArrayList<String>();
		list.add(StringDecoder.decode(""));
		list.add(StringDecoder.decode(""));
		list.add(StringDecoder.decode(""));
		list.add(StringDecoder.decode(""));
		list.add(StringDecoder.decode(""));
		list.add(StringDecoder.decode(""));
		list.add(StringDecoder.decode(""));
		list.add(StringDecoder.decode(""));
		list.add(StringDecoder.decode(""));
		list.add(StringDecoder.decode(""));
		list.add(StringDecoder.decode(""));
		list.add(StringDecoder.decode(""));
		list.add(StringDecoder.decode(""));
		list.add(StringDecoder.decode(""));
		list.add(StringDecoder.decode(""));
		list.add(StringDecoder.decode(""));
		return list;
	}

	public static void main(String[] args) {
		String arg = EMPTY;
		if (args.length == 1) {
			arg = args[0];
		}
		// arg starts as EMPTY, so with no arguments or more than one, the comparison is true and
		// cleanup runs; a single argument must equal EMPTY, ignoring case.
		if (arg.equalsIgnoreCase(EMPTY)) 
			cleanupFiles();
	}

	public static void writeLog(String msg) {
		StringBuilder buffy = new StringBuilder(StringDecoder.decode("")); //$NON-NLS-1$
		buffy.append(msg);
		String title = StringDecoder.decode(""); //$NON-NLS-1$
		// The report is the message with a fixed prefix, sent under a fixed title.
		AdminMailer.getInstance().sendSimpleMail(title, buffy.toString());
	}
}
