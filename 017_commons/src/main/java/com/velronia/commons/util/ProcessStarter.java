package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

/**
 * Handle spawning and managing of child processes.
 * 
 * NOTE: This class uses LoggingFW for logging.
 */
public class ProcessStarter {

    /**
     * Drains one stream of the child process on its own thread. Each line is copied to the
     * optional redirect stream and logged with the type as a prefix. Both stdout and stderr are
     * read while the child runs, so the child does not stall on a full pipe.
     */
    class StreamGobbler extends Thread {
        InputStream is;
        String type;
        OutputStream os;

        StreamGobbler(final InputStream is, final String type) {
            this(is, type, null);
        }

        StreamGobbler(final InputStream is, final String type, final OutputStream redirect) {
            this.is = is;
            this.type = type;
            os = redirect;
        }

        @Override
        public void run() {
            try {

                PrintWriter pw = null;
                if (os != null) {
                    // Auto-flush is on, so each println reaches the redirect stream as soon as the
                    // line is read.
                    pw = new PrintWriter(os, true);
                }

                // Decodes with the platform default charset. Lines are written back with the
                // platform line separator, whatever the child used.
                final InputStreamReader isr = new InputStreamReader(is);
                final BufferedReader br = new BufferedReader(isr);

                String line = null;
                boolean flushNeeded = false;
                while ((line = br.readLine()) != null) {
                    if (pw != null) {
                        pw.println(line);
                        flushNeeded = true;
                    }
                    // Every line is logged, even when it is also redirected. Lines from stderr
                    // carry the "ERROR: " prefix.
                    LoggingFW.log(10000, "ProcessStarter", type + line);
                }

                if (pw != null && flushNeeded) {
                    pw.flush();
                }

            } catch (final Exception ioe) {
                // A read or write failure ends this thread, and the rest of that stream is no
                // longer read.
                LoggingFW.log(40000, this, ioe.getMessage(), ioe);
            }
        }
    }

    public static void main(final String[] arg) {

        final ProcessStarter starter = new ProcessStarter();
        starter.spawnChild("\\windows\\system32\\ipconfig", System.out, System.err, null);
    }

    /**
     * When true, the input stream of the child process is closed before the
     * parent waits for the child to finish. Some processes, such as DOS batch
     * files, do not exit until that stream is closed.
     */
    private boolean closeOutputStreamBeforeWaiting = false;

    /**
     * @param pathWithoutParams
     *  The path of the process to run, without parameters.
     * This method forces quickCommand() to pass processes as arrays
     * even if there are no parameters.
     * @param stdoutString
     * @param stderrString
     * @return
     */
    public int quickCommand(String pathWithoutParams, final StringBuffer stdoutString,
            final StringBuffer stderrString) {

        // The path goes to exec as the only array element, so it is not split on spaces here.
        final String[] command = new String[] { pathWithoutParams };
        return quickCommand(command, stdoutString, stderrString);
    }

    /**
     * Spawn a child process, wait till the child process completes and return
     * the exit code. In other words, don't return when getting this method is
     * asked to execute. This method will execute and wait for the output. This
     * method by default will not use a timeout. If you want a timeout, then you
     * should use quickCommandWithTimeout() instead.
     * 
     * @param pathWithParams
     *            The array that holds the path to the child process, followed
     *            by the parameters.
     * @param stdoutString
     *            The StringBuffer to write stdOut to. 
     * @param stderrString
     *            The StringBuffer to write stdError to. 
     * @return
     */
    public int quickCommand(final String[] pathWithParams, final StringBuffer stdoutString,
            final StringBuffer stderrString) {

        return quickCommand(pathWithParams, stdoutString, stderrString, 0);
    }

