/*
 * Serves one client socket as a line-based text console on its own thread. run2 starts a thread
 * that runs serve, which wraps the socket streams and passes them to processCommands. That loop
 * sends system information, then repeatedly writes a prompt, reads a line and dispatches it. A
 * line goes to a built-in command, then to the handleExtraCommand hook, and is otherwise echoed
 * back. closeSession sets the closed flag and releases the streams and socket, and the loop checks
 * that flag at the top of each turn.
 */
package com.velronia.commons.server;

import com.velronia.commons.callbacks.Action;
import com.velronia.commons.util.AppEnvironment;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.NetAddresses;
import com.velronia.commons.util.UiConstants;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Enumeration;
import java.util.Properties;

/**
 * This class listens for commands from the client.
 *
 */
public class CommandHandler implements Action {
	protected Socket socket;
	/**
	 * Captured once when the class is initialised, so every handler reports the same start time in
	 * sendSystemInfo.
	 */
	public static final long startTime = System.currentTimeMillis();

	protected static final String prompt = "";

	protected static final String separator = "";

	/**
	 * Set only by closeSession; processCommands stops at its next turn once this is true.
	 */
	protected boolean closed;

	/**
	 * Probes readability by opening the file and reading one byte. On IOException it appends the
	 * message plus CRLF to sb and returns false instead of throwing.
	 */
	protected boolean isReadable(File f, StringBuffer sb) throws IOException {
		boolean isReadable = false;
		try {
			FileInputStream fis = new FileInputStream(f);
			fis.read();
			fis.close();
			isReadable = true;
		} catch (IOException e) {
			sb.append(e.getMessage() + "\r\n");
		}

		return isReadable;
	}

	@Override
	public void run2() {
		Runnable runnable = new Runnable() {
			public void run() {
				serve();
			}
		};

		new Thread(runnable).start();
	}

