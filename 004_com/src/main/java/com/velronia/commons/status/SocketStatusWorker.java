/*
 * Serves one line-based text session over a socket, reporting memory, system properties, a status
 * summary and file details to the peer. startWorking starts a thread that runs runSession, which
 * wraps the socket streams and passes them to serve. serve sends memory info first, then loops: it
 * writes a prompt, reads a line and sends it to one of the report methods. The stopped flag and
 * socket field are shared; closeConnection sets the flag and clears the socket, which ends the
 * loop. Subclasses extend the protocol through processCommand, appendExtraInfo and buildCommand.
 */
package com.velronia.commons.status;

import com.velronia.commons.contract.StatusClientWorker;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.StatusSummary;
import com.velronia.commons.util.AddressFilter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.PathResolver;
import com.velronia.commons.util.DirectoryLister;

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

import unnamed.StringDecoder;

public class SocketStatusWorker implements StatusClientWorker {
	/**
	 * Static, so every worker in the JVM reports this same start time in sendMemoryInfo.
	 */
	public static final long startTime = System.currentTimeMillis();   // Recorded when the class is loaded.
	protected Socket socket;
	/**
	 * Set only by closeConnection; serve keeps looping while it is false.
	 */
	protected boolean stopped;

	protected static final String emptyText = "";
	protected static final String emptyLabel =  "";
	
	/**
	 * Hook for subclasses to handle additional commands. The default
	 * implementation handles none.
	 * @param command Input command
	 * @param in Input stream for reading more information sent by the peer
	 * @param out Output stream for writing out the result
	 * @return True if the command was processed
	 */
	protected boolean processCommand(String command, BufferedReader in, OutputStream out) throws IOException {
		// Returning false makes serve fall through to echoing the line back to the peer.
		return false;
	}

	/**
	 * Writes every system property as one CRLF-ended line into a new temporary file and sends the
	 * peer only that file's absolute path, not its contents.
	 */
	protected void sendPropertiesFile(OutputStream out, String command) throws IOException {
		Enumeration enum1 = System.getProperties().keys();
		StringBuffer sb = new StringBuffer();
		String key;
		while ( enum1.hasMoreElements()) { 
			key = enum1.nextElement().toString();
			sb.append(key).append(StringDecoder.decode("")).append(System.getProperty(key, StringDecoder.decode(""))).append("\r\n");
		}
		// A null suffix makes createTempFile use its default ".tmp" suffix.
		File f = File.createTempFile(StringDecoder.decode(""), null);
		String msg = StringDecoder.decode("") + f.getAbsolutePath();
		TGlob.saveToFile(f, sb.toString());	
		out.write(msg.getBytes());
		out.flush();
	}
	
	
	protected void appendExtraInfo(StringBuffer sb) {
	}
	
	
	
	/**
	 * sendReportFile also calls this with a file stream, so the same summary text goes either to
	 * the peer or to disk.
	 */
	protected void sendSummary(OutputStream out) throws IOException {
		out.write(StatusSummary.buildText().getBytes());
		out.flush();
	}
	
	/**
	 * Closes the streams and the socket and stops the session
	 */
	protected void closeConnection(BufferedReader in, OutputStream out) {
		try { 
			// Set before any close, so the serve loop ends even if a close throws; close errors
			// are swallowed and finally always clears socket.
			stopped = true;
			if (in != null) 
				in.close();
			if (out != null) 
				out.close();
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
		} finally {
			socket = null;
		}
	}
	
	/**
	 * Writes the extra info followed by the header lines.
	 * @param out
	 */
	protected void sendHeader(OutputStream out) {
		StringBuffer sb = new StringBuffer(512);
		String LF = "\r\n";
		// Subclass text comes first, ahead of the nine fixed header lines, each ended by CRLF.
		appendExtraInfo(sb);
		sb.append(StringDecoder.decode("")).append(LF);
		sb.append(StringDecoder.decode("")).append(LF);
		sb.append(StringDecoder.decode("")).append(LF);
		sb.append(StringDecoder.decode("")).append(LF);
		sb.append(StringDecoder.decode("")).append(LF);
		sb.append(StringDecoder.decode("")).append(LF);
		sb.append(StringDecoder.decode("")).append(LF);
		sb.append(StringDecoder.decode("")).append(LF);
		sb.append(StringDecoder.decode("")).append(LF);

		try { 
			out.write (sb.toString().getBytes()); 
			out.flush(); 
		} catch (IOException e1) {
			// A write failure is only logged at level 40000; the session goes on.
			LoggingFW.log(40000, this, StringDecoder.decode("") + e1.getMessage());
		}
	}
	
