/*
 * Runs external commands through Runtime.exec and reports their exit code. The main execute method
 * starts two StreamPump threads that drain the process's stderr and stdout into optional streams,
 * can feed lines to stdin from another thread, and then waits with or without a timeout. The other
 * execute and executeCapture overloads fill in defaults, and executeCapture collects both outputs
 * into StringBuffers. The closeStdin flag set by requestCloseStdin stays set for every later call
 * on the same instance.
 */
package com.velronia.util;

import com.velronia.commons.util.logging.LoggingFW;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import unnamed.StringDecoder;

public class ProcessRunner
{
	private boolean closeStdin = false;

	public int execute(final String[] _command, final OutputStream _out, OutputStream _err, final String[] _envVars, final String[] _inputStream, final int _timeout)
	{
		Process proc;
		int execRetur;
		try
		{
			// A null _envVars makes the child inherit this process's environment.
			proc = Runtime.getRuntime().exec(_command, _envVars);

			// Start two streams to consume STDERR and STDOUT
			StreamPump errPump = new StreamPump(this, proc.getErrorStream(), "", _err);
			StreamPump outPump = new StreamPump(this, proc.getInputStream(), "", _out);
			// Both pumps start before any waiting, so a child that fills its output pipes does not
			// block while waitFor runs.
			errPump.start();
			outPump.start();
			try
			{
				// Write to STDIN if required
				final OutputStream termIn;
				if (_inputStream != null && _inputStream.length > 0)
				{
					termIn = proc.getOutputStream();
					Runnable r = new Runnable()
					{
						@Override
						public void run()
						{
							// Each line is written after a one-second pause and ends with
							// FileUtils.LINE_SEPARATOR; a failed write is logged and the next line
							// is still tried.
							for (String cmd : _inputStream)
							{
								// Wait one second before each line
								FileUtils.sleep(1000);
								try
								{
									termIn.write((cmd + FileUtils.LINE_SEPARATOR).getBytes());
									termIn.flush();
								}
								catch (IOException e1)
								{
									LoggingFW.log(40000, this, StringDecoder.decode("") + e1.getMessage());
								}
							}
						}
					};

					// Run in a separate thread
					new Thread(r).start();
				}

				// Close STDIN if requested
				if (closeStdin)
				{
					// Closing stdin signals end of input, so a child that reads until EOF can
					// finish.
					proc.getOutputStream().close();
				}

				// No timeout: wait until the process ends
				if (_timeout <= 0)
				{
					execRetur = proc.waitFor();
					return execRetur;
				}

				// Wait up to the timeout; -100 when it expires
				if (proc.waitFor(_timeout, TimeUnit.MILLISECONDS) == true)
				{

					execRetur = proc.exitValue();
				}
				else
				{
					// -100 marks an expired timeout; the process is not stopped here.
					execRetur = -100;
				}
			}
			catch (InterruptedException ie)
			{
				LoggingFW.log(40000, this, ie.getMessage(), ie);
				// -1 reports an interrupted wait here, and below a failed start or other I/O
				// error.
				return -1;
			}
		}
		catch (IOException e)
		{
			LoggingFW.log(40000, this, e.getMessage(), e);
			return -1;
		}
		return execRetur;
	}

	public int execute(final String _command)
	{
		// The string becomes a one-element array, so exec treats it as a single program name with
		// no argument splitting.
		return execute(new String[] { _command }, null, null, null, 0);
	}

	public int execute(final String _command, final OutputStream _out, final OutputStream _err, final String[] _envVars)
	{
		return execute(new String[] { _command }, _out, _err, _envVars, 0);
	}

	public int executeCapture2(final String[] _command, final StringBuffer _fetchedOut, final StringBuffer _fetchedErr, int _timeout)
	{
		return executeCapture(_command, _fetchedOut, _fetchedErr, _timeout);
	}

	public int execute(final String[] _command, final OutputStream _out, final OutputStream _err, final String[] _envVars, int _timeout)
	{
		return execute(_command, _out, _err, _envVars, null, _timeout);
	}

	public static void main(final String[] _args)
	{
		String cmd;
		cmd = StringDecoder.decode("");
		new ProcessRunner().execute(cmd, System.out, System.err, null);
	}

	public void requestCloseStdin()
	{
		closeStdin = true;
	}

	public int executeCapture(final String _command, final StringBuffer _fetchedOut, final StringBuffer _fetchedErr)
	{
		return executeCapture(new String[] { _command }, _fetchedOut, _fetchedErr);
	}

	public int executeCapture(final String[] _command, final StringBuffer _fetchedOut, final StringBuffer _fetchedErr)
	{
		return executeCapture(_command, _fetchedOut, _fetchedErr, 0);
	}

	/**
	 * Executes a process
	 */
	public int execute(final String[] _command, final OutputStream _out, final OutputStream _err, final String[] _envVars)
	{
		return execute(_command, _out, _err, _envVars, null, 0);
	}

	/**
	 * 
	 * @param _timeout a positive value specifies a timeout in milliseconds
	 */
	public int executeCapture(final String[] _command, final StringBuffer _fetchedOut, final StringBuffer _fetchedErr, final int _timeout)
	{
		ByteArrayOutputStream errStream = new ByteArrayOutputStream();
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		int returnCode = execute(_command, outStream, errStream, null, _timeout);
		// Output is copied only for a non-negative result, so a timeout (-100) or failure (-1)
		// leaves the buffers untouched.
		if (returnCode >= 0)
		{
			// The pump threads are not joined, so this half-second pause gives them time to finish
			// writing before the buffers are read.
			FileUtils.sleep(500);
			if (_fetchedOut != null)
			{
				// Both outputs are decoded with the platform default charset.
				_fetchedOut.append(new String(outStream.toByteArray()));
			}
			if (_fetchedErr != null)
			{
				_fetchedErr.append(errStream.toString());
			}
		}
		return returnCode;
	}

	public boolean spawn(final String[] _command, final String[] _env)
	{
		try
		{
			// The process is neither waited for nor drained; only a failed start is reported, as
			// false.
			Runtime.getRuntime().exec(_command, _env);
		}
		catch (Exception e)
		{
			LoggingFW.log(40000, this, e.getMessage(), e);
			return false;
		}
		return true;
	}

}
