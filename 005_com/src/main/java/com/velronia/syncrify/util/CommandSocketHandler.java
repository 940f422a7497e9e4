/*
 * Runs a line-based operator console over a socket, writing each reply straight to the
 * connection's output stream as plain text. processCommands sends a status report first, then
 * loops: it writes a prompt, reads one line, matches it against a fixed set of command words and
 * calls one handler per match. Most handlers are read-only reports built from singletons such as
 * SessionRegistry, BackupManager, DRMonitor and DownloadCounter. quit, verifyAndReportCount and
 * stopServices first check that clientAddress() is non-null and local, and refuse otherwise.
 * handleClientSelection hands the same reader and writer to a nested per-client console until the
 * operator leaves it.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.server.CommandHandler;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.NetAddresses;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.commons.util.servers.ServerRegistry;
import com.velronia.sradef.BootLoader;
import com.velronia.sradef.util.DefaultSessionListener;
import com.velronia.sradef.util.EndOfDayRunner;
import com.velronia.sradef.util.RequestTracker;
import com.velronia.sradef.util.ShutdownManager;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.backup.BackupManager;
import com.velronia.syncrify.backup.DRMonitor;
import com.velronia.syncrify.backup.FileProgress;
import com.velronia.syncrify.backup.OperationStats;
import com.velronia.syncrify.backup.TransferTask;
import com.velronia.syncrify.bean.ActiveClientBean;
import com.velronia.syncrify.d.ActiveClientRegistry;
import com.velronia.syncrify.d.LockRegistry;
import com.velronia.syncrify.protocol.FileSnapshot;
import com.velronia.syncrify.server.ClientSyncSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import unnamed.StringDecoder;

/**
 * Each instance serves one socket given to the base class. Its handlers write CRLF-terminated
 * lines encoded with String.getBytes(), which uses the platform default charset.
 */
public class CommandSocketHandler extends CommandHandler {
	/**
	 * Read only by stopService. While it is true, stopService writes a notice and starts no backup
	 * run.
	 */
	private boolean shutdownRequested = false;

	/**
	 * Builds the whole report in one buffer and writes it once, so a client never sees half a
	 * report. An IOException is logged and not thrown, so a failed write cannot end the command
	 * loop from here.
	 */
	@Override
	protected void sendStatus(OutputStream os) {
		StringBuffer sb = new StringBuffer(512);
		String crlf = "\r\n";
		String host = StringDecoder.xorDecode("");

		// The report starts with the handler's start time and the current time, both run through
		// CommonUtil.formatTime, followed by the version, session ids and the active and total
		// session counts.
		sb.append(StringDecoder.xorDecode("")).append(CommonUtil.formatTime(startTime)).append(crlf);
		sb.append(StringDecoder.xorDecode("")).append(CommonUtil.formatTime(System.currentTimeMillis())).append(crlf);
		sb.append(StringDecoder.xorDecode("")).append(VersionManager.getInstance().getFullVersion()).append(crlf);
		sb.append(StringDecoder.xorDecode("")).append(SessionRegistry.getInstance().listSessionIds()).append(crlf);
		sb.append(StringDecoder.xorDecode("")).append(DefaultSessionListener.getActiveSessions()).append(StringDecoder.xorDecode("")).append(DefaultSessionListener.getTotalSessions()).append(crlf);
		sb.append(StringDecoder.xorDecode("")).append(CommonUtil.freeMemoryMb()).append(crlf);
		sb.append(StringDecoder.xorDecode("")).append(CommonUtil.getTotalMemoryMb()).append(crlf);
		sb.append(StringDecoder.xorDecode("")).append(CommonUtil.getMaxMemoryMb()).append(crlf);

		// When no pool exists a placeholder line replaces the figures, so the pool getters are
		// only called on a non-null instance. The pool line shows size, available count and
		// checkout count in that order.
		if (ConnectionPool.getInstance() == null)
			sb.append(StringDecoder.xorDecode("")).append(StringDecoder.xorDecode("")).append(crlf);
		else {
			sb.append(StringDecoder.xorDecode("")).append(StringDecoder.xorDecode("")).append(ConnectionPool.getInstance().getPoolSize()).append(StringDecoder.xorDecode(""))
			.append(ConnectionPool.getInstance().countAvailable()).append(StringDecoder.xorDecode(""))
			.append(ConnectionPool.getInstance().getCheckoutCount()).append(crlf);
		}

		sb.append(StringDecoder.xorDecode("")).append(crlf);
		// Counts only non-null jobs, so the fallback line is written when the map is empty or
		// every value is null.
		int i = 0;
		sb.append(StringDecoder.xorDecode("")).append(crlf);
		Map jobs = SessionRegistry.getInstance().getSessions();
		for (Iterator it = jobs.keySet().iterator(); it.hasNext();) {
			Integer threadId = (Integer) it.next();
			SyncJob job = (SyncJob) jobs.get(threadId);
			// Each listed job gives one line with its thread id and its last result.
			if (job != null) {
				sb.append(StringDecoder.xorDecode("")).append(threadId).append(StringDecoder.xorDecode("")).append(job.getLastResult()).append(crlf);
				i++;
			}
		}
		if (i == 0)
			sb.append(StringDecoder.xorDecode("")).append(crlf);
		sb.append(StringDecoder.xorDecode("")).append(crlf);

		// The server list ends the report, with each entry prefixed by the same host string.
		sb.append(crlf).append(StringDecoder.xorDecode("")).append(formatServerList(host)).append(crlf);

		try {
			os.write(sb.toString().getBytes());
			os.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
		}
	}

