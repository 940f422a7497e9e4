/*
 * Applies ANT patch builds from the patches folder and then starts a follow-up process. main can
 * redirect standard output and error to buffered files, pauses, and calls runPatchCycle.
 * runPatchCycle tries applyPatches up to four times, lists the patch files, builds a command from
 * AppConfig values and starts it with Runtime.exec. The class is its own Ant BuildListener, so
 * each build event is printed to whatever System.out currently is. launchPatcher starts a separate
 * Java process on a patcher file in the patches folder and passes it patchArg.
 */
package com.velronia.sradef.util;

import com.velronia.commons.ant.AntBuildRunner;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;

import unnamed.StringDecoder;

/**
* Applies ANT patches and reports the build events on the console.
*/
public class PatchRunner implements BuildListener {
	
	public static boolean verbose = false;
	
	/**
	 * Computed once at class load by CommonUtil.toArgument and appended as the last element of the
	 * command in launchPatcher.
	 */
	public static final String patchArg = CommonUtil.toArgument(StringDecoder.xorDecode(""));
	
	public static boolean restartRequested = false;
	
	public static String patchFileList = "";
	
	/**
	 * Set only by redirectOutput, and main flushes them only on the path that called it, because
	 * they stay null otherwise.
	 */
	private static PrintStream errorStream, outStream;

	public void buildStarted(BuildEvent event) {
		System.out.println(StringDecoder.xorDecode("") + event.getMessage());
	}

	public void targetFinished(BuildEvent event) {
		System.out.println(StringDecoder.xorDecode("") + event.getTarget().getName());
	}
	
