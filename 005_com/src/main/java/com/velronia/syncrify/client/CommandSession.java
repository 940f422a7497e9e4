/*
 * Runs a line-based text console over a client socket. processCommands first writes a system
 * summary, then loops: it writes a prompt, reads a line, and matches it against decoded command
 * strings, first by exact match and then by prefix, calling the matching writer. Each writer
 * builds its reply text, writes it as default-charset bytes and flushes. Shared state is the
 * clientType field, set once in the constructor, which gates the SyncriBox handlers, along with
 * singletons such as ClientConfig2, whose registered flag picks between reply variants in several
 * methods. Two commands can end the whole JVM through System.exit.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.server.CommandHandler;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.client.syncribox.SyncriBoxApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Iterator;

import unnamed.StringDecoder;

/*
 * Handles text commands sent over a client socket.
 */
public class CommandSession extends CommandHandler {
	/**
	 * Compared by identity against SYNCBRIBOX; for any other value the SyncriBox handlers write
	 * nothing, and the loop simply prompts again.
	 */
	private ClientKinds.SSClientType clientType;

	/**
	 * The reply depends only on whether the client is registered and whether an auto-run command
	 * is stored.
	 */
	private void sendConfigValue(OutputStream oos, String cmd) throws IOException {
		if (ClientConfig2.getInstance().isRegistered()) {
			String autoRunCmd = ClientConfig2.getInstance().getAutoRunCommand();
			// A null stored command falls back to a decoded default string, so a registered client
			// always receives some text.
			if (autoRunCmd == null) {
				autoRunCmd = StringDecoder.xorDecode("");
				oos.write(autoRunCmd.getBytes());
			} else {
				oos.write(autoRunCmd.getBytes());
			}
		} else {
			oos.write(StringDecoder.xorDecode("").getBytes());
		}
		oos.flush();

	}

	/**
	 * Sends one of three fixed decoded strings, for registered with auto sync on, registered with
	 * it off, or unregistered; the flag value itself is never written.
	 */
	private void sendFlagResponse(OutputStream oos, String cmd) throws IOException {
		if (ClientConfig2.getInstance().isRegistered()) {
			if (ClientConfig2.getInstance().isAutoSyncEnabled()) {
				oos.write(StringDecoder.xorDecode("").getBytes());
			} else {
				oos.write(StringDecoder.xorDecode("").getBytes());
			}
		} else {
			oos.write(StringDecoder.xorDecode("").getBytes());
		}
		oos.flush();
	}

	/**
	 * Writes one line per tracker entry while counting them, then a trailer carrying the count;
	 * for example, two active trackers produce two lines followed by a count of 2.
	 */
	private void sendConnectionList(OutputStream oos) {
		StringBuffer sb = new StringBuffer();
		Iterator li = FileTrackerRegistry.getInstance().trackerIterator();
		int connCount = 0;
		while (li.hasNext()) {
			TransferTask fc = (TransferTask) li.next();
			sb.append(StringDecoder.xorDecode("")).append(fc.toString()).append("\r\n");
			connCount++;
		}
		sb.append(StringDecoder.xorDecode(""));
		sb.append(StringDecoder.xorDecode("")).append(connCount);
		sb.append(StringDecoder.xorDecode(""));
		// A write failure is logged at level 40000 instead of thrown, so processCommands keeps the
		// session open; handlers that throw IOException end the session instead.
		try {
			oos.write(sb.toString().getBytes());
			oos.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
		}

	}

	/*
	 * Writes the SyncriBox path; only answers SyncriBox clients.
	 */
	private void sendSyncriboxStatus(OutputStream oos, String cmd) throws IOException {
		if (clientType == ClientKinds.SSClientType.SYNCBRIBOX) {
			String s = SyncriBoxApp.getInstance().getSyncPath();
			oos.write(s.getBytes());
			oos.flush();
		}
	}

