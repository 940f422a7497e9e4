/*
 * Runs an interactive text console over one socket. After a status summary, it prompts, reads one
 * line at a time and dispatches status, quit, tdump, gc, terminate and h, handing any other line
 * to processExtendedCommands. startWorking puts the session on a thread of its own, and the closed
 * flag, set by close, ends the loop. The empty hooks handleLastCommand, printHelpItems and
 * processExtendedCommands let subclasses add commands and help text. The directory, property and
 * thread-dump helpers write their output straight to the client stream.
 */
package com.velronia.commons.servers;

import com.velronia.commons.contract.StatusClientWorker;
import com.velronia.commons.util.DirectoryIO;
import com.velronia.commons.util.HostInfo;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.ThreadDumper;
import com.velronia.commons.util.logging.LoggingFW;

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

public class DefaultStatusClientWorker implements StatusClientWorker {

    protected static final String LOCALHOST_ONLY_ERROR = "You cannot run this command from machine other than localhost.";
    protected static final String INSUFFICIENT_DATA = "Insufficient data.";

    /**
     * Set once when the class is loaded, so every worker reports the same start time, not the time
     * of its own connection.
     */
    public static final long serverStartTime = System.currentTimeMillis();

    protected Socket client;
    protected boolean closed;

    public DefaultStatusClientWorker( Socket clientSocket) {
        this.client = clientSocket;
        this.closed  = false;
    }

    /**
     * Closes all input streams safely
     * @param in
     */
    protected void close(BufferedReader in, OutputStream out ) {
        // Marks the worker closed, which stops the processCommands loop, then closes reader,
        // stream and socket and ignores errors. It nulls client, after which getClientIP returns
        // null.
        try {
            closed = true;

            if ( in != null) 
                in.close();

            if( out != null)
                out.close();

            if( client != null)
                client.close();
        } catch (Exception ex) {

        } finally {
            client = null;
        }
    }

    protected void displayDir(OutputStream out, String data) throws IOException {
        String str;

        // This command only works for localhost
        if( !HostInfo.isValidLocalIP( this.getClientIP() ) ){
            str = LOCALHOST_ONLY_ERROR;
            out.write(str.getBytes());
            out.flush();
            return;
        }

        // data holds the whole command line with a four-character prefix. For example, "dir /tmp"
        // leaves "/tmp" after substring(4) and trim, while "dir" or "dir " carries no path and
        // gets INSUFFICIENT_DATA.
        if( data != null && data.length() <= 4 ){
            str = INSUFFICIENT_DATA;
            out.write(str.getBytes());
            out.flush();
            return;
        }

        File path = new File(data.substring(4).trim() );

        if( path.exists()){

            // A plain file gets a one-entry listing: the date padded to 23 characters, the size
            // padded to 16, then the name, followed by a warning if the file can't be read.
            if( path.isFile()){
                str = "Directory of " + path.getAbsolutePath()  + "\r\n\r\n";
                out.write(str.getBytes());

                str = "" + TGlob.padStringR(TGlob.formatDate( path.lastModified()), 23, ' ') + "       " + 
                TGlob.padStringR( TGlob.formatNumber( path.length()), 16, ' ') + " "+ 
                path.getName() + "\r\n";

                out.write(str.getBytes());

                StringBuffer reason = new StringBuffer();
                // canRead looks at permissions only; isFileAccessibleForReading then attempts a
                // real read and supplies the error text.
                if( !path.canRead()){

                    out.write("WARNING: No permission to read file\r\n".getBytes());
                }else if( !isFileAccessibleForReading(path, reason)){

                    out.write(("WARNING: " + reason.toString() + "\r\n").getBytes());
                }

                out.flush();
            }else {

                DirectoryIO.printDir(path, out);
            }
        }else{
            // A missing path gets this message with no trailing line break.
            out.write("Invalid path".getBytes());
            out.flush();
        }
    }

    protected void displayEnv(OutputStream out, String data) throws IOException {

        String str, lastCommand;
        // Text after the four-character prefix names one property, e.g. "env user.dir". Without
        // it, every system property is listed, with <EMPTY> wherever getProperty returns null.
        if( data.length() > 4){

            lastCommand = data.substring(4).trim();
            str = System.getProperty(lastCommand);
            if( str == null)
                str = "Property: " + lastCommand + " not found" + "\r\n";
            else
                str = lastCommand + ": " + str + "\r\n";

            out.write(str.getBytes());
            out.flush();
        }else{

            Enumeration<Object> keys = System.getProperties().keys();
            while( keys.hasMoreElements()){
                lastCommand = keys.nextElement().toString();
                str = System.getProperty(lastCommand, "<EMPTY>");
                str = lastCommand + ": " + str + "\r\n";
                out.write(str.getBytes());
            }
            out.flush();
        }
    }

