/*
 * Serves a line-based text command session over one accepted socket. onDone starts a thread that
 * runs serve, which wraps the socket streams and passes them to processCommands. That loop sends
 * the status, then repeatedly writes a prompt, reads a line and dispatches it to the built-in
 * replies (status, memory stats, thread dump banner, help, quit, close) or to handleCustomCommand.
 * Subclasses extend the session through handleCustomCommand, expandCommand and appendHeader. The
 * closed flag and the socket field are shared between the loop and closeStreams, which ends the
 * session.
 */
package com.velronia.commons.server;

import com.velronia.commons.util.ThreadDump;
import com.velronia.commons.util.NetworkUtil;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.TempFiles;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.callback.SimpleCallback;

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

public class CommandHandler implements SimpleCallback{
	protected static final String blankText="";
	protected boolean closed ;
	/**
	 * Set once when the class is initialized, so every handler reports the same start time in
	 * sendStatus.
	 */
	public final static long startTime = System.currentTimeMillis();
	protected Socket socket;
	/**
	 * When a blank line arrives and there is no previous command, the input becomes this value,
	 * and the loop answers it with a status report.
	 */
	protected final static String emptyCommand = ""; 

	/**
	 * This is a right place to add commands specific to the server software. 
	 * If this method returns false, the base class sends a response saying unknown command. 
	 * 
	 * You should also add handlers in sendHelp()
	 * 
	 * @return true if the command was handled
	 * @throws IOException 
	 */
	protected boolean handleCustomCommand(String command, BufferedReader br, OutputStream out) throws IOException {
		// The base version returns false, so every line that matches no built-in command gets the
		// unknown-command echo.
		return false;
	}
	
	protected void sendFile(OutputStream out, String arg) throws IOException {
		
		// Only clients whose address NetworkUtil.isLocalHost accepts get file details; other
		// clients receive blankText.
		if (NetworkUtil.isLocalHost(clientAddress()) == false) {
			out.write(blankText.getBytes());
			out.flush();
			return;
		}
		
		// The first four characters are skipped, so the argument must be longer than four; the
		// trimmed remainder is the path.
		if (arg == null || arg.length() > 4 == false) {
			out.write(blankText.getBytes());
			out.flush();
			return;			
		}
		File requestedFile = new File(arg.substring(4).trim());
		if (requestedFile.exists() == false) {
			out.write(unnamed.StringDecoder.decode("").getBytes());
			out.flush();
			return;
		}
	
		// For a regular file, writes the absolute path and then one line holding the modified time
		// padded to 23, the size padded to 16, and the name; a directory goes to
		// FileUtils.writeDirectoryListing.
		if (requestedFile.isFile() == true) {			
			arg = unnamed.StringDecoder.decode("") + requestedFile.getAbsolutePath() + "\r\n\r\n";
			out.write(arg.getBytes());
			arg = FileUtil.pad(FileUtil.formatTime(requestedFile.lastModified()), 23, ' ') + unnamed.StringDecoder.decode("");
			arg = arg + FileUtil.pad(FileUtil.formatSize(requestedFile.length()), 16, ' ');
			arg = arg + unnamed.StringDecoder.decode("") + requestedFile.getName() + "\r\n"; 				
			out.write(arg.getBytes());
			StringBuffer errorMessage = new StringBuffer();		
			if (requestedFile.canRead() == false) {
				arg = arg + unnamed.StringDecoder.decode("") ; 				
			} else {
				// Opening the file and reading one byte tests access beyond the canRead flag; on
				// failure, errorMessage receives the exception text.
				boolean ok = checkReadable(requestedFile, errorMessage);
				if (ok == false) {
					arg = arg + unnamed.StringDecoder.decode("") + errorMessage.toString() + "\r\n"; 				
				}
			}
			out.flush();
		} else {
			FileUtils.writeDirectoryListing(requestedFile, out);
		}
	}

	/**
	 * Returns true when the file opens and one read succeeds, including an empty file, where read
	 * returns -1; an IOException appends its message and CRLF and returns false.
	 */
	protected boolean checkReadable(File f, StringBuffer errormessage) throws IOException{
		FileInputStream fis = null;
		
		try {
			fis = new FileInputStream(f);
			fis.read();
			fis.close();
			return true;			
		} catch (IOException e) {
			errormessage.append(e.getMessage() +"\r\n");
			return false;
		}
	}
	
	protected void quit(OutputStream out){
		// Logs the remote address, then ends the whole JVM with status 0, which ends every session
		// and not just this one.
		LoggingFW.log(20000, this, unnamed.StringDecoder.decode("") + this.socket.getRemoteSocketAddress());
		System.exit(0);
	}
	
