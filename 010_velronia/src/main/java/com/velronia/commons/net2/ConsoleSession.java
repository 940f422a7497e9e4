/*
 * Serves a line-based text console over one client socket. start2 starts a thread that wraps the
 * socket streams and runs handleInput, which prompts, reads a line and matches it against a set of
 * commands. The loop ends when the client disconnects, a command closes the session, or the JVM
 * exits. Replies cover time and memory figures, a thread dump, garbage collection and a status
 * block. Subclasses extend it through processCommand, transform and appendInfo, and the closed
 * flag and socket field are shared between the loop and closeConnection.
 */
package com.velronia.commons.net2;

import com.velronia.commons.session.Session2;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.ThreadDumper;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Enumeration;

import unnamed.StringDecoder;

public class ConsoleSession implements Session2 {

	/**
	 * Set by closeConnection and checked at the top of each handleInput pass, so closing ends the
	 * loop.
	 */
	protected boolean closed;

	protected static final String	EMPTY		= "";
	protected static final String	EMPTY_ALT	= "";

	/**
	 * Set once when the class is initialized and shared by every session, so all connections
	 * report the same start time.
	 */
	public static final long startTime = System.currentTimeMillis();

	protected java.net.Socket socket;

	/**
	 * The time and memory figures are written before and after three garbage collection requests,
	 * so free memory can be compared. Write errors are ignored.
	 */
	protected void runGc(OutputStream out) {
		String gc0 = StringDecoder.decode(EMPTY);
		String gc1 = StringDecoder.decode(EMPTY);

		try {
			out.write(gc0.getBytes());
			sendTimes(out);
			System.gc();
			System.gc();
			System.gc();
			out.write(gc1.getBytes());
			sendTimes(out);
		} catch (IOException e) {
		}
	}

	protected boolean processCommand(String command, BufferedReader br, OutputStream out) throws IOException {
		// Hook for subclasses; returns true when the command was handled.
		return false;
	}

	protected void sendBanner(OutputStream out) throws IOException {
		out.write(ThreadDumper.dumpThreads().getBytes());
		out.flush();
	}

	/**
	 * closed is set first so handleInput stops. Reader, stream and socket close in that order
	 * inside one try, and socket is cleared in finally, so getRemoteAddress afterwards returns
	 * null.
	 */
	protected void closeConnection(BufferedReader br, OutputStream out) {

		try {
			this.closed = true;
			if (br != null)
				br.close();
			if (out != null)
				out.close();
			if (socket != null)
				socket.close();
		} catch (Exception ignore) {
		} finally {
			socket = null;
		}
	}

	/**
	 * Writes the thread dump into a temporary file from TempFileManager and sends the client that
	 * file's absolute path.
	 */
	protected void saveBannerToFile(OutputStream out) throws IOException {
		File tmp = TempFileManager.getInstance().createTempFileOnExit(StringDecoder.decode(""));
		FileOutputStream fos = new FileOutputStream(tmp);
		sendBanner(fos);
		fos.close();
		out.write(new StringBuilder(StringDecoder.decode(EMPTY)).append(tmp.getAbsolutePath()).toString().getBytes());
		out.flush();
	}

