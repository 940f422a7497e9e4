package com.velronia.util;

import com.velronia.commons.util.logging.LoggingFW;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

import unnamed.StringDecoder;

class StreamPump extends Thread
{
	InputStream input;
	String prefix;
	OutputStream copy;
	final ProcessRunner owner;

	@Override
	public void run()
	{
		try
		{
			InputStreamReader isr = null;
			PrintWriter outWriter = null;
			if (copy != null)
			{
				outWriter = new PrintWriter(copy, true);
			}

			BufferedReader br = null;
			isr = new InputStreamReader(input);
			br = new BufferedReader(isr);

			String line = null;
			boolean isNotEmpty = false;
			while ((line = br.readLine()) != null)
			{
				if (outWriter != null)
				{
					outWriter.println(line);
					isNotEmpty = true;
				}
				LoggingFW.log(10000, StringDecoder.decode(""), prefix + line);
			}
			if (outWriter != null)
			{
				if (isNotEmpty)
				{
					outWriter.flush();
				}
			}
		}
		catch (Exception _e)
		{
			LoggingFW.log(40000, this, _e.getMessage(), _e);
		}
	}

	/**
	 * Constructor; does not capture
	 * 
	 * @param _owner The ProcessRunner object that launched the process
	 * @param _is The input stream
	 * @param _type Prefix for every logged line
	 */
	StreamPump(final ProcessRunner _owner, final InputStream _is, final String _type)
	{
		this(_owner, _is, _type, null);
	}

	/**
	 * Constructor
	 * 
	 * @param _owner The ProcessRunner object that launched the process
	 * @param _is The input stream
	 * @param _type Prefix for every logged line
	 * @param _capture Stream that receives a copy of every line, or null
	 */
	StreamPump(final ProcessRunner _owner, final InputStream _is, final String _type, final OutputStream _capture)
	{
		owner = _owner;
		input = _is;
		prefix = _type;
		copy = _capture;
	}
}