	/**
	 * Writes installation, data directory, system properties and file system roots.
	 * 
	 * @param oos
	 */
	private void sendSystemInfo3(OutputStream oos) {
		StringBuffer sb = new StringBuffer();
		// Each entry is a label, a value and CommonUtil.LINE_SEPARATOR, whereas sendSystemInfo
		// ends its lines with a fixed "\r\n".
		sb.append(StringDecoder.xorDecode("")).append(LicenseInfo.getInstance().getInstallDir()).append(CommonUtil.LINE_SEPARATOR);
		sb.append(StringDecoder.xorDecode("")).append(LicenseInfo.getInstance().getDataDir()).append(CommonUtil.LINE_SEPARATOR);
		sb.append(StringDecoder.xorDecode("")).append(System.getProperty(StringDecoder.xorDecode(""))).append(CommonUtil.LINE_SEPARATOR);
		sb.append(StringDecoder.xorDecode("")).append(System.getProperty(StringDecoder.xorDecode(""))).append(CommonUtil.LINE_SEPARATOR);
		sb.append(StringDecoder.xorDecode("")).append(System.getProperty(StringDecoder.xorDecode(""))).append(CommonUtil.LINE_SEPARATOR);
		// All file system roots from File.listRoots go on one line, joined by a decoded separator.
		sb.append(StringDecoder.xorDecode("")).append(CommonUtil.join(File.listRoots(), StringDecoder.xorDecode(""))).append(CommonUtil.LINE_SEPARATOR);

		// The service name line is added only when PlatformDetector reports OS family B.
		if (PlatformDetector.isOsFamilyB()) {
			ServiceRegistration appRegistry = new ServiceRegistration();
			String svcName = appRegistry.getServiceName(ServiceRegistration.ProgSource4Plist.SyncrifyService);
			sb.append(StringDecoder.xorDecode("")).append(svcName).append(CommonUtil.LINE_SEPARATOR);
		}

		try {
			oos.write(sb.toString().getBytes());
			oos.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
		}
	}

	/**
	 * Logs who asked for the shutdown and exits the JVM.
	 * 
	 * @param oos
	 */
	private void shutdown(OutputStream oos) {
		// The log suffix depends on registration; it is logged together with the client address
		// before the process ends.
		String headMsg = (ClientConfig2.getInstance().isRegistered() ? StringDecoder.xorDecode("") : StringDecoder.xorDecode("")); 
		LoggingFW.log(20000, this, 
				StringDecoder.xorDecode("") + getClientAddress() + headMsg);
		// Ends the whole JVM, not only this session, and nothing is written to oos beforehand.
		System.exit(0);
	}



	/**
	 * Writes a summary of the system and, when registered, of the client settings.
	 * 
	 * @param oos
	 */
	@Override
	@SuppressWarnings({ "deprecation" })
	protected void sendSystemInfo(OutputStream oos) {
		StringBuffer sb = new StringBuffer(512);
		// The tab is empty, so every summary line starts without indentation.
		String tab = "";
		String newLine = "\r\n";
		sb.append(newLine);
		sb.append(tab).append(StringDecoder.xorDecode("")).append(newLine);
		sb.append(tab).append(StringDecoder.xorDecode("")).append(CommonUtil.formatTime(System.currentTimeMillis())).append(newLine);
		sb.append(tab).append(StringDecoder.xorDecode("")).append(CommonUtil.formatTime(ClientConfig2.getInstance().getStartTime())).append(newLine);
		sb.append(tab).append(StringDecoder.xorDecode("")).append(CommonUtil.getOsDescription()).append(newLine);
		sb.append(tab).append(StringDecoder.xorDecode("")).append(CommonUtil.getMemoryUsage()).append(newLine);
		sb.append(tab).append(StringDecoder.xorDecode("")).append(CommonUtil.getJvmDescription()).append(newLine);
		sb.append(tab).append(StringDecoder.xorDecode("")).append(System.getProperty(StringDecoder.xorDecode(""))).append(newLine);
		// Appends the base count and then base plus extra, joined by an empty string; with base 3
		// and extra 2 the values 3 and 5 appear back to back.
		sb.append(tab).append(StringDecoder.xorDecode("")).append(ClientConfig2.getInstance().getBaseCount()).append("").append(ClientConfig2.getInstance().getBaseCount() + ClientConfig2.getInstance().getExtraCount()).append(newLine);
		sb.append(tab).append(StringDecoder.xorDecode("")).append(newLine);
		// The account block appears only for a registered client; otherwise a single decoded line
		// replaces it.
		if (ClientConfig2.getInstance().isRegistered()) {
			sb.append(tab).append(StringDecoder.xorDecode("")).append(ClientConfig2.getInstance().getServerHost()).append(StringDecoder.xorDecode("")).append(ClientConfig2.getInstance().getServerPort()).append(StringDecoder.xorDecode("")).append(ClientConfig2.getInstance().getServerPath()).append(StringDecoder.xorDecode("")).append(newLine);
			// When the account is not validated, a decoded marker follows the user name; when it
			// is validated, nothing is added.
			sb.append(tab).append(StringDecoder.xorDecode("")).append(ClientConfig2.getInstance().getUserName()).append(ClientConfig2.getInstance().isValidated() ? "" : StringDecoder.xorDecode("")).append(newLine);
			sb.append(tab).append(StringDecoder.xorDecode("")).append(ClientConfig2.getInstance().getEmail()).append(newLine);
			sb.append(tab).append(StringDecoder.xorDecode("")).append(ClientConfig2.getInstance().getProfileName()).append(newLine);
			sb.append(tab).append(StringDecoder.xorDecode("")).append(ClientConfig2.getInstance().getAccountId()).append(ClientConfig2.getInstance().isValidated() ? "" : StringDecoder.xorDecode("")).append(newLine);
			sb.append(tab).append(StringDecoder.xorDecode("")).append(ClientConfig2.getInstance().getBackupFolder()).append(newLine);
			sb.append(tab).append(StringDecoder.xorDecode("")).append(ClientConfig2.getInstance().getLastBackup()).append(newLine);
			sb.append(tab).append(StringDecoder.xorDecode("")).append(ClientConfig2.getInstance().describeSchedule(ClientConfig2.getInstance().getSchedule())).append(StringDecoder.xorDecode("")).append(newLine);
			sb.append(tab).append(StringDecoder.xorDecode("")).append(ClientConfig2.getInstance().getNextRun()).append(newLine);
			sb.append(tab).append(StringDecoder.xorDecode("")).append(ClientConfig2.getInstance().getLogLevel()).append(newLine);
			sb.append(tab).append(StringDecoder.xorDecode("")).append(ClientConfig2.getInstance().getVersion()).append(newLine);
		} else {
			sb.append(tab).append(StringDecoder.xorDecode("")).append(newLine);
		}

		try {
			oos.write(sb.toString().getBytes());
			oos.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
		}
	}