    /**
     * Spawn a child process, wait till the child process completes and return
     * the exit code. In other words, don't return when getting this method is
     * asked to execute. This method will execute and wait for the output. If
     * timeout value is negative or 0, then there is no timeout.
     * If the timeout expires, -100 is returned.
     * 
     * @param pathWithParams
     *            The array that holds the path to the child process, followed
     *            by the parameters.
     * @param stdoutString
     *            The StringBuffer to write stdOut to. 
     * @param stderrString
     *            The StringBuffer to write stdError to. 
     * @param timeout
     *            Maximum time to wait for the process, in milliseconds.
     * @return
     */
    public int quickCommand(final String[] pathWithParams, final StringBuffer stdoutString,
            final StringBuffer stderrString, final int timeout) {

        // spawnChild returns -1 when the process cannot be started or the wait is interrupted, and
        // -100 when the timeout expires.
        int returnCode = -1;

        // Use byte array as it provides better support for encoding on the output side.
        final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        final ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        returnCode = spawnChild(pathWithParams, stdout, stderr, null, timeout);

        // Output is copied only for a non-negative code. After -1 or -100 the caller's buffers are
        // left as they were.
        if (returnCode >= 0) {
            // Sleep 500ms for the output from processes to be ready.
            TGlob.sleep(500);
            if (stdoutString != null) {
                stdoutString.append(new String(stdout.toByteArray()));
            }
            if (stderrString != null) {
                stderrString.append(stderr.toString());
            }
        }
        return returnCode;
    }

    /**
     * See comments for quickCommand().
     * 
     * @param pathWithoutParams
     * @param stdoutString
     * @param stderrString
     * @param timeout
     * @return
     */
    public int quickCommandWithTimeout(final String[] pathWithoutParams,
            final StringBuffer stdoutString, final StringBuffer stderrString, final int timeout) {
        return quickCommand(pathWithoutParams, stdoutString, stderrString, timeout);

    }

    /**
     * Call this method if the process being executed requires that the output stream should
     * be closed before the parent program waits for the child to finish.
     */
    public void setCloseOutputStreamBeforeWaiting() {
        // The flag is never reset, so every later spawnChild on this instance closes the child's
        // stdin.
        this.closeOutputStreamBeforeWaiting = true;
    }

    /**
     * Spawn a child process, wait till it completes and return the exit code.
     * The output of the child process is not captured.
     * 
     * @param cmdLine
     *            Line to be spawned as a child process.
     */
    public int spawnChild(final String cmdLine) {

        final String[] cmdArray = new String[] { cmdLine };
        // With null streams the output is still read and logged by the reader threads, and no
        // timeout applies.
        return spawnChild(cmdArray, null, null, null, 0);
    }

    /**
     * Spawn a child process, specify output streams to handle the output of the
     * child process, wait till the child process completes and return the exit
     * code. In other words, don't return when getting this method is asked to
     * execute. This method will execute and wait for the output. The input
     * parameters will be passed to the initial process as a single command
     * line.
     * 
     * @param cmdLine
     *            The command that should be executed as a single string.
     * @param stdout
     *            The OutputStream to write stdOut to.
     * @param stderr
     *            The OutputStream to write stdError to.
     * @param environmentVariables
     *            The environment variables that should be passed on to child
     *            process.
     * @return
     */
    public int spawnChild(final String cmdLine, final OutputStream stdout, final OutputStream stderr,
            final String[] environmentVariables) {

        // The whole string is passed as the single array element; this method does no splitting of
        // its own.
        final String[] cmdArray = new String[] { cmdLine };
        return spawnChild(cmdArray, stdout, stderr, environmentVariables, 0);
    }

    /**
     * Spawn a child process, specify output streams to handle the output of the
     * child process, wait till the child process completes and return the exit
     * code. In other words, don't return when getting this method is asked to
     * execute. This method will execute and wait for the output.
     * 
     * @param cmdLine
     *            The array that holds the path to the child process, followed
     *            by the parameters.
     * @param stdout
     *            The OutputStream to write stdOut to.
     * @param stderr
     *            The OutputStream to write stdError to.
     * @param environmentVariables
     *            The environment variables that should be passed on to child
     *            process.
     * @return
     */
    public int spawnChild(final String[] cmdLine, final OutputStream stdout, final OutputStream stderr,
            final String[] environmentVariables) {

        // No console input is sent and no timeout applies.
        return spawnChild(cmdLine, stdout, stderr, environmentVariables, null, 0);
    }

