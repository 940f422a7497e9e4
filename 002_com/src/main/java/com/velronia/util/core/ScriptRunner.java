package com.velronia.util.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs the firewall manager's PowerShell scripts (its log tags are ps_stdout/ps_stderr; it picks a script by the Windows
 * version). Available where a powershell executable is on the PATH. Written from its caller (wefmanager.firewall).
 */
public class ScriptRunner {

	private static ScriptRunner instance = null;

	public static synchronized ScriptRunner getInstance() {
		if (instance == null) instance = new ScriptRunner();
		return instance;
	}

	private static String findShell() {
		String path = System.getenv("PATH");
		if (path == null) return null;
		for (String dir : path.split(File.pathSeparator)) {
			for (String name : new String[] { "powershell.exe", "powershell", "pwsh" }) {
				File f = new File(dir, name);
				if (f.isFile() && f.canExecute()) return f.getPath();
			}
		}
		return null;
	}

	public boolean isAvailable() {
		return findShell() != null;
	}

	/**
	 * Runs the script file; its output and error text are appended to stdout and stderr. Returns the exit code (-1 when
	 * it could not run); without wait it returns 0 once the script started.
	 */
	public int execute(String scriptFile, StringBuffer stdout, StringBuffer stderr, boolean wait) {
		String shell = findShell();
		if (shell == null) return -1;
		try {
			Process p = new ProcessBuilder(shell, "-NoProfile", "-ExecutionPolicy", "Bypass", "-File", scriptFile).start();
			if (!wait) return 0;
			Thread err = new Thread(() -> stderr.append(readAll(p.getErrorStream())));
			err.start();
			stdout.append(readAll(p.getInputStream()));
			err.join();
			return p.waitFor();
		} catch (IOException e) {
			stderr.append(e.getMessage());
			return -1;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return -1;
		}
	}

	private static String readAll(InputStream in) {
		try (InputStream is = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
			return out.toString();
		} catch (IOException e) {
			return "";
		}
	}
}