	/*
	 * Strips the command prefix and passes the two fields of the rest to SyncriBox.
	 */
	private void handleSyncriboxCommand(OutputStream oos, String cmd) throws IOException {
		if (clientType == ClientKinds.SSClientType.SYNCBRIBOX) {
			// Removes the decoded prefix; processCommands only calls this after a startsWith check
			// on that prefix, so the index stays within the string.
			String tmp = cmd.substring(StringDecoder.xorDecode("").length());
			// With no SyncriBox instance, a decoded error reply is sent and the method returns
			// before any tokenizing.
			if (SyncriBoxApp.getInstance() == null) {
				oos.write(StringDecoder.xorDecode("").getBytes());
				oos.flush();
				return;
			}
			if (tmp != null && !tmp.trim().isEmpty()) {
				// Splits the remainder, and its first two tokens become the two arguments to
				// syncPaths.
				TokenHolder df = new TokenHolder(tmp, "");
				String err = SyncriBoxApp.getInstance().syncPaths(df.getTokenAt(0), df.getTokenAt(1));
				// A null result counts as success and gets a decoded reply; any other result is
				// sent back as the error text.
				if (err == null) {
					oos.write(StringDecoder.xorDecode("").getBytes());
				} else {
					oos.write(err.getBytes());
				}
				oos.flush();

			} else {
				// A blank remainder calls syncPaths with two nulls, ignores its result and writes
				// no reply.
				SyncriBoxApp.getInstance().syncPaths(null, null);
			}
		}
	}

	/**
	 * Sets the paused flag when the client is registered and echoes the matching message.
	 * 
	 * @param oos
	 */
	private void sendToggleResult(OutputStream oos) {

		try {
			String msg = "";
			// Sets the paused flag to true only when registered; an unregistered client gets a
			// different message and no state changes.
			if (ClientConfig2.getInstance().isRegistered()) {
				ClientConfig2.getInstance().setPaused(true);
				msg = StringDecoder.xorDecode("");
			} else {
				msg = StringDecoder.xorDecode("");
			}
			oos.write(msg.getBytes());
			oos.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
		}
	}

	@Override
	protected void sendHelp(OutputStream oos) {
		StringBuffer sb = new StringBuffer(512);
		String nl = "\r\n";
		// appendBanner fills the buffer first, and the seven decoded help lines follow it.
		appendBanner(sb);
		sb.append(StringDecoder.xorDecode("")).append(nl);
		sb.append(StringDecoder.xorDecode("")).append(nl);
		sb.append(StringDecoder.xorDecode("")).append(nl);
		sb.append(StringDecoder.xorDecode("")).append(nl);
		sb.append(StringDecoder.xorDecode("")).append(nl);
		sb.append(StringDecoder.xorDecode("")).append(nl);
		sb.append(StringDecoder.xorDecode("")).append(nl);

		try {
			oos.write(sb.toString().getBytes());
			oos.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
		}

	}

	public CommandSession(Socket client, ClientKinds.SSClientType clientType) {
		// The superclass is built from the socket before the client type is stored; the type stays
		// fixed for the session.
		super(client);
		this.clientType = clientType;
	}

	/**
	 * show_license is passed both to validate and to the choice between two success messages; on
	 * failure the reply is a decoded prefix followed by the validator's error.
	 */
	private void sendLicenseStatus(OutputStream oos, boolean show_license) throws IOException {
		LicenseValidator lv = new LicenseValidator();
		String tmp;
		if (lv.validate(show_license)) {
			tmp = (show_license ? StringDecoder.xorDecode("") : StringDecoder.xorDecode(""));
		} else {
			tmp = StringDecoder.xorDecode("") + lv.getError();
		}
		oos.write(tmp.getBytes());
		oos.flush();
	}