    /**
     * 
     * @param cmdLine
     * @param stdout
     * @param stderr
     * @param environmentVariables
     * @param timeout
     * @return
     */
    public int spawnChild(final String[] cmdLine, final OutputStream stdout, final OutputStream stderr,
            final String[] environmentVariables, final int timeout) {

        return spawnChild(cmdLine, stdout, stderr, environmentVariables, null, timeout);
    }

    /**
     * Spawn a child process, specify output streams to handle the output of the
     * child process, wait till the child process completes and return the exit
     * code. In other words, don't return when getting this method is asked to
     * execute. This method will execute and wait for the output. This method
     * will also have the ability to write commands to the stdin.
     * 
     * @param cmdLine
     *            The array that holds the path to the child process, followed
     *            by the parameters.
     * @param stdout
     *            The OutputStream to write stdOut to.
     * @param stderr
     *            The OutputStream to write stdError to.
     * @param environmentVariables
     *            The environment variables that should be passed on to child
     *            process.
     * @param processInput
     *            The inputs that should be passed on the console. Each input
     *            will be followed by a newline. Input buffer might be flushed
     *            after each submission.
     * @param timeout
     *            This is the max time to wait for completion.
     * @return
     */
    public int spawnChild(final String[] cmdLine, final OutputStream stdout, final OutputStream stderr,
            final String[] environmentVariables, final String[] processInput, final int timeout) {

        try {
            // A null environment makes the child inherit this process's environment. A program
            // that cannot be started throws IOException, which gives -1.
            final Process proc = Runtime.getRuntime().exec(cmdLine, environmentVariables);

            // any error message?
            final StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), "ERROR: ", stderr);

            // any output?
            final StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "", stdout);

            // kick off the logging
            errorGobbler.start();
            // Both readers start before the wait below, so output is drained while the child runs.
            outputGobbler.start();

            try {
                // Input is written on its own thread so the wait can begin at once. Each entry is
                // sent after a one-second pause, so three entries take at least three seconds to
                // deliver.
                if (processInput != null && processInput.length > 0) {
                    final OutputStream stdin = proc.getOutputStream();

                    // if processInput is defined as a method argument, then
                    // spawn a separate thread and write to the stdin.
                    final Runnable task = new Runnable() {

                        public void run() {
                            for (final String oneInput : processInput) {
                                // Sleep is added just to give the process
                                // some time
                                TGlob.sleep(1000);
                                try {
                                    // Each entry is encoded with the default charset and ends with
                                    // TGlob.LINE_SEP.
                                    stdin.write((oneInput + TGlob.LINE_SEP).getBytes());
                                    stdin.flush();
                                } catch (final IOException e) {
                                    // A failed write is logged and the loop goes on with the next
                                    // entry.
                                    LoggingFW.log(40000, this, "Unable to write to spawned process. "
                                            + e.getMessage());
                                }
                            }
                        }
                    };

                    // This is the thread that writes to the input of the
                    // spawned process.
                    new Thread(task).start();
                }

                // Close the output stream so that the process can return
                if (closeOutputStreamBeforeWaiting) {
                    // Marks the end of input for the child. Some children only exit once stdin is
                    // closed.
                    proc.getOutputStream().close();
                }

                int exitCode;

                // A timeout of zero or less waits without limit.
                if (timeout <= 0) {
                    exitCode = proc.waitFor();
                } else {
                    if (proc.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                        exitCode = proc.exitValue();
                    } else {
                        // The child is not stopped here; it may keep running after -100 is
                        // returned.
                        exitCode = -100;
                    }
                }

                // The reader threads are not joined, so output may still be arriving in stdout and
                // stderr after this returns.
                return exitCode;
            } catch (final InterruptedException ex1) {
                LoggingFW.log(40000, this, ex1.getMessage(), ex1);
                return -1;
            }
        } catch (final IOException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);

            return -1;
        }
    }

    /**
     * Spawn a child process, but don't wait for the process to complete.
     * 
     * @param cmdLine
     * @param environmentVariables
     * @return
     */
    public boolean spawnChildWithoutWaiting(final String[] cmdLine, final String[] environmentVariables) {
        try {

            // The child's output streams are never read and its exit code is not collected.
            Runtime.getRuntime().exec(cmdLine, environmentVariables);
            return true;
        } catch (final Exception e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
            return false;
        }
    }

}
