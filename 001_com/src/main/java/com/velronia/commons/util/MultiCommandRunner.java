package com.velronia.commons.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Runs an external command, collecting its standard output and error output.
 */
public class MultiCommandRunner {

	/**
	 * @param cmd the command and its arguments
	 * @param out receives the standard output (may be null)
	 * @param err receives the error output (may be null)
	 * @param timeoutMillis the command is stopped after this long; 0 or less waits without limit
	 * @return the exit code, or -1 when it could not be started or was stopped
	 */
	public int execute(String[] cmd, StringBuffer out, StringBuffer err, int timeoutMillis) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ByteArrayOutputStream e = new ByteArrayOutputStream();
		int rc = execute(cmd, o, e, timeoutMillis);
		if (out != null) out.append(o.toString());
		if (err != null) err.append(e.toString());
		return rc;
	}

	/** As {@link #execute(String[], StringBuffer, StringBuffer, int)} without a time limit. */
	public int execute(String[] cmd, StringBuffer out, StringBuffer err) {
		return execute(cmd, out, err, 0);
	}

	/** As {@link #execute(String[], StringBuffer, StringBuffer)} for a command line, split at white space. */
	public int execute(String cmd, StringBuffer out, StringBuffer err) {
		return execute(cmd.trim().split("\\s+"), out, err, 0);
	}

	/** As {@link #execute(String[], StringBuffer, StringBuffer, int)}, writing to streams (may be null). */
	public int execute(String[] cmd, final OutputStream out, final OutputStream err, int timeoutMillis) {
		return execute(cmd, out, err, timeoutMillis, null);
	}

	/** As {@link #execute(String[], OutputStream, OutputStream, int)} without a time limit, run in the folder dir (null: the current folder). */
	public int execute(String[] cmd, OutputStream out, OutputStream err, File dir) {
		return execute(cmd, out, err, 0, dir);
	}

	private int execute(String[] cmd, final OutputStream out, final OutputStream err, int timeoutMillis, File dir) {
		try {
			final Process p = new ProcessBuilder(cmd).directory(dir).start();
			p.getOutputStream().close();
			Thread t1 = pump(p.getInputStream(), out);
			Thread t2 = pump(p.getErrorStream(), err);
			if (timeoutMillis > 0) {
				if (!p.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
					p.destroyForcibly();
					return -1;
				}
			} else {
				p.waitFor();
			}
			t1.join();
			t2.join();
			return p.exitValue();
		} catch (IOException e) {
			return -1;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return -1;
		}
	}

	private static Thread pump(final InputStream in, final OutputStream out) {
		Thread t = new Thread() {
			public void run() {
				byte[] buf = new byte[4096];
				int n;
				try {
					while ((n = in.read(buf)) > 0) {
						if (out != null) out.write(buf, 0, n);
					}
				} catch (IOException e) {
					// the process closed its stream
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return t;
	}
}