	/**
	 * Runs the Java Garbage Collection method and reports memory usage
	 * @param out
	 */
	protected void runGcAndReport(OutputStream out) {
		// Memory is reported once before and once after three System.gc calls, each reading
		// preceded by its own label, so the peer can compare them; System.gc is only a request to
		// the JVM.
		String str = StringDecoder.decode(""); 
		String str2 = StringDecoder.decode(""); 
		try {
			out.write(str.getBytes());
			sendMemoryInfo(out);
			System.gc();
			System.gc();
			System.gc();
			out.write(str2.getBytes());
			sendMemoryInfo(out);
		} catch (IOException e) {
			// An IOException ends the report quietly without closing the connection.
			return;
		}
	}

	/**
	 * Writes the summary to a file and sends the path of that file
	 * @param out
	 * @throws IOException
	 */
	protected void sendReportFile(OutputStream out) throws IOException {
		// The path comes from a fixed name, so each call overwrites the same file.
		File f = PathResolver.getInstance().resolveFile(StringDecoder.decode(""));
		FileOutputStream fos = new FileOutputStream(f);
		sendSummary(fos);
		// Closed before the path is sent so the summary is fully written to disk when the peer
		// gets the path.
		fos.close();
		String msg = StringDecoder.decode("") + f.getAbsolutePath();
		out.write(msg.getBytes()); 
		out.flush(); 	
	}
	
	protected void sendPropertyValue(OutputStream out, String buf) throws IOException {
		String propName;
		// A line of four characters or fewer is the bare command and lists all properties, flushed
		// once at the end. A longer line names one property: for "abcd java.home", substring(4) is
		// " java.home", trimmed to "java.home".
		if (buf.length() <= 4) {
			Enumeration enum1 = System.getProperties().keys();
			String key;
			while ( enum1.hasMoreElements()) {
				key = enum1.nextElement().toString();
				String val = System.getProperty (key, StringDecoder.decode(""));
				buf = key + StringDecoder.decode("") + val + "\r\n" ;
				out.write (buf.getBytes()); 
			}
			out.flush(); 
			return;
		}

		propName = buf.substring(4).trim();
		String rval = System.getProperty(propName);
		// An unknown property produces a line naming it in place of a value.
		if ( rval == null) {
			buf = StringDecoder.decode("") + propName + StringDecoder.decode("") + "\r\n"; 
		} else {
			buf = propName + StringDecoder.decode("") + rval + "\r\n"; 
		}
		out.write (buf.getBytes()); 
		out.flush(); 
	}

	protected void shutdown(OutputStream out) {
		// Logs the peer address, then ends the whole JVM with exit code 0, not just this session;
		// it relies on socket being set, as it is during serve.
		LoggingFW.log (20000, this, StringDecoder.decode("") + socket.getRemoteSocketAddress());
		System.exit(0);
	}

	/**
	 * Checks readability by reading a single byte; on failure the exception message plus CRLF goes
	 * into sb and false is returned.
	 */
	protected boolean tryReadFile(File f, StringBuffer sb) throws IOException {
		try { 
			FileInputStream fis = new FileInputStream (f);
			fis.read();
			fis.close (); 
			return true;
		} catch (IOException e) { 
			sb.append(e.getMessage()).append("\r\n"); 
			return false;
		}
	}

	/**
	 * Returns the address of the remote host.
	 * @return The host address of the remote host, or null if not connected
	 */
	protected String getRemoteAddress() {
		if (socket == null) return null;
		SocketAddress sa = socket.getRemoteSocketAddress();
		if (sa == null) return null;
		if (sa instanceof InetSocketAddress) {
			return ((InetSocketAddress) sa).getAddress().getHostAddress();
		}
		return sa.toString();
	}
	
	public SocketStatusWorker(Socket socket) {
		this.socket = socket;
		stopped = false;
	}
	
	/**
	 * Returns at once; the whole session runs on its own new thread.
	 */
	public void startWorking() {
		final Runnable r = new Runnable () {
			public void run() {
				SocketStatusWorker.this.runSession();
			}
		};
		
		new Thread (r).start();
	}
	

	/**
	 * serve uses this to turn a blank line into a repeat of the previous one; the default empty
	 * string is then dispatched like any other line.
	 */
	protected String buildCommand( String buf) {
		return "";
	}