	/**
	 * Runs until the peer closes the stream, asks to leave or a write fails. Each exit path calls
	 * closeStreams before returning.
	 */
	@Override
	protected void processCommands(BufferedReader br, OutputStream os) {
		sendStatus(os);
		String line = "";
		String temp = "";

		// The prompt is written and flushed before each readLine, so the client knows when the
		// console is waiting for input.
		while (true) {
			try {
				os.write(StringDecoder.xorDecode("").getBytes());
				os.flush();

				// A null from readLine means the peer closed its side.
				if ((temp = br.readLine()) == null) {
					closeStreams(br, os);
					return;
				}

				if (temp.trim().length() == 0) // Repeat the previous command when the input is blank
					temp = line;
				// line keeps the last command taken. For example, entering a command and then an
				// empty line runs that command again.
				line = temp;

				// An empty line only reaches here when no command has been taken yet, because line
				// starts as "". In that case the status report is sent again.
				if (line.equals(""))
					sendStatus(os);

				else if (line.equals(StringDecoder.xorDecode(""))) {
					closeStreams(br, os);
					return;
				}

				else if (line.equals(StringDecoder.xorDecode("")))
					sendMemoryStats(os);

				else if (line.equals(StringDecoder.xorDecode("")))
					quit(os);

				else if (line.equals(StringDecoder.xorDecode("")))
					verifyAndReportCount(os);

				else if (line.equals(StringDecoder.xorDecode("")))
					timeRefresh(os);

				else if (line.equals(StringDecoder.xorDecode("")))
					resetCache(os);

				else if (line.equals(StringDecoder.xorDecode("")))
					writeVersionInfo(os);

				else if (line.equals(StringDecoder.xorDecode("")))
					writeDetailedStatus(os);

				else if (line.equals(StringDecoder.xorDecode("")))
					sendHelp(os);

				else if (line.equals(StringDecoder.xorDecode("")))
					writeConfig(os);

				else if (line.equals(StringDecoder.xorDecode("")))
					writeListing(os);

				else if (line.equals(StringDecoder.xorDecode("")))
					writeSessionsSafely(os);

				else if (line.equals(StringDecoder.xorDecode("")))
					writeSessions(os);

				else if (line.equals(StringDecoder.xorDecode("")))
					writeDump(os);

				else if (line.equals(StringDecoder.xorDecode("")))
					stopService(os);

				else if (line.equals(StringDecoder.xorDecode("")))
					sendBanner(os);

				else if (line.equals(StringDecoder.xorDecode("")))
					sendBannerFile(os);

				else if (line.equals(StringDecoder.xorDecode("")))
					sendStateFlag(os, line);

				else if (line.equals(StringDecoder.xorDecode("")))
					handleClientSelection(br, os);

				else if (line.equals(StringDecoder.xorDecode("")))
					stopServices(os);

				else if (line.equals(StringDecoder.xorDecode("")))
					restartServer(os);

				else if (line.equals(StringDecoder.xorDecode("")))
					writeCounters(os);

				else if (line.equals(StringDecoder.xorDecode("")))
					clearAndListCounters(os);

				else if (line.equals(StringDecoder.xorDecode("")))
					writeMessage(os);

				else {
					// Unmatched input is echoed back with a suffix instead of being rejected
					// silently.
					os.write((line + StringDecoder.xorDecode("")).getBytes());
					os.flush();
				}
			} catch (IOException e) {
				// Any IOException inside a handler that declares it ends the whole session, not
				// just that command.
				closeStreams(br, os);
				LoggingFW.log(20000, this, StringDecoder.xorDecode("") + e.getMessage());
				return;
			}
		}
	}