	/*
	 * Reads commands line by line and dispatches them. An empty line repeats some of the previous commands.
	 */
	@Override
	protected void processCommands(BufferedReader ois, OutputStream oos) {
		// First send system information
		sendSystemInfo(oos);
		// Starts empty, so a blank first line resolves to "" and shows the summary.
		String oldCmd = "";
		try {
			while (!closed) {
				// The prompt is written before every read, including after handlers that send
				// nothing.
				oos.write(StringDecoder.xorDecode("").getBytes());
				oos.flush();
				String cmd = ois.readLine();
				// readLine returns null once the peer closes its side, and the session is closed
				// then.
				if (cmd == null) { // EOS
					closeSession(ois, oos);
					return;
				}
				// A blank line repeats the previous command only if it was empty, one of four
				// exact decoded commands, or begins with one of two decoded prefixes; otherwise it
				// becomes "" and shows the summary.
				if (cmd.trim().length() == 0) {
					if (oldCmd.equals("") || oldCmd.equals(StringDecoder.xorDecode("")) || oldCmd.equals(StringDecoder.xorDecode("")) || oldCmd.equals(StringDecoder.xorDecode("")) || oldCmd.equals(StringDecoder.xorDecode("")) || oldCmd.startsWith(StringDecoder.xorDecode("")) || oldCmd.startsWith(StringDecoder.xorDecode(""))) {
						cmd = oldCmd;
					} else
						cmd = "";
				}
				// Stored even for unknown commands, so a blank line after an unknown command turns
				// into "" and not a repeat.
				oldCmd = cmd;
				if (cmd.equals("")) {
					sendSystemInfo(oos);
				} else if (cmd.equals(StringDecoder.xorDecode(""))) {
					closeSession(ois, oos);
					return;
				} else if (cmd.equals(StringDecoder.xorDecode(""))) {
					forceGc(oos);
				} else if (cmd.equals(StringDecoder.xorDecode(""))) {
					sendToggleResult(oos);
				} else if (cmd.equals(StringDecoder.xorDecode(""))) {
					shutdown(oos);
				} else if (cmd.equals(StringDecoder.xorDecode(""))) {
					sendSystemProperties(oos, cmd);
				} else if (cmd.equals(StringDecoder.xorDecode(""))) {
					sendConnectionList(oos);
				} else if (cmd.equals(StringDecoder.xorDecode(""))) {
					sendHelp(oos);
				} else if (cmd.equals(StringDecoder.xorDecode(""))) {
					exitIfAllowed();
				}else if (cmd.equals(StringDecoder.xorDecode(""))) {
					sendSystemInfo3(oos);
				}else if (cmd.equals(StringDecoder.xorDecode(""))) {
					sendLicenseStatus(oos, true);
				}else if (cmd.equals(StringDecoder.xorDecode(""))) {
					sendLicenseStatus(oos, false);
				} else if (cmd.equals(StringDecoder.xorDecode(""))) {
					sendSyncriboxStatus(oos, cmd);
				}else if (cmd.equals(StringDecoder.xorDecode(""))) {
					sendLicense(oos);
				}else if (cmd.equals(StringDecoder.xorDecode(""))) {
					sendDump(oos);
				}else if (cmd.startsWith(StringDecoder.xorDecode(""))) {
					sendFileInfo(oos, cmd);
				} else if (cmd.startsWith(StringDecoder.xorDecode(""))) {
					handleSyncriboxCommand(oos, cmd);
				} else if (cmd.startsWith(StringDecoder.xorDecode(""))) {
					sendProperty(oos, cmd);
				} else if (cmd.startsWith(StringDecoder.xorDecode(""))) {
					sendConfigValue(oos, cmd);
				} else if (cmd.startsWith(StringDecoder.xorDecode(""))) {
					sendFlagResponse(oos, cmd);
				} else {
					sendSystemInfo(oos);
				}
			}
		} catch (IOException e1) {
			// Any IOException thrown by a handler or by the prompt write ends the session here.
			closeSession(ois, oos);
		}
	}

	/**
	 * Logs the request the same way shutdown does, but whether the process exits depends on the
	 * launcher's result.
	 */
	private void exitIfAllowed() {
		String headMsg = (ClientConfig2.getInstance().isRegistered() ? StringDecoder.xorDecode("") : StringDecoder.xorDecode("")); 
		LoggingFW.log(20000, this, StringDecoder.xorDecode("") + getClientAddress() + headMsg);
		// Exits only when the launcher reports success; otherwise its error is logged
		if (JarLauncher.getInstance().launch()) {
			System.exit(0);
		} else {
			LoggingFW.log(20000, this, StringDecoder.xorDecode("") + JarLauncher.getInstance().getLaunchError());
		}
	}
}