    protected void displayEnv2TempFile(OutputStream out, String command) throws IOException{

        Enumeration<Object> keys = System.getProperties().keys();
        String str, lastCommand;
        StringBuffer results = new StringBuffer();
        while( keys.hasMoreElements()){
            lastCommand = keys.nextElement().toString();
            str = System.getProperty(lastCommand, "<EMPTY>");
            str = lastCommand + ": " + str + "\r\n";
            results.append(str);
        }

        // File.createTempFile with a null suffix uses .tmp in the default temp directory; only the
        // file's path goes back to the client.
        File tempFile = File.createTempFile("SCEnv", null);
        str = "Environment saved to: " + tempFile.getAbsolutePath();
        TGlob.saveToFile(tempFile, results.toString());

        out.write(str.getBytes());
        out.flush();
    }

    /**
     * Write failures are logged, not thrown, so callers such as runGC and processCommands carry on
     * after a broken stream.
     */
    protected void displayStatus(OutputStream out) {
        StringBuffer data = new StringBuffer(512);
        String NL = "\r\n";

        data.append("Current Time:             ").append( TGlob.formatDate( System.currentTimeMillis())).append( NL);
        data.append("Server running since:     ").append( TGlob.formatDate( serverStartTime)).append( NL);
        data.append("Total free memory:        ").append( TGlob.getMemoryFree()).append( NL);
        data.append("Total allocated memory:   ").append( TGlob.getMemoryAllocated()).append( NL);
        data.append("Total max memory:         ").append( TGlob.getMemoryMax()).append( NL);

        try {
            out.write( data.toString().getBytes());
            out.flush();
        } catch (IOException ex) {
            LoggingFW.log(40000, this, "Unable to print status data to status client. " + ex.getMessage());
        }

    }

    protected String getClientIP() {
        // Returns null once close has run or while the socket has no remote address. An
        // InetSocketAddress gives its numeric host address, e.g. 127.0.0.1.
        if( client == null) return null;

        SocketAddress cAddress = client.getRemoteSocketAddress();

        if( cAddress == null) return null;

        if( cAddress instanceof InetSocketAddress)
            return ((InetSocketAddress)cAddress).getAddress().getHostAddress();
        else 
            return cAddress.toString();
    }

    /**
     * Supplies the command to repeat when the user sends a blank line after anything but status.
     * The default "" reaches processExtendedCommands and is answered with " is an invalid
     * command".
     */
    protected String handleLastCommand(String lastCommand) {
        return "";
    }
    
    /**
     * Returns true if file is accessible for reading.
     * @param path
     * @return
     * @throws IOException
     */
    protected boolean isFileAccessibleForReading( File path, StringBuffer strOut) throws IOException {

        boolean safe = false;
        try {

            // Opens the file and reads one byte; any IOException message is appended to strOut,
            // and the result stays false.
            FileInputStream stream = new FileInputStream( path);
            stream.read();
            stream.close();
            safe = true;
        } catch (IOException e) {

            String str = e.getMessage() + "\r\n";
            strOut.append(str);
        }

        return safe;
    }

    protected void printHelp(OutputStream out) {

        StringBuffer data = new StringBuffer(512);
        String NL = "\r\n";

        // Entries added by printHelpItems appear before the built-in list.
        printHelpItems(data);

        // Listed commands that processCommands does not match, such as cr or runtasks, go to
        // processExtendedCommands and are reported invalid unless a subclass handles them.
        data.append("status -       Displays status of the server").append( NL);
        data.append("gc -           Run garbage collector").append( NL);
        data.append("cr -           Display information about crawlers" ).append( NL);
        data.append("killc -        Terminate all crawlers").append( NL);
        data.append("terminate -    Terminate server").append( NL);
        data.append("runtasks -     Run scheduled tasks").append( NL);
        data.append("loop -         Display processes stuck in loop").append( NL);
        data.append("quit -         Exit this client").append( NL);
        data.append("h -            Display help").append( NL);

        try {
            out.write( data.toString().getBytes());
            out.flush();
        } catch (IOException ex) {
            LoggingFW.log(40000, this, "Unable to write help data to status client. " + ex.getMessage());
        }
    }

    protected void printHelpItems(StringBuffer data) {
        // Nothing
    }

    protected void printThreadDump(OutputStream out) throws IOException {
        String theDump = ThreadDumper.dump();
        out.write( theDump.getBytes());
        out.flush();
    }
    