	/**
	 * Exit the server
	 */
	@Override
	protected void quit(OutputStream os) {
		// The exit is only allowed for a local peer. A null address or a non-local one gets a
		// written refusal, and a non-local one is also logged with its address. System.exit(0)
		// then ends the whole JVM, not just this session.
		try {
			String host = clientAddress();
			if (host == null) {
				os.write(StringDecoder.xorDecode("").getBytes());
				return;
			}

			if (NetAddresses.isLocalHost(host.toString()) == false) {
				os.write(StringDecoder.xorDecode("").getBytes());
				LoggingFW.log(30000, this, StringDecoder.xorDecode("") + host + StringDecoder.xorDecode(""));
				return;
			}

			LoggingFW.log(20000, this, StringDecoder.xorDecode("") + host);
			System.exit(0);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	/**
	 * Returns a header naming host, then one line per registered server, each prefixed by host.
	 * For example, two servers give three parts: the header and two prefixed lines.
	 */
	private String formatServerList(String host) {
		List list = ServerRegistry.getInstance().getServers();
		StringBuffer sb = new StringBuffer(255);

		sb.append(StringDecoder.xorDecode("")).append(host).append(StringDecoder.xorDecode(""));

		for (int i = 0; i < list.size(); i++) {
			sb.append(host).append(((String) list.get(i)).toString()).append("\r\n");
		}
		return sb.toString();
	}

	/**
	 * Lists the tasks from activeTaskIterator numbered from 1, one per line, using each task's
	 * toString.
	 */
	private void writeSessions(OutputStream os) throws IOException {
		TransferTask task;
		String str;
		int counter = 0;

		Iterator it = BackupManager.getInstance().activeTaskIterator();
		os.write(StringDecoder.xorDecode("").getBytes());
		while (it.hasNext()) {
			task = (TransferTask) it.next();
			str = (++counter) + StringDecoder.xorDecode("") + task.toString() + "\r\n";
			os.write(str.getBytes());
		}
		os.flush();
	}

	/**
	 * Prints the active clients numbered from 1 and reads choices until one is below 1, above the
	 * list size or not a number. Any of these returns to the main loop. A valid choice opens
	 * runClientConsole, and when that returns the prompt here waits for another number.
	 */
	private void handleClientSelection(BufferedReader br, OutputStream os) throws IOException {
		List clients = ActiveClientRegistry.getInstance().getActiveClients();
		String text;
		for (int i = 0; i < clients.size(); i++) {
			text = "";
			// The extra marker text is added only when LockRegistry.refresh reports true for the
			// client's key.
			if (LockRegistry.getInstance().refresh(((ActiveClientBean) clients.get(i)).getClientPK(), false) == true)
				text = StringDecoder.xorDecode("");
			os.write(((i + 1) + StringDecoder.xorDecode("") + ((ActiveClientBean) clients.get(i)).getClientHostName() + StringDecoder.xorDecode("") +
					((ActiveClientBean) clients.get(i)).getUserId() + StringDecoder.xorDecode("") + text + "\r\n").getBytes());
		}

		os.write(StringDecoder.xorDecode("").getBytes());
		os.flush();

		String str;
		while ((str = br.readLine()) != null) {
			try {
				int memberNumber = Integer.parseInt(str);
				if (memberNumber < 1) // Return when a number below 1 is chosen
					return;
				if (memberNumber > clients.size()) // Return when a number exceeding the members is chosen.
					return;

				// Clients whose build number is below 737 get a message and no console, and the
				// loop goes on reading numbers.
				if (((ActiveClientBean) clients.get(memberNumber - 1)).getClientBuildNumber() < 737) {
					os.write(StringDecoder.xorDecode("").getBytes());
					os.flush();
				} else {
					runClientConsole(br, os, ((ActiveClientBean) clients.get(memberNumber - 1)).getClientPK());
				}
			} catch (NumberFormatException e) { // Stop when the input is not a number
				return;
			}
		}
	}

	/**
	 * Takes a lock through LockRegistry for the chosen client, then repeats the menu prompt for
	 * each command. An empty line asks the client for its status. One command reads a path on the
	 * next line and lists the snapshots returned for it. Another, matched without regard to case,
	 * returns to the caller.
	 */
	private void runClientConsole(BufferedReader br, OutputStream os, String id) throws IOException {
		String line;
		os.write(StringDecoder.xorDecode("").getBytes());
		LockRegistry.getInstance().acquire(id, StringDecoder.xorDecode(""), false);
		String pre = StringDecoder.xorDecode("") + "\r\n" + StringDecoder.xorDecode("") + "\r\n" + StringDecoder.xorDecode("") + "\r\n\r\n" + StringDecoder.xorDecode("");

		while (true) {
			os.write(pre.getBytes());
			os.flush();

			// A closed stream leaves the nested console, and the caller's readLine then also sees
			// the end of the stream.
			if ((line = br.readLine()) == null) {
				return;
			} else if (line.equals("")) {
				try {
					os.write(ActiveClientRegistry.getInstance().requestStatus(id).getBytes());
					os.flush();
				} catch (VelroniaException e) {
					// A failed status request is reported to the operator with the exception
					// message, and the console stays open.
					os.write(new StringBuilder(StringDecoder.xorDecode("")).append(e.getMessage()).toString().getBytes());
					os.flush();
				}
			} else if (line.equals(StringDecoder.xorDecode(""))) {
				os.write(StringDecoder.xorDecode("").getBytes());
				os.flush();
				// The path is read as the next raw line. It is passed on untrimmed, and it is null
				// if the stream has ended.
				String path = br.readLine();
				try {
					Iterator it = ActiveClientRegistry.getInstance().fetchFileListing(id, path, 100003).iterator();
					while (it.hasNext())
						os.write((((FileSnapshot) it.next()).toString() + "\r\n").getBytes());
					os.flush();
				} catch (VelroniaException e) {
					os.write(e.getMessage().getBytes());
					os.flush();
				}
			} else if (line.equalsIgnoreCase(StringDecoder.xorDecode("")))
				return;
		}
	}

	/**
	 * Writes one block per non-null job: thread id, label, backup and check times, progress, pass,
	 * file totals, server, directory, error level and last result. Each block ends with a
	 * separator line, and a fallback line is written when no job was listed. Write errors are
	 * logged, as in sendStatus.
	 */
	protected void writeDetailedStatus(OutputStream os) {
		StringBuffer sb = new StringBuffer(512);
		String crlf = "\r\n";

		sb.append(StringDecoder.xorDecode("")).append(crlf);

		int i = 0;
		Map jobs = SessionRegistry.getInstance().getSessions();
		for (Iterator it = jobs.keySet().iterator(); it.hasNext();) {
			Integer threadId = (Integer) it.next();
			SyncJob job = (SyncJob) jobs.get(threadId);
			if (job != null) {
				sb.append(StringDecoder.xorDecode("")).append(threadId).append(crlf);
				sb.append(StringDecoder.xorDecode("")).append(job.getLabel()).append(crlf);
				sb.append(StringDecoder.xorDecode("")).append(CommonUtil.formatTime(job.getLastBackupTime())).append(crlf);
				sb.append(StringDecoder.xorDecode("")).append(CommonUtil.formatTime(job.getLastCheckTime())).append(crlf);
				sb.append(StringDecoder.xorDecode("")).append(job.getProgressPercent()).append(crlf);
				sb.append(StringDecoder.xorDecode("")).append(job.getPassDescription()).append(crlf);
				sb.append(StringDecoder.xorDecode("")).append(job.getTotalFiles()).append(crlf);
				sb.append(StringDecoder.xorDecode("")).append(job.getProcessedCount()).append(crlf);
				sb.append(StringDecoder.xorDecode("")).append(job.getServerName()).append(crlf);
				sb.append(StringDecoder.xorDecode("")).append(job.getCurrentDir()).append(crlf);
				sb.append(StringDecoder.xorDecode("")).append(job.getErrorLevel()).append(crlf);
				sb.append(StringDecoder.xorDecode("")).append(job.getLastResult()).append(crlf);
				sb.append(StringDecoder.xorDecode("")).append(crlf);
				i++;
			}
		}
		if (i == 0)
			sb.append(StringDecoder.xorDecode("")).append(crlf);

		try {
			os.write(sb.toString().getBytes());
			os.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
		}
	}

	/**
	 * Starts every backup through BackupManager.runAllAsync and returns without waiting for the
	 * runs to finish.
	 */
	private void stopService(OutputStream os) throws IOException {
		if (shutdownRequested) {
			os.write(StringDecoder.xorDecode("").getBytes());
			return;
		}

		LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
		BackupManager.getInstance().runAllAsync();
	}

	/**
	 * A first message is flushed before the restart call so the operator sees it while the call
	 * runs. The boolean result then chooses which of two closing messages is written.
	 */
	private void restartServer(OutputStream os) throws IOException {
		os.write(StringDecoder.xorDecode("").getBytes());
		os.flush();
		if (BootLoader.getInstance().restartTomcat()) {
			os.write(StringDecoder.xorDecode("").getBytes());
			os.flush();
		} else {
			os.write(StringDecoder.xorDecode("").getBytes());
			os.flush();
		}
	}

	/**
	 * Local-only, with the same address checks as quit. It clears the request statistics and
	 * writes the count that clearStats returns.
	 */
	private void verifyAndReportCount(OutputStream os) {
		String host;
		try {
			host = clientAddress();
			if (host == null) {
				os.write(StringDecoder.xorDecode("").getBytes());
				return;
			}

			if (NetAddresses.isLocalHost(host.toString()) == false) {
				os.write(StringDecoder.xorDecode("").getBytes());
				LoggingFW.log(30000, this, StringDecoder.xorDecode("") +
						host + StringDecoder.xorDecode(""));
				return;
			}

			LoggingFW.log(20000, this, StringDecoder.xorDecode("") + host);
			int count = RequestTracker.getInstance().clearStats();
			os.write((StringDecoder.xorDecode("") + count + StringDecoder.xorDecode("")).getBytes());
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	/**
	 * Runs the end-of-day routine on this thread and writes nothing back, so the client only sees
	 * the next prompt once the routine finishes.
	 */
	private void resetCache(OutputStream os) {
		EndOfDayRunner.getInstance().runEndOfDay();
	}

	/**
	 * Writes whatever text purgeStaleJobs returns. If it returns an empty string, nothing but the
	 * next prompt is shown.
	 */
	private void writeConfig(OutputStream os) throws IOException {
		os.write(SessionRegistry.getInstance().purgeStaleJobs().getBytes());
	}

	/**
	 * Lists each entry from DRMonitor numbered from 1, then a summary line with the number listed
	 * and DRMonitor's own counter. The two numbers can be compared to check the listing against
	 * the monitor's count.
	 */
	private void writeListing(OutputStream os) throws IOException {
		int counter = 0;
		FileProgress fp;
		String str;
		Iterator it = DRMonitor.getInstance().entryIterator();
		os.write(StringDecoder.xorDecode("").getBytes());
		while (it.hasNext()) {
			fp = (FileProgress) it.next();
			str = (++counter) + " " + fp.toString() + "\r\n";
			os.write(str.getBytes());
		}
		os.write((StringDecoder.xorDecode("") + counter +
				StringDecoder.xorDecode("") +
				DRMonitor.getInstance().getCounter() + StringDecoder.xorDecode("")).getBytes());
	}

	/**
	 * Reports three static instance counts, each on its own line.
	 */
	private void writeVersionInfo(OutputStream os) throws IOException {
		String crlf = "\r\n";
		String v = StringDecoder.xorDecode("") + FileTransferState.instanceCount + crlf;
		v += StringDecoder.xorDecode("") + SyncJob.instanceCount + crlf;
		v += StringDecoder.xorDecode("") + ClientSyncSession.activeCount;
		v += crlf;
		os.write(v.getBytes());
	}

	/**
	 * Toggles the flag first and then reports the state it now has. The incoming str is replaced
	 * before use, and two calls in a row bring the flag back to where it started.
	 */
	private void sendStateFlag(OutputStream os, String str) throws IOException {
		SyncriBoxManager.getInstance().toggleEnabled();
		str = SyncriBoxManager.getInstance().isEnabled() ? StringDecoder.xorDecode("") : StringDecoder.xorDecode("");
		os.write(str.getBytes());
		os.flush();
	}

	/**
	 * Times ServerRegistry.reload on this thread and writes the elapsed milliseconds.
	 */
	private void timeRefresh(OutputStream os) throws IOException {
		long start = System.currentTimeMillis();
		ServerRegistry.getInstance().reload();
		os.write((StringDecoder.xorDecode("") + (System.currentTimeMillis() - start) + "\r\n").getBytes());
	}

	/**
	 * Clears the table that getCounters returns and then lists it, so the listing shows only what
	 * that table holds after the clear.
	 */
	private void clearAndListCounters(OutputStream os) throws IOException {
		DownloadCounter.getInstance().getCounters().clear();
		writeCounters(os);
	}

	/**
	 * Writes the fourteen help lines as a single write. Like sendStatus, it logs a write failure
	 * instead of throwing.
	 */
	@Override
	public void sendHelp(OutputStream os) {
		StringBuffer sb = new StringBuffer(512);
		String crlf = "\r\n";

		sb.append(StringDecoder.xorDecode("")).append(crlf);
		sb.append(StringDecoder.xorDecode("")).append(crlf);
		sb.append(StringDecoder.xorDecode("")).append(crlf);
		sb.append(StringDecoder.xorDecode("")).append(crlf);
		sb.append(StringDecoder.xorDecode("")).append(crlf);
		sb.append(StringDecoder.xorDecode("")).append(crlf);
		sb.append(StringDecoder.xorDecode("")).append(crlf);
		sb.append(StringDecoder.xorDecode("")).append(crlf);
		sb.append(StringDecoder.xorDecode("")).append(crlf);
		sb.append(StringDecoder.xorDecode("")).append(crlf);
		sb.append(StringDecoder.xorDecode("")).append(crlf);
		sb.append(StringDecoder.xorDecode("")).append(crlf);
		sb.append(StringDecoder.xorDecode("")).append(crlf);
		sb.append(StringDecoder.xorDecode("")).append(crlf);

		try {
			os.write(sb.toString().getBytes());
			os.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
		}
	}

	/**
	 * Lists the tasks from queueIterator numbered from 1. Any Throwable during the listing is
	 * caught, and a line is written with its class, its message and the current queue size. The
	 * operator still gets an answer, and the entries written before the failure stay on the
	 * stream.
	 */
	private void writeSessionsSafely(OutputStream os) throws IOException {
		ListIterator it = BackupManager.getInstance().queueIterator();
		TransferTask task;
		int counter = 0;
		String str;

		os.write(StringDecoder.xorDecode("").getBytes());
		try {
			while (it.hasNext()) {
				task = (TransferTask) it.next();
				str = (++counter) + StringDecoder.xorDecode("") + task.toString() + "\r\n";
				os.write(str.getBytes());
			}
		} catch (Throwable e) {
			str = StringDecoder.xorDecode("") + e.getClass().getName() + StringDecoder.xorDecode("") + e.getMessage() + StringDecoder.xorDecode("") +
					BackupManager.getInstance().getQueueSize() + "\r\n";
			os.write(str.getBytes());
		}
		os.flush();
	}

	/**
	 * A null or empty dump from SyncTaskQueue is replaced by a fallback message, so the command
	 * always writes something.
	 */
	private void writeMessage(OutputStream os) throws IOException {
		String msg = SyncTaskQueue.getInstance().dumpTasks();
		if (msg == null || msg.isEmpty())
			msg = StringDecoder.xorDecode("");
		os.write(msg.getBytes());
		os.flush();
	}

	/**
	 * Package-private, so the handler is only built by classes in this package, which pass in the
	 * accepted socket.
	 */
	CommandSocketHandler(Socket socket) {
		super(socket);
	}

	/**
	 * Handles one extra command by running timeRefresh and returning true. Any other command
	 * returns false and is left unhandled here.
	 */
	protected boolean handleCommand(String command, BufferedReader bufferedReader, OutputStream outputStream) throws IOException {
		if (command.equals(StringDecoder.xorDecode(""))) {
			timeRefresh(outputStream);
			return true;
		}
		return false;
	}

	/**
	 * Writes DRMonitor's toString as is, with no line ending added.
	 */
	private void writeDump(OutputStream os) throws IOException {
		os.write(DRMonitor.getInstance().toString().getBytes());
	}

	/**
	 * Writes one line per key with its Integer count, then a total equal to the number of keys.
	 * For example, two keys give two lines and a total of 2.
	 */
	private void writeCounters(OutputStream os) throws IOException {
		int count = 0;
		Hashtable hash = DownloadCounter.getInstance().getCounters();
		Enumeration en = hash.keys();
		String agent;
		Integer counter;
		while (en.hasMoreElements()) {
			agent = (String) en.nextElement();
			counter = (Integer) hash.get(agent);
			os.write((agent + StringDecoder.xorDecode("") + counter + "\r\n").getBytes());
			count++;
		}
		os.write((StringDecoder.xorDecode("") + count + "\r\n").getBytes());
		os.flush();
	}

	/**
	 * Local-only, with the same checks as quit. It trims old backups first and only then asks
	 * ShutdownManager for a restart, passing the peer address along.
	 */
	private void stopServices(OutputStream os) throws IOException {
		String host = clientAddress();
		if (host == null) {
			os.write(StringDecoder.xorDecode("").getBytes());
			return;
		}

		if (NetAddresses.isLocalHost(host.toString()) == false) {
			os.write(StringDecoder.xorDecode("").getBytes());
			LoggingFW.log(30000, this, StringDecoder.xorDecode("") + host + StringDecoder.xorDecode(""));
			return;
		}

		LoggingFW.log(20000, this, StringDecoder.xorDecode("") + host);
		BackupManager.getInstance().trimOldBackups();
		ShutdownManager.getInstance().requestRestart(host);
	}
}