	/**
	 * appendInfo lets subclasses put their own lines first, and each label after them is followed
	 * by rank. A write failure is logged, not thrown.
	 */
	protected void sendStatus(OutputStream out) {
		StringBuffer status = new StringBuffer(512);
		String rank = EMPTY;
		appendInfo(status);
		status.append(StringDecoder.decode("")).append(rank);
		status.append(StringDecoder.decode("")).append(rank);

		status.append(StringDecoder.decode("")).append(rank);
		status.append(StringDecoder.decode("")).append(rank);
		status.append(StringDecoder.decode("")).append(rank);

		status.append(StringDecoder.decode("")).append(rank);
		status.append(StringDecoder.decode("")).append(rank);
		status.append(StringDecoder.decode("")).append(rank);
		status.append(StringDecoder.decode("")).append(rank);

		try {
			out.write(status.toString().getBytes());
			out.flush();
		} catch (IOException e1) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e1.getMessage()).toString());
		}
	}

	/**
	 * Logs the client's remote address and then ends the whole JVM with exit status 0, not just
	 * this session.
	 */
	protected void quit(OutputStream out) {
		LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(socket.getRemoteSocketAddress()).toString());
		System.exit(0);
	}

	/**
	 * Reading one byte shows the file can be opened and read. On failure the message and a CRLF go
	 * into errors and false is returned.
	 */
	protected boolean tryReadFile(File f, StringBuffer errors) throws IOException {
		try {
			FileInputStream fis = null;
			fis = new FileInputStream(f);
			fis.read();
			fis.close();
			return true;
		} catch (IOException e) {
			errors.append(e.getMessage()).append("\r\n");
			return false;
		}
	}

	protected void handleInput(BufferedReader br, OutputStream out) {

		sendTimes(out);

		String command;
		String previousCommand = EMPTY;

		try {
			while (true) {
				if (this.closed)
					break;

				out.write(StringDecoder.decode("").getBytes());
				out.flush();

				// readLine returns null once the client closes its side, which ends the session.
				command = br.readLine();
				if (command == null) {
					closeConnection(br, out);
					return;
				}
				if (command.trim().length() == 0) {
					// A blank line after an empty command stays empty;
					// otherwise the previous command is passed through transform().
					if (previousCommand.equals(EMPTY)) {
						command = EMPTY;
					} else {
						command = transform(previousCommand);
					}
				}
				// The stored value is the result, not the raw line, so the next blank line is
				// passed through transform again.
				previousCommand = command;
				// An empty command just reprints the time and memory report.
				if (command.equals(EMPTY)) {
					sendTimes(out);
					continue;

				} else if (command.equals(StringDecoder.decode(""))) {
					closeConnection(br, out);
					return;

				} else if (command.equals(StringDecoder.decode(""))) {
					// After the thread dump the method returns without closeConnection, so the
					// loop ends and the socket is left as it is.
					sendBanner(out);
					return;

				} else if (command.equals(StringDecoder.decode(""))) {
					runGc(out);
					continue;

				} else if (command.equals(StringDecoder.decode(""))) {
					quit(out);
					continue;

				} else if (command.equals(StringDecoder.decode(""))) {
					sendStatus(out);
					continue;

				} else if (processCommand(command, br, out)) {
					continue;

				} else {
					// Anything processCommand declines is echoed back with a suffix.
					out.write(new StringBuilder(command).append(StringDecoder.decode("")).toString().getBytes());
					out.flush();
				}
			}
		} catch (IOException e) {
			// Any read or write failure closes the connection.
			closeConnection(br, out);

		}
	}

	public ConsoleSession(Socket socket) {
		this.socket = socket;
		this.closed = false;
	}

	/**
	 * Writes each system property as key, separator, value and CRLF into a temporary file, then
	 * sends the client the file's path.
	 */
	protected void sendPropertiesFile(OutputStream out, String command) throws IOException {

		String key, value;
		Enumeration<Object> e = System.getProperties().keys();
		StringBuffer sb = new StringBuffer();

		while ((e.hasMoreElements())) {
			key = e.nextElement().toString();
			value = System.getProperty(key, StringDecoder.decode(""));
			sb.append(key).append(StringDecoder.decode("")).append(value).append("\r\n");
		}

		File tmp = File.createTempFile(StringDecoder.decode(""), null);
		String response = new StringBuilder(StringDecoder.decode("")).append(tmp.getAbsolutePath()).toString();

		FileUtil.writeFile(tmp, sb.toString());

		out.write(response.getBytes());
		out.flush();
	}

	/**
	 * Returns null when there is no socket, for example after closeConnection, or no remote
	 * address. An InetSocketAddress yields the numeric host address, such as 127.0.0.1.
	 */
	protected String getRemoteAddress() {
		if (this.socket == null)
			return null;
		SocketAddress remote = this.socket.getRemoteSocketAddress();
		if (remote == null)
			return null;
		if (remote instanceof InetSocketAddress) {
			InetSocketAddress inet = (InetSocketAddress) remote;
			return inet.getAddress().getHostAddress();
		}
		return remote.toString();
	}

	/**
	 * The first four characters of command are a prefix. With more, the trimmed rest is one key,
	 * so four characters plus " user.dir" looks up user.dir. Four characters or fewer list every
	 * property.
	 */
	protected void sendProperty(OutputStream out, String command) throws IOException {
		String key, value, response;

		if (command.length() > 4) {
			key = command.substring(4).trim();
			value = System.getProperty(key);
			if (value == null) {
				value = StringDecoder.decode("");
				response = new StringBuilder(StringDecoder.decode("")).append(key).append(value).append("\r\n").toString();
			} else {
				response = new StringBuilder(key).append(StringDecoder.decode("")).append(value).append("\r\n").toString();
			}
			out.write(response.getBytes());
			out.flush();
			return;
		}

		Enumeration<Object> e = System.getProperties().keys();
		while (e.hasMoreElements()) {
			key = e.nextElement().toString();
			value = System.getProperty(key, StringDecoder.decode(""));
			command = new StringBuilder(key).append(StringDecoder.decode("")).append(value).append("\r\n").toString();
			out.write(command.getBytes());
		}
		out.flush();
	}

	/**
	 * Empty hook that subclasses override to add lines at the start of the status reply.
	 */
	protected void appendInfo(StringBuffer status) {
	}

	/**
	 * Each session gets its own thread, so the caller returns immediately.
	 */
	@Override
	public void start2() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				runSession();
			}
		};
		Thread thread = new Thread(r);
		thread.start();
	}

	/**
	 * Output is buffered in 255-byte chunks, so every reply path flushes. If the streams cannot be
	 * opened, the error is logged and only the socket is closed.
	 */
	protected void runSession() {
		InputStream in = null;
		OutputStream out = null;
		BufferedReader reader = null;
		try {
			in = this.socket.getInputStream();
			reader = new BufferedReader(new InputStreamReader(in));

			out = this.socket.getOutputStream();
			out = new BufferedOutputStream(out, 255);
		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			closeConnection(null, null);
			return;
		}

		try {
			handleInput(reader, out);
		} catch (Exception e1) {
			LoggingFW.log(40000, this, e1.getMessage(), e1);
		}
	}

	/**
	 * Reports the current time, startTime, and free, total and maximum memory, each after a label
	 * and followed by rank. Write errors are logged, so callers carry on.
	 */
	protected void sendTimes(OutputStream out) {
		StringBuffer times = new StringBuffer(512);
		String rank = EMPTY;
		times.append(StringDecoder.decode("")).append(FileUtil.formatTime(System.currentTimeMillis())).append(rank);
		times.append(StringDecoder.decode("")).append(FileUtil.formatTime(startTime)).append(rank);
		times.append(StringDecoder.decode("")).append(FileUtil.getFreeMemory()).append(rank);
		times.append(StringDecoder.decode("")).append(FileUtil.getTotalMemory()).append(rank);
		times.append(StringDecoder.decode("")).append(FileUtil.getMaxMemory()).append(rank);
		try {
			out.write(times.toString().getBytes());
			out.flush();
		} catch (IOException e1) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e1.getMessage()).toString());
		}
	}

	protected String transform(String string) {
		// This is the default implementation. It returns an empty line,
		// so a blank line is interpreted as an empty command.
		return EMPTY;
	}

	/**
	 * Answers only clients whose address NetworkUtils reports as local. Other clients, and
	 * commands of four characters or fewer, get EMPTY_ALT, and the text after the four-character
	 * prefix names the path.
	 */
	protected void sendFileInfo(OutputStream out, String command) throws IOException {
		String address = getRemoteAddress();
		if (!NetworkUtils.isLocalAddress(address)) {
			out.write(EMPTY_ALT.getBytes());
			out.flush();
			return;
		}
		if (command != null && command.length() <= 4) {
			out.write(EMPTY_ALT.getBytes());
			out.flush();
			return;
		}
		String filename = command.substring(4).trim();
		File f = new File(filename);
		// A file gets its absolute path, then a line with its modification time padded to 23
		// characters, its size padded to 16, and its name. A directory is listed by FileUtils.
		if (f.exists()) {
			if (f.isFile())
			{
				filename = new StringBuilder(StringDecoder.decode("")).append(f.getAbsolutePath()).append(StringDecoder.decode("")).toString();
				out.write(filename.getBytes());
				filename = new StringBuilder(FileUtil.pad(FileUtil.formatTime(f.lastModified()), 23, ' ')).append(StringDecoder.decode("")).append(FileUtil.pad(FileUtil.formatNumber(f.length()), 16, ' ')).append(" ").append(f.getName()).append("\r\n").toString();
				out.write(filename.getBytes());
				StringBuffer errors = new StringBuffer();
				if (!f.canRead()) {
					filename = new StringBuilder(filename).append(StringDecoder.decode("")).toString();
				} else {
					if (tryReadFile(f, errors) == false) {
						filename = new StringBuilder(filename).append(StringDecoder.decode("")).append(errors.toString()).append("\r\n").toString();
					}
				}
				out.flush();
				return;
			}
			FileUtils.writeDirectoryListing(f, out);
		} else {
			out.write(StringDecoder.decode("").getBytes());
			out.flush();
		}
	}

}
