/*
 * Runs the command at the configured CPU monitor path and returns its output after rewriting or
 * blanking lines that hold certain markers. With no path set, it returns a fixed message without
 * running anything.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.CommandRunner;
import com.velronia.commons.util.TGlob;
import com.velronia.xeams.config.AppConfig;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;

public class CpuMonitorReader {

	// rewrites or blanks out specific lines of the monitor output
	private String cleanOutput(String content) {
		// The buffer is sized to the input, since the output is about the same length.
		StringBuffer sb = new StringBuffer(content.length());
		LineNumberReader lnr = null;
		String line;
		try {
			lnr = new LineNumberReader(new StringReader(content));
			while ((line = lnr.readLine()) != null) {
				// indexOf > 0 means a marker at column 0 does not count.
				if (line.indexOf(unnamed.h.k("")) > 0) {
					line = " " + BrandingSettings.getInstance().getProductName() + unnamed.h.k("");
				}
				if (line.indexOf(unnamed.h.k("")) > 0) {
					line = unnamed.h.k("");
				}
				sb.append(line).append(TGlob.LINE_SEP);
			}
		} catch (IOException ignore) {
		}
		return sb.toString();
	}
	
	public String readCpuMonitor() {
		String cpuFileName;
		// A null or blank path skips the command entirely.
		if ((cpuFileName = AppConfig.getInstance().getCpuMonitorPath()) == null || cpuFileName.trim().length() == 0) {
			return unnamed.h.k("");
		}
		CommandRunner runner = new CommandRunner(cpuFileName);
		return cleanOutput(runner.execute());
	}
}