	protected void sendHelp(OutputStream out) {
		StringBuffer sb = new StringBuffer(512);
		String crlf="\r\n";
		// appendHeader is an empty hook, so subclasses can put text ahead of the help lines.
		appendHeader(sb);			
		sb.append(unnamed.StringDecoder.decode("")).append(crlf);
		sb.append(unnamed.StringDecoder.decode("")).append(crlf);
		sb.append(unnamed.StringDecoder.decode("")).append(crlf);
		sb.append(unnamed.StringDecoder.decode("")).append(crlf);
		sb.append(unnamed.StringDecoder.decode("")).append(crlf);
		sb.append(unnamed.StringDecoder.decode("")).append(crlf);
		sb.append(unnamed.StringDecoder.decode("")).append(crlf);
		sb.append(unnamed.StringDecoder.decode("")).append(crlf);
		sb.append(unnamed.StringDecoder.decode("")).append(crlf);

		try {
			out.write(sb.toString().getBytes());
			out.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.StringDecoder.decode("") + e.getMessage());
		}
	}
	
	protected void sendMemoryStats(OutputStream out) {
		String preGC = unnamed.StringDecoder.decode("");
		String postGC = unnamed.StringDecoder.decode("");

		try {
			
			// Reports the status before and after three System.gc calls so that memory use can be
			// compared; gc is only a request to the JVM, and write errors are ignored.
			out.write(preGC.getBytes());
			sendStatus(out);
			System.gc();
			System.gc();
			System.gc();
			out.write(postGC.getBytes());
			sendStatus(out);
			
		} catch (IOException e) {
		}
	}
	
	protected void sendStatus(OutputStream out){
		StringBuffer buf = new StringBuffer(512);
		String crlf="\r\n";
		// Each line is a label, a value and CRLF: current time, start time, then the used, total
		// and free memory figures from FileUtil.
		buf.append(unnamed.StringDecoder.decode("")).append(FileUtil.formatTime(System.currentTimeMillis())).append(crlf);
		buf.append(unnamed.StringDecoder.decode("")).append(FileUtil.formatTime(startTime)).append(crlf);
		buf.append(unnamed.StringDecoder.decode("")).append(FileUtil.usedMemory()).append(crlf);
		buf.append(unnamed.StringDecoder.decode("")).append(FileUtil.totalMemory()).append(crlf);
		buf.append(unnamed.StringDecoder.decode("")).append(FileUtil.freeMemory()).append(crlf);	
		try {
			out.write(buf.toString().getBytes());
			out.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.StringDecoder.decode("") + e.getMessage());
		}

	}	

	protected void appendHeader(StringBuffer sb){
		
	}
	
	protected void sendBannerFile(OutputStream out) throws IOException {
		// Writes the banner into a file created by TempFiles and sends the file's path instead of
		// the banner text.
		File bannerFile = TempFiles.getInstance().createFile(unnamed.StringDecoder.decode(""));
		FileOutputStream bann = new FileOutputStream(bannerFile);
		sendBanner(bann);
		bann.close();
		String reply = unnamed.StringDecoder.decode("") + bannerFile.getAbsolutePath();
		out.write(reply.getBytes());
		out.flush();
	}

	/**
	 * Writes the banner text to the given stream.
	 * @throws IOException 
	 */
	protected void sendBanner(OutputStream out) throws IOException {
		// The banner is the current thread dump text from ThreadDump.
		out.write(ThreadDump.dumpThreads().getBytes());
		out.flush();
	}
	
	protected void sendProperties(OutputStream out, String arg) throws IOException {

		// When the argument is longer than four characters, the trimmed rest is used as a single
		// property key; a missing key gets a separate message that names the key.
		if (arg.length() > 4) {
			String key = arg.substring(4).trim();
			String val = System.getProperty(key);
			if (val == null) {
				String msg = unnamed.StringDecoder.decode("") + key + unnamed.StringDecoder.decode("") + "\r\n";
				out.write(msg.getBytes());
				out.flush();
			} else {
				String msg = key + unnamed.StringDecoder.decode("") + val + "\r\n";
				out.write(msg.getBytes());
				out.flush();
			}
			return;
		}
		// Otherwise every system property is written as key, separator, value and CRLF; the
		// default value covers a key removed between enumeration and lookup.
		Enumeration keys = System.getProperties().keys();
		String key = null , value = null;
		while(keys.hasMoreElements()) {
			key = keys.nextElement().toString();
			value = System.getProperty(key, unnamed.StringDecoder.decode(""));
			String line = key + unnamed.StringDecoder.decode("") + value + "\r\n";
			out.write(line.getBytes());
		}
		out.flush();		
	}

	protected void sendPropertiesFile(OutputStream out, String arg) throws IOException {
		StringBuffer sb = new StringBuffer();
		Enumeration keys = System.getProperties().keys();
		String key = null , value = null;
		while(keys.hasMoreElements()) {
			key = keys.nextElement().toString();
			value = System.getProperty(key, unnamed.StringDecoder.decode(""));
			sb.append(key + unnamed.StringDecoder.decode("") + value + "\r\n");
		}
		// With a null suffix, createTempFile uses ".tmp"; the client receives only the path of the
		// written file.
		File propertiesFile = File.createTempFile(unnamed.StringDecoder.decode(""), null);
		String msg = unnamed.StringDecoder.decode("") + propertiesFile.getAbsolutePath();
		FileUtil.writeText(propertiesFile, sb.toString());
		out.write(msg.getBytes());
		out.flush();
	}
	
	
	/**
	 * Sub class needs to override this to do something useful!
	 */
	protected String expandCommand(String command){
		// Returning "" makes a blank line after any command equal emptyCommand, which sends the
		// status report.
		return "";
	}

	protected void processCommands(BufferedReader br, OutputStream out){

		// The session opens with a status report before the first prompt.
		this.sendStatus(out);
		String previous = emptyCommand;

		try {
			while(true){

				// closeStreams sets closed, and the flag is checked before each prompt.
				if ( this.closed == true ) {
					break;
				}

				out.write(unnamed.StringDecoder.decode("").getBytes());
				out.flush();
				// A null line means the client closed its side, so the streams are closed and the
				// loop ends.
				String input = br.readLine();
				if (input == null) {
					closeStreams(br, out);
					break;
				}

				// A blank line is expanded from the previous command
				if ( input.trim().length() == 0 ) {
					if ( previous.equals(emptyCommand)) {
						input = emptyCommand;
					} else {
						input = expandCommand(previous);
					}
				}
				// Storing the expanded form means repeated blank lines keep expanding from the
				// latest command.
				previous = input;

				if (input.equals(emptyCommand)) {
					this.sendStatus(out);
					continue;
				}
				if (input.equals(unnamed.StringDecoder.decode(""))) {
					closeStreams(br, out);
					break;
				}
				if (input.equals(unnamed.StringDecoder.decode(""))){
					sendBanner(out);
					// After the banner, the loop ends without calling closeStreams, unlike the
					// close command.
					break;
				}
				if (input.equals(unnamed.StringDecoder.decode(""))){
					this.sendMemoryStats(out);
					continue;
				}
				if (input.equals(unnamed.StringDecoder.decode(""))) {
					this.quit(out);
					continue;
				}
				if (input.equals(unnamed.StringDecoder.decode(""))){				
					this.sendHelp(out);
					continue;
				}
				
				// Custom commands are tried only after every built-in command, so they cannot
				// replace a built-in name.
				if (this.handleCustomCommand(input, br, out) == true) {
					continue;
				}
				
				// An unhandled line is echoed back with a suffix appended.
				out.write((input + unnamed.StringDecoder.decode("")).getBytes());
				out.flush();
			}
		} catch (IOException e) {
			// Any IOException, including a read timeout from the socket's SoTimeout, ends the
			// session.
			closeStreams(br, out);
		}
	}

	
	@Override
	public void onDone() {
		// One new thread per handler keeps the caller's accept loop free to take the next
		// connection.
		Runnable runnable = new Runnable(){public void run(){ serve();	}};
		Thread thread = new Thread(runnable);
		thread.start();
	}
	
	/**
	 * Runs on the thread started by onDone and serves the client's commands.
	 */
	protected void serve(){
		
		BufferedReader br = null ;
		OutputStream out = null;
		try {
			br = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
			// Output is buffered in 255 bytes, which is why the reply methods flush after writing.
			out = new BufferedOutputStream(this.socket.getOutputStream(), 255);
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.StringDecoder.decode("") + e.getMessage());
			// Even with null streams, this marks the handler closed and closes the socket.
			closeStreams(null, null);
			return;
		}

		try {
			processCommands(br, out);
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(),e);
		}
	}

	/**
	 * Returns the host address text for IP sockets, or null once closeStreams has cleared the
	 * socket.
	 */
	protected String clientAddress(){
		if (this.socket == null) {
			return null;
		}
		SocketAddress remote = this.socket.getRemoteSocketAddress();
		if (remote ==  null){
			return null;
		}
		if (remote  instanceof InetSocketAddress) {
			return ((InetSocketAddress)remote).getAddress().getHostAddress();
		} else {
			return remote.toString();
		}		
	}

	/**
	 * Marks this handler closed, closes the streams and the socket and clears the socket field.
	 */
	protected void closeStreams(BufferedReader stopper, OutputStream out ) {
		// Close errors are ignored; finally always clears the socket, so clientAddress then
		// returns null.
		try {
			this.closed = true;
			if (stopper != null) {
				stopper.close();
			}
			if (out != null){
				out.close();
			}
			if (this.socket != null) {
				this.socket.close();
			}
		} catch (Exception e) {

		} finally {
			this.socket = null;
		}
	}


	public CommandHandler(Socket socket){
		this.socket = socket;
		this.closed = false;
	}
	
}