    protected void printThreadDump2Temp(OutputStream out) throws IOException {
        // The dump goes to a file from TempFileManager. printThreadDump flushes the file stream,
        // which is closed before the path is sent to the client.
        File tFile = TempFileManager.getInstance().createTempFile("TDump");
        FileOutputStream fOut = new FileOutputStream(tFile);
        printThreadDump( fOut);
        fOut.close();
        String str = "Thread dump saved to: " + tFile.getAbsolutePath();
        out.write( str.getBytes());
        out.flush();
    }

    /**
     * Reads input from client and process them
     * @param in
     */
    protected void processCommands(BufferedReader in, OutputStream out) {

        String command;
        // The status summary is sent once, before the first prompt.
        this.displayStatus(out);

        String lastCommand = "";
        try {
            while( !closed){
                command  = "\r\nEnter command or h for help>";
                out.write(command.getBytes());
                out.flush();

                // readLine returns null when the client shuts its output, which ends the session.
                // Under StatusServer's 5-minute socket timeout, an idle client instead raises
                // SocketTimeoutException, which the IOException handler turns into close.
                command = in.readLine();

                if( command == null){
                    this.close(in, out);
                    break;
                }

                // A blank line repeats status after status; otherwise handleLastCommand decides
                // what runs, e.g. Enter after gc gives "" by default.
                if( command.trim().length() == 0)
                    if( lastCommand.equals("status"))
                        command = "status";
                    else
                        command = this.handleLastCommand(lastCommand);

                // Matching below is exact and case-sensitive, and only the blank check trims, so "
                // gc" is not recognized as gc.
                lastCommand = command;

                if( command.equals("status")){                    
                    this.displayStatus(out);
                } else if( command.equals("quit")){
                    this.close(in, out);
                    break;
                }                    
                else if( command.equals("tdump")){
                    this.printThreadDump(out);
                    // tdump leaves the loop after the dump without calling close.
                    break;
                }
                else if( command.equals("gc"))
                    this.runGC(out);
                else if( command.equals("terminate"))
                    this.terminateApp(out);
                else if( command.equals("h"))
                    this.printHelp(out);
                else {
                    // Every other line, the empty string included, goes to
                    // processExtendedCommands; a false result means the command was not
                    // recognized.
                    if( !processExtendedCommands( command, in, out)) {                        
                        out.write( (command + " is an invalid command\r\n").getBytes());
                        out.flush();
                    }
                }
            }

        } catch (IOException ex) {
            // Any read or write failure ends the session through close.
            this.close(in, out);
        }
    }

    /**
     * Process any extended commands. Returns true if commands are recognized
     * @param command
     * @param in
     * @param out
     * @return
     * @throws IOException 
     */
    protected boolean processExtendedCommands(String command, BufferedReader in, OutputStream out) throws IOException {
        return false;
    }

    /**
     * Prints status before and after three System.gc requests, which the JVM is free to ignore;
     * write errors are dropped silently.
     */
    protected void runGC(OutputStream out) {
        String header = "--------- BEFORE ----------\r\n";
        String footer = "--------- AFTER -----------\r\n";
        
        try {
            out.write( header.getBytes());
            this.displayStatus(out);
            System.gc();
            System.gc();
            System.gc();
            out.write( footer.getBytes());
            this.displayStatus(out);
        } catch (IOException ex) {

        }
    }

    protected void runWorkerThread() {

        BufferedReader in;
        BufferedOutputStream out;
        try {            

            in = new BufferedReader(new InputStreamReader(this.client.getInputStream()));
            out = new BufferedOutputStream(this.client.getOutputStream(), 255);

        } catch (IOException ex) {
            LoggingFW.log(40000, this, "Unable to create reader/writer for incoming email. " + ex.getMessage());
            close(null, null);
            return;
        }

        try{
            // Exceptions escaping processCommands are only logged; closing is left to
            // processCommands itself.
            this.processCommands( in, out);
        }catch( Exception e){
            LoggingFW.log(40000, this, e.getMessage(), e);
        }
    }

    /**
     * Implementation for the StatusClientWorker interface
     */
    @Override
    public void startWorking() {

        // Each call starts a new thread that runs the session.
        Runnable task = new Runnable() {
            public void run() {
                runWorkerThread();
            }
        };
        new Thread( task).start();
    }

    protected void terminateApp(OutputStream out) {
        LoggingFW.log(20000, this, "Received a termination request from " + client.getRemoteSocketAddress());
        // System.exit ends the whole process with status 0, so every other session and the server
        // stop too. Nothing is written to out first.
        System.exit(0);
    }

}