	protected void serve (BufferedReader in, OutputStream out) { 
		String buf;
		String oldBuf = "";
		sendMemoryInfo(out);		  // Send the memory status first
		
		while ( ! stopped) {
			try { 
				out.write (StringDecoder.decode("").getBytes()); 
				out.flush(); 
				buf = in.readLine();
				if (buf == null) {
					// The peer closed the connection
					closeConnection (in, out);
					return;
				}
				
				// An empty line is replaced based on the previous command
				if ( buf.trim().length() == 0 ) {
					if ( oldBuf.equals(StringDecoder.decode(""))) {
						buf = StringDecoder.decode("");
					} else {
						buf = buildCommand( oldBuf);
					}
				}
				// Stored after substitution, so repeated blank lines keep reusing the substituted
				// command.
				oldBuf = buf;
				
				if ( buf.equals(StringDecoder.decode(""))) {
					sendMemoryInfo (out);
					continue;
				} 
				if ( buf.equals(StringDecoder.decode(""))) {
					closeConnection(in, out);
					return; 
				}
				// Sends the summary and returns without closing the streams, so the session loop
				// ends while the socket stays open.
				if ( buf.equals( StringDecoder.decode("")) ) {
					sendSummary (out);
					return; 	
				}
				if ( buf.equals( StringDecoder.decode("")) ) {
					runGcAndReport (out);
					continue; 
				}
				// System.exit does not return normally, so the continue after it is not reached.
				if ( buf.equals( StringDecoder.decode("")) ) {
					shutdown (out);
					continue; 
				} 
				if ( buf.equals( StringDecoder.decode("")) ) {
					sendHeader (out);
					continue; 
				}

				// Subclass commands are tried only after every built-in one, so they cannot
				// replace a built-in command here.
				if ( processCommand (buf, in, out) ) {
					continue;
				}				

				// Unrecognized command: echo the line back.
				out.write((buf + StringDecoder.decode("")).getBytes()); 
				out.flush ();
			} catch (IOException e) {
				// Any I/O failure in the loop closes everything and ends the session.
				closeConnection(in, out);
				return;
			}
		}
	}                                                 

	protected void sendFile(OutputStream out, String buf) throws IOException { 

		// Peers rejected by AddressFilter get an empty reply before the path is even read.
		if ( AddressFilter.isAllowed( getRemoteAddress() ) == false ) {
			out.write("".getBytes()); 
			out.flush();
			return;
		}
		
		// Four characters or fewer is the bare command with no path, answered with an empty reply.
		if (buf != null && buf.length() <= 4) {
			out.write("".getBytes()); 
			out.flush ();
			return;
		} 

		buf = buf.substring(4).trim();
		File f = new File(buf);
		if (! f.exists() ) {
			out.write(StringDecoder.decode("").getBytes()); 
			out.flush ();
			return;
		} 

		if( f.isFile()) { 
			buf = StringDecoder.decode("") + f.getAbsolutePath() + StringDecoder.decode("");
			out.write(buf.getBytes());

			// Date and size are padded to widths 23 and 16 so successive lines line up in columns.
			buf =   TGlob.padStringR(TGlob.formatDate(f.lastModified()),23, ' ') + StringDecoder.decode("")
			+ TGlob.padStringR(TGlob.formatNumber(f.length()),  16, ' ') + " " + f.getName() + "\r\n";
			out.write(buf.getBytes());
			StringBuffer sb = new StringBuffer();

			if (! f.canRead() ) {
				buf += StringDecoder.decode(""); 
			} else {
				boolean stat = tryReadFile(f, sb);
				if ( stat == false ) {
					buf += StringDecoder.decode("") + sb.toString() + "\r\n";
				}
			}
			out.flush ();
		} else { 
			// Anything that exists but is not a regular file, such as a directory, is handed to
			// DirectoryLister.
			DirectoryLister.writeListing(f, out);    	
		}
	}

	protected void sendMemoryInfo(OutputStream out) {
		StringBuffer sb = new StringBuffer(512);
		String LF = "\r\n";
		// Five lines: current time, the class-load startTime, then free, allocated and maximum
		// memory as reported by TGlob.
		sb.append(StringDecoder.decode("") + TGlob.formatDate(System.currentTimeMillis())).append(LF);
		sb.append(StringDecoder.decode("") + TGlob.formatDate ( startTime)).append(LF);
		sb.append(StringDecoder.decode("") + TGlob.getMemoryFree()).append(LF);
		sb.append(StringDecoder.decode("") + TGlob.getMemoryAllocated()).append(LF);
		sb.append(StringDecoder.decode("") + TGlob.getMemoryMax()).append(LF);

		try { 
			out.write (sb.toString().getBytes()); 
			out.flush(); 
		} catch (IOException e1) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e1.getMessage());
		}
	}
	
	protected void runSession() {
		BufferedReader in;
		BufferedOutputStream out;
		try { 
			in = new  BufferedReader(new InputStreamReader(socket.getInputStream()));
			// Output is buffered in 255 bytes, so each writer flushes to get its text to the peer
			// promptly.
			out = new BufferedOutputStream(socket.getOutputStream(), 255);
		} catch (IOException e1) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e1.getMessage());
			// closeConnection accepts null streams and then only closes the socket.
			closeConnection (null, null);
			return; 
		}
		try {
			serve (in, out);
		} catch (Exception e) {
			// Runtime exceptions from serve are logged with their stack trace; the streams are not
			// closed here.
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}
	

}