	/**
	 * Collects the patch directory's file names that pass the two suffix checks, one per line with
	 * a fixed prefix. It prints that text and returns it for the launched command, and it throws
	 * VelroniaException if the directory does not exist.
	 */
	private String listPatchFiles() throws VelroniaException {
		File patchDir = new File(StringDecoder.xorDecode(""));
		if (patchDir.exists() == false) {
			throw new VelroniaException(StringDecoder.xorDecode("") + System.getProperty(StringDecoder.xorDecode("")));
		}
		String[] patchFiles = patchDir.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (name.endsWith(StringDecoder.xorDecode("")) || name.endsWith(StringDecoder.xorDecode(""))) {
					return true;
				}
				return false;
			}
		});
		StringBuffer s = new StringBuffer(512);
		for (int i = 0; i < patchFiles.length; i++) {
			s.append(StringDecoder.xorDecode("")).append(patchFiles[i]).append(CommonUtil.NEW_LINE);
		}
		System.out.println(StringDecoder.xorDecode("") + s.toString());
		return s.toString();
	}

	public void messageLogged(BuildEvent event) {
		System.out.println(StringDecoder.xorDecode("") + event.getMessage());
	}

	private void logError(final String s) {
		System.err.println(s);
	}

	/**
	* Returns true in case of successful patch. False in case of failure.
	*/
	private boolean applyPatches() {
		// When the new patch directory is absent, no build runs and the result is true, so a run
		// with nothing to apply counts as success.
		System.out.println(StringDecoder.xorDecode(""));

		File patchesDir = StaticConfig.getInstance().getPatchesFolder();
		File newPatchDir = new File(patchesDir, "");
		if (newPatchDir.exists() == false) {
			return true;
		}

		AntBuildRunner runner = new AntBuildRunner();
		try {
			System.out.println(StringDecoder.xorDecode(""));
			// This object is passed as the build listener, so progress arrives through the
			// callbacks. Any exception counts as one failed attempt in runPatchCycle's retry loop.
			runner.runBuild(newPatchDir.getAbsolutePath(), this, null);
		} catch(Exception e) {
			System.err.println(StringDecoder.xorDecode("") + e.getMessage());
			return false;
		}
		return true;
	}
	
	public static void main(String[] args) {
		boolean doSync = true;
		
		// A first argument equal to the fixed option keeps output on the console and later skips
		// the flush; any other invocation redirects output to files first.
		if (args.length > 0 && args[0].equals(StringDecoder.xorDecode(""))) {
			System.out.println(StringDecoder.xorDecode(""));
			doSync = false;
		} else {
			redirectOutput();
		}

		// Pauses 5 seconds before patching; an interruption only ends the pause early.
		try { Thread.sleep(5 * 1000); } catch(InterruptedException e) { }

		System.err.println(StringDecoder.xorDecode("") + CommonUtil.formatDatetime(System.currentTimeMillis()) + StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode("") + CommonUtil.formatDatetime(System.currentTimeMillis()) + StringDecoder.xorDecode(""));
		PatchRunner program = new PatchRunner();
		program.runPatchCycle();
		
		try {
			// Waits 10 more seconds before System.exit stops this JVM, which also ends the pump
			// threads that runPatchCycle started.
			Thread.sleep(10 * 1000);
		} catch (InterruptedException ie) {
			
		}

		System.out.println(StringDecoder.xorDecode(""));

		// The redirected streams are buffered and do not flush on exit, so without these calls the
		// last buffered text could be lost.
		if (doSync) {
			errorStream.flush();
			outStream.flush();
		}
		// The exit status is 0 even when runPatchCycle returned false.
		System.exit(0);
	}
	
	/**
	* Invokes patch cycle. 
	* <ul>
	* <li>Apply patches, up to four attempts
	* <li>If apply is successful, it 
	*     <ul>
	*     <li>Lists files for reporting purpose
	*     <li>Launches the next process from AppConfig
	*     </ul>
	* </ul>
	*/
	public boolean runPatchCycle() {
		
		System.out.println(StringDecoder.xorDecode("") + System.getProperty(StringDecoder.xorDecode("")));
		
		boolean patchSuccessful = false;
		// Makes up to four attempts and sleeps 5 seconds after each failure; for example, failures
		// on attempts 1 and 2 followed by success on attempt 3 print 3 after about 10 seconds of
		// waiting.
		for (int i = 0; i < 4; i++) {
			if (applyPatches()) {
				patchSuccessful = true;
				System.out.println(StringDecoder.xorDecode("") + (i + 1));
				break;
			} else {
				try { Thread.sleep(5 * 1000); } catch(InterruptedException e) { }
			}
		}

		if (patchSuccessful == false) {
			logError(StringDecoder.xorDecode(""));
			return false;
		}
		
		List<String> commandList = new ArrayList<String>();
		
		String listOfPatches = null;
		try {
			listOfPatches = listPatchFiles();
		} catch(VelroniaException se) {
			logError(se.getMessage());
			return false;
		}

		// The default command is the Java command, the tokens of one AppConfig value, a fixed
		// option, the patch list text from listPatchFiles and one trailing argument.
		commandList.add(getJavaCommand());
		commandList.addAll(CommonUtil.tokenize(AppConfig.getInstance().getStringValue(StringDecoder.xorDecode(""))));
		commandList.add(StringDecoder.xorDecode(""));
		commandList.add(listOfPatches);
		commandList.add("");
		
		boolean wait = false;
		// If the AppConfig value checked here is longer than three characters, the default list is
		// discarded and replaced by tokens of a configured value, and only that process is waited
		// for. For example, a two-character value leaves the default command running without a
		// wait.
		if (AppConfig.getInstance().getStringValue(StringDecoder.xorDecode("")).length() > 3) {
			commandList.clear();
			commandList.addAll(CommonUtil.tokenize(AppConfig.getInstance().getStringValue(StringDecoder.xorDecode(""))));
			wait = true;
		}
		
		try {
			String[] a = {};
			System.out.println(StringDecoder.xorDecode("") + CommonUtil.joinList(commandList, " "));
			Process process = Runtime.getRuntime().exec(commandList.toArray(a), null);
			// Each child output stream gets its own StreamPumpThread, and both threads start
			// before any wait.
			StreamPumpThread es = new StreamPumpThread(process.getErrorStream(), "");
			StreamPumpThread os = new StreamPumpThread(process.getInputStream(), "");
			es.start();
			os.start();
			if (wait) {
				try {
					int i = process.waitFor();
					System.out.println(StringDecoder.xorDecode("") + i);
				} catch (InterruptedException ie) {
					
				}
			} else {
				// Without a wait, the child keeps running and this method returns after 5 seconds.
				try { Thread.sleep(5 * 1000); } catch(InterruptedException e) { }
			}
		} catch(IOException e) {
			// A launch failure is only logged, and the method still returns true because patching
			// itself succeeded.
			logError(StringDecoder.xorDecode("") + e.getMessage());
		}

		return true;
	}
	
	
	
	public void taskFinished(BuildEvent event) {
		System.out.println(StringDecoder.xorDecode("") + event.getTask().getTaskName());
	}

	public void targetStarted(BuildEvent event) {
		System.out.println(StringDecoder.xorDecode("") + event.getTarget().getName());
	}

	public void buildFinished(BuildEvent event) {
		System.out.println(StringDecoder.xorDecode("") + event.getMessage());
	}
	
	/**
	 * Replaces System.out and System.err with buffered file streams. If opening either file fails,
	 * the message is printed and neither standard stream is replaced.
	 */
	private static void redirectOutput() {
		try {
			outStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(StringDecoder.xorDecode(""))));
			errorStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(StringDecoder.xorDecode(""))));
			System.setErr(errorStream);
			System.setOut(outStream);
		} catch (IOException e) {
			System.out.println(StringDecoder.xorDecode("") + e.getMessage());
		}
	}

	public void taskStarted(BuildEvent event) {
		System.out.println(StringDecoder.xorDecode("") + event.getTask().getTaskName());
	}
	
	private static String getJavaCommand() {
		// A system property takes precedence, and the AppConfig value is used only when that
		// property is unset.
		return System.getProperty(StringDecoder.xorDecode(""), AppConfig.getInstance().getStringValue(StringDecoder.xorDecode("")));
	}
	
	/**
	* Launches the patcher in a separate process if the patcher file exists in the 
	* patches folder.
	*/
	public static void launchPatcher() {
		File patcher = new File(StaticConfig.getInstance().getPatchesFolder(), StringDecoder.xorDecode(""));
		if (patcher.exists() == false) {
			System.out.println(StringDecoder.xorDecode(""));
			return;
		}
		// Runs the Java command with a fixed option, the patcher's absolute path and patchArg.
		String[] command = new String[] { getJavaCommand(), StringDecoder.xorDecode(""), patcher.getAbsolutePath(), patchArg };
		try {
			String datafolder = StaticConfig.getInstance().getDataFolder();
			
			System.out.println(StringDecoder.xorDecode("") + CommonUtil.joinArray(command, " "));
			System.out.println(StringDecoder.xorDecode("") + datafolder);
			
			// A blank or missing data folder starts the process in this JVM's working directory;
			// otherwise the data folder becomes its working directory.
			if (datafolder == null || datafolder.trim().length() <= 0) {
				Runtime.getRuntime().exec(command, null);
				return;
			}

			Runtime.getRuntime().exec(command, null, new File(datafolder));
		} catch(IOException e) {
			// Launch errors are printed to standard error, not thrown.
			System.err.println(StringDecoder.xorDecode("") + e.getMessage());
		}
	}
}