	protected void serve() {
		BufferedReader in = null;
		BufferedOutputStream out = null;

		try {
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// The output buffer holds 255 bytes, so each reply is flushed explicitly to reach the
			// client.
			out = new BufferedOutputStream(socket.getOutputStream(), 255);
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
			// Setup failure closes the socket without streams, since neither may have been
			// created.
			closeSession(null, null);
			return;
		}

		try {
			processCommands(in, out);
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	/**
	 * The socket field ends up null on every path, so getClientAddress returns null once a session
	 * is closed.
	 */
	protected void closeSession(BufferedReader in, OutputStream out) {
		try {
			closed = true;

			if (in != null)
				in.close();

			if (out != null)
				out.close();

			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (Exception e) {
			socket = null;
		} finally {
			socket = null;
		}
	}

	protected void processCommands(BufferedReader in, OutputStream out) {

		String prevLine = separator;

		// System information is sent once before the first prompt.
		sendSystemInfo(out);
		while (true) {

			if (closed)
				return;

			// write the prompt here
			try {
				out.write(StringDecoder.xorDecode("").getBytes());
				out.flush();
			} catch (IOException e1) {
				closeSession(in, out);
				return;
			}

			String line;
			try {
				// An IOException here, including a read timeout on the socket, falls to the catch
				// below and closes the session.
				line = in.readLine();
				if (line == null) {
					closeSession(in, out);
					return;
				}

				// An empty line reuses the previous command, passed through transformLine
				if (line.trim().length() == 0) {
					// A blank line with no earlier command stays the separator; otherwise
					// transformLine decides what the previous command becomes.
					if (prevLine.equals(separator))
						line = separator;
					else
						line = transformLine(prevLine);
				}
				// Storing the resolved line means a run of blank lines keeps repeating the same
				// command.
				prevLine = line;

				// An empty command re-sends the system information
				if (line.equals(separator)) {
					sendSystemInfo(out);
					continue;
				}
				// Check for a matching command
				else if (line.equals(StringDecoder.xorDecode(""))) {
					closeSession(in, out);
					return;
				} else if (line.equals(StringDecoder.xorDecode(""))) {
					// Unlike the other commands, this branch returns from the loop once the
					// license text is sent.
					sendLicense(out);
					return;
				} else if (line.equals(StringDecoder.xorDecode(""))) {
					forceGc(out);
					continue;
				} else if (line.equals(StringDecoder.xorDecode(""))) {
					// exitServer calls System.exit, so the continue after it is not reached.
					exitServer(out);
					continue;
				} else if (line.equals(StringDecoder.xorDecode(""))) {
					sendHelp(out);
					continue;
				} else if (handleExtraCommand(line, in, out)) {
					continue;
				} else {
					// Unrecognised input is echoed back with a decoded suffix and the loop prompts
					// again.
					String reply = line + StringDecoder.xorDecode("");
					out.write(reply.getBytes());
					out.flush();
				}

			}

			catch (IOException e) {
				closeSession(in, out);
				return;
			}
		}
	}

	/**
	 * Answers only clients whose address NetAddresses reports as local. The path follows a
	 * four-character command word, e.g. "abcd /tmp/app.log" gives "/tmp/app.log".
	 */
	protected void sendFileInfo(OutputStream out, String command) throws IOException {

		// only local clients may query files
		if (!NetAddresses.isLocalHost(getClientAddress())) {
			out.write("".getBytes());
			out.flush();
			return;
		}

		// A command of four characters or fewer carries no path, so only the empty reply is sent.
		if (command != null && command.length() <= 4) {
			// send an empty string
			out.write("".getBytes());
			out.flush();
			return;
		}

		File f = new File(command.substring(4).trim());
		String line = null;
		if (f.exists()) {
			if (f.isFile()) {

				// send some basic file attributes first
				String fileName = f.getAbsolutePath();
				line = StringDecoder.xorDecode("") + fileName + StringDecoder.xorDecode("");
				out.write(line.getBytes());

				// Date and size are padded to 23 and 16 columns so consecutive entries line up.
				line = CommonUtil.pad(CommonUtil.formatDate(f.lastModified()), 23, ' ') + StringDecoder.xorDecode("") + CommonUtil.pad(CommonUtil.formatSize(f.length()), 16, ' ') + " " + f.getName() + "\r\n";
				out.write(line.getBytes());

				StringBuffer errors = new StringBuffer();
				if (!f.canRead()) {
					line = line + StringDecoder.xorDecode("");
				} else if (!isReadable(f, errors)) {
					// some error occurred while reading, note the errors/messages
					line = line + StringDecoder.xorDecode("") + errors.toString() + "\r\n";
				}
				out.flush();
			} else {
				// Directories are answered with a listing written by FileUtils.
				FileUtils.writeDirectoryListing(f, out);
			}
		} else {
			out.write(StringDecoder.xorDecode("").getBytes());
			out.flush();
		}
	}

	/**
	 * Sends system information before and after the collection requests so the client can compare
	 * memory figures. System.gc is only a request to the JVM, and write errors are ignored.
	 */
	protected void forceGc(OutputStream out) {
		String preGc = StringDecoder.xorDecode("");
		String postGc = StringDecoder.xorDecode("");
		try {
			out.write(preGc.getBytes());
			sendSystemInfo(out);

			// request garbage collection three times
			System.gc();
			System.gc();
			System.gc();

			out.write(postGc.getBytes());
			sendSystemInfo(out);
		} catch (IOException e) {
		}
	}

	/**
	 * Hook for derived classes to append an identification banner to the
	 * buffer; does nothing here
	 */
	protected void appendBanner(StringBuffer sb) {
	}

	/**
	 * Builds five CRLF-terminated lines: current time, start time, and free, total and max memory.
	 * A write failure is logged, not thrown, so callers such as forceGc carry on.
	 */
	protected void sendSystemInfo(OutputStream out) {
		StringBuffer sb = new StringBuffer(512);
		String crlf = "\r\n";

		// First append the relevant details:
		sb.append(StringDecoder.xorDecode("")).append(CommonUtil.formatDate(System.currentTimeMillis())).append(crlf);
		sb.append(StringDecoder.xorDecode("")).append(CommonUtil.formatDate(CommandHandler.startTime)).append(crlf);
		sb.append(StringDecoder.xorDecode("")).append(CommonUtil.getFreeMemory()).append(crlf);
		sb.append(StringDecoder.xorDecode("")).append(CommonUtil.getTotalMemory()).append(crlf);
		sb.append(StringDecoder.xorDecode("")).append(CommonUtil.getMaxMemory()).append(crlf);

		try {
			out.write(sb.toString().getBytes());
			out.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
		}
	}

	/**
	 * Derived classes can override this to choose what a blank line repeats.
	 */
	protected String transformLine(String line) {
		return "";
	}

	/**
	 * Writes every system property as a line to a new temp file and sends the client only that
	 * file's path.
	 */
	protected void sendSystemProperties(OutputStream out, String line) throws IOException {

		Properties props = System.getProperties();
		Enumeration x = props.keys();
		StringBuffer sb = new StringBuffer();
		while (x.hasMoreElements()) {
			String key = x.nextElement().toString();
			// The default value covers a key that disappears between listing and lookup.
			String value = System.getProperty(key, StringDecoder.xorDecode(""));
			sb.append(key + StringDecoder.xorDecode("") + value + "\r\n");
		}

		File temp = File.createTempFile(StringDecoder.xorDecode(""), null);
		line = StringDecoder.xorDecode("") + temp.getAbsolutePath();
		CommonUtil.writeFile(temp, sb.toString());
		out.write(line.getBytes());
		out.flush();

	}

	protected String getClientAddress() {
		if (socket == null)
			return null;

		SocketAddress clientAddress = socket.getRemoteSocketAddress();

		if (clientAddress == null)
			return null;

		if (clientAddress instanceof InetSocketAddress) {
			return ((InetSocketAddress) clientAddress).getAddress().getHostAddress();
		} else {
			return clientAddress.toString();
		}
	}

	/**
	 * This method is called from processCommands if there is no matching command
	 * found. In the base class, we simply return false. If a derived class wishes
	 * to add more commands, they should return true if the command was identified
	 * and processed
	 */
	protected boolean handleExtraCommand(String line, BufferedReader in, OutputStream out) throws IOException {
		return false;
	}

	/**
	 * Logs the remote address and ends the whole JVM with status 0, which stops every session. It
	 * reads socket, so it must run before closeSession.
	 */
	protected void exitServer(OutputStream out) {
		LoggingFW.log(20000, this, StringDecoder.xorDecode("") + socket.getRemoteSocketAddress());
		System.exit(0);
	}

	protected void sendLicense(OutputStream out) throws IOException {
		out.write(UiConstants.getLicenseText().getBytes());
		out.flush();
		return;
	}

	/**
	 * The banner hook runs first, then nine usage lines follow, all sent in one write.
	 */
	protected void sendHelp(OutputStream out) {
		StringBuffer sb = new StringBuffer(512);
		String crlf = "\r\n";

		// Identify who am I
		appendBanner(sb);

		// now add the usage instructions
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
			out.write(sb.toString().getBytes());
			out.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
		}

	}

	/**
	 * Only stores the socket; no I/O happens until run2.
	 */
	public CommandHandler(Socket client) {
		socket = client;
		closed = false;
	}

	/**
	 * With more than four characters, the key is the text after the command word, e.g. "abcd
	 * user.home" gives "user.home". A shorter line lists every system property.
	 */
	protected void sendProperty(OutputStream out, String line) throws IOException {
		String key, value;
		if (line.length() > 4) {
			key = line.substring(4).trim();
			value = System.getProperty(key);
			if (value == null) {
				line = StringDecoder.xorDecode("") + key + StringDecoder.xorDecode("") + "\r\n";
			} else {
				line = key + StringDecoder.xorDecode("") + value + "\r\n";
			}

			out.write(line.getBytes());
			out.flush();
		} else {
			Properties props = System.getProperties();
			Enumeration x = props.keys();
			while (x.hasMoreElements()) {
				key = x.nextElement().toString();
				value = System.getProperty(key, StringDecoder.xorDecode(""));
				line = key + StringDecoder.xorDecode("") + value + "\r\n";
				out.write(line.getBytes());
			}
			out.flush();
		}
	}

	/**
	 * Writes the license text into a temp file marked for deletion on exit and sends the client
	 * its path.
	 */
	protected void sendDump(OutputStream out) throws IOException {
		File f = AppEnvironment.getInstance().createTempFileDeleteOnExit(StringDecoder.xorDecode(""));
		FileOutputStream fos = new FileOutputStream(f);
		sendLicense(fos);
		fos.close();

		out.write((StringDecoder.xorDecode("") + f.getAbsolutePath()).getBytes());
		out.flush();
	}
}
