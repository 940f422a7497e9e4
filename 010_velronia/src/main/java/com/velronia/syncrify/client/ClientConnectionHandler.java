/*
 * Serves one console connection for the sync client. It writes a status report on connect, then
 * loops: it writes a prompt, reads a line and dispatches it to a reply method that writes to the
 * same output stream and flushes. Most replies read the ClientStatusManager singleton; others read
 * DataDirectory, FileCacheRegistry, SyncriboxApp, ProcessLauncher or system properties. A blank
 * line repeats the previous command only when that command is in a fixed set, and unrecognised
 * input gets the status report again. End of input, the closing command or an I/O error closes the
 * connection, while one command always exits the JVM and another exits only when the process
 * launcher succeeds.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.net2.ConsoleSession;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.syncribox.SyncriboxApp;
import unnamed.StringDecoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Iterator;

public class ClientConnectionHandler extends ConsoleSession {
	/**
	 * Set once in the constructor; the two Syncribox commands act only when this equals
	 * SYNCBRIBOX.
	 */
	private ClientTypes.SSClientType clientType;
	
	/**
	 * Writes the reporter message of the status manager, or a fixed reply when
	 * there is none or the status manager is disabled.
	 * 
	 * @param out
	 * @throws IOException
	 */
	private void sendServerName(OutputStream out, String command) throws IOException {
		// Enabled is checked first, so the reporter message is read only from an enabled manager.
		if (!ClientStatusManager.getInstance().isEnabled()) {
			out.write(StringDecoder.decode("").getBytes());
		} else {
			String ssmsg = ClientStatusManager.getInstance().getReporterMessage();
			if (ssmsg == null) {
				out.write(StringDecoder.decode("").getBytes());
			} else {
				out.write(ssmsg.getBytes());
			}
		}
		// Flushed after every branch so the client sees the reply before the next prompt is
		// written.
		out.flush();
	}
	
	
	
	@Override
	protected void sendTimes(OutputStream out) {
		
		// The report is built in one buffer and written once; a write failure is logged rather
		// than thrown, so the command loop carries on.
		StringBuffer s = new StringBuffer(512);
		final String cr = "\r\n";

		s.append(cr);
		s.append(StringDecoder.decode("")).append(cr);
		s.append(StringDecoder.decode("")).append(FileUtil.formatDate(System.currentTimeMillis())).append(cr);
		s.append(StringDecoder.decode("")).append(FileUtil.formatDate(ClientStatusManager.getInstance().getTimestamp())).append(cr);
		s.append(StringDecoder.decode("")).append(FileUtil.getHostInfo()).append(cr);
		s.append(StringDecoder.decode("")).append(FileUtil.getOsInfo()).append(cr);
		s.append(StringDecoder.decode("")).append(FileUtil.getRuntimeInfo()).append(cr);
		s.append(StringDecoder.decode("")).append(System.getProperty(StringDecoder.decode(""))).append(cr);
		// Prints the warning count, then the sum of warnings and retries; for example, 2 warnings
		// and 3 retries print 2, then 5.
		s.append(StringDecoder.decode("")).
			append(ClientStatusManager.getInstance().getWarningCount()).
			append("").
			append(ClientStatusManager.getInstance().getWarningCount() +
				ClientStatusManager.getInstance().getRetryCount()).append(cr); 
		s.append(StringDecoder.decode("")).append(cr);
		
		// Job details are added only while the manager is enabled; otherwise a single fixed line
		// stands in their place.
		if (ClientStatusManager.getInstance().isEnabled()) {
			s.append(StringDecoder.decode("")).
				append(ClientStatusManager.getInstance().getMessage()).
				append(StringDecoder.decode("")).
				append(ClientStatusManager.getInstance().getCurrentStage()).
				append(StringDecoder.decode("")).
				append(ClientStatusManager.getInstance().getStageCount()).
				append(StringDecoder.decode("")).append(cr);	
			// The suffix after the skipped count is added only when not paused; a paused manager
			// appends empty text.
			s.append(StringDecoder.decode("")).
				append(ClientStatusManager.getInstance().getSkippedCount()).
				append(ClientStatusManager.getInstance().isPaused() ? 
						"" : 
							StringDecoder.decode("")).
				append(cr);
			s.append(StringDecoder.decode("")).
				append(ClientStatusManager.getInstance().getConsecutiveErrors()).
				append(cr);
			s.append(StringDecoder.decode("")).
				append(ClientStatusManager.getInstance().getErrorMessage()).append(cr);
			s.append(StringDecoder.decode("")).
				append(ClientStatusManager.getInstance().getTotalCount()).
				append(ClientStatusManager.getInstance().isPaused() ? 
						"" : 
							StringDecoder.decode("")).
				append(cr);
			s.append(StringDecoder.decode("")).
				append(ClientStatusManager.getInstance().getCompletedCount()).append(cr);
			s.append(StringDecoder.decode("")).
				append(ClientStatusManager.getInstance().getStatusText()).append(cr);
			// The progress figure is computed with the manager's own completed flag passed in.
			s.append(StringDecoder.decode("")).
				append(ClientStatusManager.getInstance().computeProgress(ClientStatusManager.getInstance().isCompleted())).
				append(StringDecoder.decode("")).append(cr);
			s.append(StringDecoder.decode("")).
				append(ClientStatusManager.getInstance().getAttempt()).append(cr);
			s.append(StringDecoder.decode("")).
				append(ClientStatusManager.getInstance().getSyncId()).append(cr);
			s.append(StringDecoder.decode("")).
				append(ClientStatusManager.getInstance().getServerName()).append(cr);
		} else {
			s.append(StringDecoder.decode("")).append(cr);
		}
		
		try {	
			out.write(s.toString().getBytes());
			out.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
		}
			
	}
		
	
	/**
	 * Writes the Syncribox sync name with no line terminator; for other client types nothing is
	 * written or flushed, so the client gets only the next prompt.
	 */
	private void sendBriboxData(OutputStream out, String cmd2execute) throws IOException {
		if (clientType == ClientTypes.SSClientType.SYNCBRIBOX) {
			String syncFolder = SyncriboxApp.getInstance().getSyncName(); 
			String z = syncFolder;
			out.write(z.getBytes());
			
			out.flush();
		}
	}
		
	
	/**
	 * Exits the application once the process launcher succeeds; otherwise logs
	 * the launcher's error and keeps running.
	 */
	private void handleShutdown() {
		String s;

		// Only the log suffix depends on whether the manager is enabled.
		if (ClientStatusManager.getInstance().isEnabled()) {
			s = StringDecoder.decode("");
		} else {
			s = StringDecoder.decode("");
		}

		LoggingFW.log(20000, this,
				StringDecoder.decode("")
						+ getRemoteAddress() + s);

		// The JVM exits with status 0 only after launch() returns true; on failure the error is
		// logged, the session keeps running and nothing is written to the client.
		if (ProcessLauncher.getInstance().launch()) {
			System.exit(0);
		} else {
			LoggingFW.log(20000, this, StringDecoder.decode("") + ProcessLauncher.getInstance().getLastError());
		}
	}

	
	/**
	 * Lines here end with FileUtil.LINE_END rather than the CRLF used by sendTimes.
	 */
	private void sendSystemProperties(OutputStream out) {
		StringBuffer s;
		
		(s = new StringBuffer())
				.append(StringDecoder.decode("")).append(
						DataDirectory.getInstance().getInstallDir()).append(FileUtil.LINE_END);
		
		s.append(StringDecoder.decode("")).append(
					DataDirectory.getInstance().getDataDir()).append(FileUtil.LINE_END);

		s
				.append(StringDecoder.decode("")).append(
						System.getProperty(StringDecoder.decode(""))).append(FileUtil.LINE_END);
		s
				.append(StringDecoder.decode("")).append(
						System.getProperty(StringDecoder.decode("")))
				.append(FileUtil.LINE_END);

		s.append(StringDecoder.decode(""))
				.append(
						System.getProperty(StringDecoder.decode("")))
				.append(FileUtil.LINE_END);
	
		s.append(StringDecoder.decode("")).
			append(FileUtil.join(File.listRoots(), StringDecoder.decode(""))).
			append(FileUtil.LINE_END);
		
		// An extra line describing the SyncrifyService source is added only when
		// OsDetector.isCategoryOne() holds.
		if (OsDetector.isCategoryOne()) {
			BaseSyncSource bss = new BaseSyncSource();
			s.append(StringDecoder.decode("")).
			append(bss.describe(BaseSyncSource.ProgSource4Plist.SyncrifyService)).
			append(FileUtil.LINE_END);
		}
		
		try {
			out.write(s.toString().getBytes());
			out.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
		}

	}

	
	private void handleBriboxRequest(OutputStream out, String cmd2execute) throws IOException {
		if (clientType != ClientTypes.SSClientType.SYNCBRIBOX) {
			// Ignore. This is not Syncribox
			return;
		}
		
		// Strips the command prefix by its decoded length, which relies on handleInput having
		// matched this line with startsWith on the same prefix.
		cmd2execute = cmd2execute.substring(StringDecoder.decode("").length()); 
		
		String z;
		// A missing Syncribox app is the only case that replies before any argument handling.
		if (SyncriboxApp.getInstance() == null) {
			z = StringDecoder.decode("");
			out.write(z.getBytes());
			out.flush();
		} else if(cmd2execute == null || cmd2execute.trim().isEmpty()) {
			SyncriboxApp.getInstance().setSyncFolders(null, null);
		} else {
			// The first two arguments are passed as the folder pair; a null result gets a fixed
			// reply and any other result is sent as it is.
			CommandLine cl = new CommandLine(cmd2execute, "");
			z = SyncriboxApp.getInstance().setSyncFolders(cl.getArgument(0), cl.getArgument(1));
			if (z == null) {
				z = StringDecoder.decode("");
				out.write(z.getBytes());
			} else {
				out.write(z.getBytes());
			}
			out.flush();
		}
	}
	
	
	/**
	 * Replies according to whether the status manager is enabled and whether
	 * its reporter could be released.
	 * 
	 * @param out
	 * @throws IOException
	 */
	private void sendAckStatus(OutputStream out, String command) throws IOException {
		if (!ClientStatusManager.getInstance().isEnabled()) {
			out.write(StringDecoder.decode("").getBytes());
		} else {
			// The reply depends on whether releaseReporter() reports success.
			if (ClientStatusManager.getInstance().releaseReporter()) {
				out.write(StringDecoder.decode("").getBytes());
			} else {
				out.write(StringDecoder.decode("").getBytes());
			}
		}
		out.flush();
	}
	


	private void sendListing(OutputStream out) {
		StringBuffer s = new StringBuffer();
		
		int count = 0;
		// Each registry entry is cast to ClientRecord and written through its toString(), one per
		// CRLF-terminated line, while being counted.
		for(Iterator i=FileCacheRegistry.getInstance().entryIterator();i.hasNext(); ) {
			ClientRecord fcr = (ClientRecord)i.next();
			s.append(StringDecoder.decode(""));
			count++;
			s.append(fcr.toString()).append("\r\n");
		} 
	
		// The footer is written even when the registry is empty, and then it reports a count of 0.
		s.append(StringDecoder.decode(""));
		s.append(StringDecoder.decode("")+ count);
		s.append(StringDecoder.decode(""));
				
		try {
			out.write(s.toString().getBytes());
			out.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
		}
	}
	
	
	private void sendCheckResult(OutputStream out, boolean noExit) throws IOException {
		SystemPropertySourceList plist;
		String s;

		plist = new SystemPropertySourceList();
		
		// On success, the reply depends on noExit; on failure, the list's last error is appended.
		// Write failures are not caught here, so they reach handleInput, which closes the
		// connection.
		if (plist.execute(noExit)) {
			if (noExit) {	
				s = StringDecoder.decode("");
			} else {
				s = StringDecoder.decode("");
			}
		} else {
			s = StringDecoder.decode("") + plist.getLastError();
		}
		out.write(s.getBytes());
		out.flush();
	}
	
	
	@Override
	protected void sendStatus(OutputStream out) {
		StringBuffer sb = new StringBuffer(512);
		final String cr = "\r\n";

		// appendInfo fills the buffer first, so its text comes before the seven fixed lines.
		appendInfo(sb);

		sb.append(StringDecoder.decode("")).append(cr);
		sb.append(StringDecoder.decode("")).append(cr);
		sb.append(StringDecoder.decode("")).append(cr);
		sb.append(StringDecoder.decode("")).append(cr);
		sb.append(StringDecoder.decode("")).append(cr);
		sb.append(StringDecoder.decode("")).append(cr);
		sb.append(StringDecoder.decode("")).append(cr);

		try {	
			out.write(sb.toString().getBytes());
			out.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
		}
	}
	
	
	
	private void handleEnableFlag(OutputStream out) {
		String s;
		
		try {
			// The running flag is set only when the manager is enabled; the client gets a reply
			// either way.
			if (ClientStatusManager.getInstance().isEnabled()) {
				ClientStatusManager.getInstance().setRunning(true);
				s = StringDecoder.decode("");
				out.write(s.getBytes());
			} else {
				s = StringDecoder.decode("");
				out.write(s.getBytes());
			}
			out.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
		}
		
	}
	

	
	@Override
	protected void handleInput(BufferedReader in, OutputStream out) {
		String s;
		String lastcmd = "";
		
		// The status report goes out before the first prompt.
		sendTimes(out);	
		try {
			while(true) {
				// The inherited closed flag is checked on every pass, so the session can be ended
				// from outside between commands.
				if (closed) { break; }
				
				// Send entry prompt 
				out.write(StringDecoder.decode("").getBytes());
				out.flush();
			
				// readLine returns null at end of stream, which is treated like a closing command.
				if ((s = in.readLine()) == null) {
					closeConnection(in, out);
					break;
				}
				// A blank line is replaced by the previous command only if it equals one of five
				// values or starts with one of two prefixes; otherwise it becomes empty text and
				// gets the status report.
				if (s.trim().length() == 0) {
					// An empty line repeats the previous command if it is one of these
					if (lastcmd.equals("")) {
						s = lastcmd;
					} else if (lastcmd.equals(StringDecoder.decode(""))) {
						s = lastcmd;
					} else if (lastcmd.equals(StringDecoder.decode(""))) {
						s = lastcmd;
					} else if (lastcmd.equals(StringDecoder.decode(""))) {
						s = lastcmd;
					} else if (lastcmd.equals(StringDecoder.decode(""))) {
						s = lastcmd;
					} else if (lastcmd.startsWith(StringDecoder.decode(""))) {
						s = lastcmd;
					} else if (lastcmd.startsWith(StringDecoder.decode(""))) {
						s = lastcmd;
					} else {
						s = "";
					}
				}
				// lastcmd stores the line after substitution, so a run of blank lines keeps
				// repeating the same command.
				lastcmd = s;
			
				// Exact matches are tested before prefix matches, so any line equal to one of the
				// exact commands is never taken by a prefix branch.
				if (s.equals("")) {
					sendTimes(out);
				} else if (s.equals(StringDecoder.decode(""))) {
					closeConnection(in, out);
					break;
				} else if (s.equals(StringDecoder.decode(""))) {
					runGc(out);
				} else if (s.equals(StringDecoder.decode(""))) {
					handleEnableFlag(out);
				} else if (s.equals(StringDecoder.decode(""))) {
					handleExit(out);
				} else if (s.equals(StringDecoder.decode(""))) {
					sendPropertiesFile(out, s);
				} else if (s.equals(StringDecoder.decode(""))) {
					sendListing(out);
				} else if (s.equals(StringDecoder.decode(""))) {
					sendStatus(out);
				} else if (s.equals(StringDecoder.decode(""))) {
					handleShutdown();
				} else if (s.equals(StringDecoder.decode(""))) {
					sendSystemProperties(out);
				} else if (s.equals(StringDecoder.decode(""))) {
					sendCheckResult(out, true);
				} else if (s.equals(StringDecoder.decode(""))) {
					sendCheckResult(out, false);
				} else if (s.equals(StringDecoder.decode(""))) {
					sendBriboxData(out, s);
				} else if (s.equals(StringDecoder.decode(""))) {
					sendBanner(out);
				} else if (s.equals(StringDecoder.decode(""))) {
					sendTempFile(out);
				} else if (s.startsWith(StringDecoder.decode(""))) {
					sendFileInfo(out, s);
				} else if (s.startsWith(StringDecoder.decode(""))) {
					handleBriboxRequest(out, s);
				} else if (s.startsWith(StringDecoder.decode(""))) {
					sendProperty(out, s);
				} else if (s.startsWith(StringDecoder.decode(""))) {
					sendServerName(out, s);
				} else if (s.startsWith(StringDecoder.decode(""))) {
					sendAckStatus(out, s);
				} else {
					sendTimes(out);
				}
			}
		} catch (IOException e) {
			// An IOException from any handler that throws ends the loop and closes the connection.
			closeConnection(in, out);
		}
	}
	
	
	/**
	 * The socket goes to ConsoleSession; the client type is kept for the Syncribox checks.
	 */
	public ClientConnectionHandler(Socket s, ClientTypes.SSClientType clientType) {
		super(s);
		this.clientType = clientType;
	}
	
	
	private void handleExit(OutputStream out) {
		String s;
		
		if (ClientStatusManager.getInstance().isEnabled()) {
			s = StringDecoder.decode("");
		} else {
			s = StringDecoder.decode("");
		}
		LoggingFW.log(20000, this, StringDecoder.decode("")+ getRemoteAddress()+s);

		// Exits unconditionally with status 0 after logging the remote address, and writes no
		// reply to the client.
		System.exit(0);
	}
}
