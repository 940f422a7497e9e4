/*
 * Copies a stream on its own thread, echoing each line to standard output with a prefix and
 * optionally copying it to a second stream. The caller starts the thread, which reads until the
 * input ends and then flushes the copy.
 */
package com.velronia.xeams.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

class StreamPumper extends Thread
{
	String prefix;
	InputStream input;
	OutputStream output;
	// ----------------------------------------------------------------------------
	StreamPumper(InputStream inp, String prefix)
	{
		// With no output stream, lines are only echoed to standard output.
		this(inp, prefix, null);
	}
	// ----------------------------------------------------------------------------
	@Override
	public void run()
	{
		// This method is executed in a seperate thread.
		try
		{
			PrintWriter output_writer = null;
			
			// The writer is flushed once at the end and never closed, so the caller keeps
			// ownership of the output stream.
			if (this.output != null)
				output_writer = new PrintWriter(this.output);
			
			// Decoding uses the platform default charset, and println re-adds the platform line
			// separator to each copied line.
			InputStreamReader isreader = new InputStreamReader(this.input);
			BufferedReader reader = new BufferedReader(isreader);

			String line = null;
			while((line = reader.readLine()) != null)
			{
				if (output_writer != null)
					output_writer.println(line);
				System.out.println(this.prefix + line);
			}

			if (output_writer != null)
				output_writer.flush();
		}
		catch (IOException e)
		{
			// After a read error the thread ends without flushing the copy.
			e.printStackTrace();
		}
	}
	// ----------------------------------------------------------------------------
	StreamPumper(InputStream inp, String prefix, OutputStream output)
	{
		this.input = inp;
		this.prefix = prefix;
		this.output = output;
	}
}
