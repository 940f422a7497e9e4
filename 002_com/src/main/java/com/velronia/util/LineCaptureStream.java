package com.velronia.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * OutputStream wrapper that captures the last complete line written.
 * <p>
 * Optionally forwards all bytes to a delegate output stream. Bytes are buffered until a newline is encountered, at which
 * point the buffered text is trimmed and saved as the last line.
 * </p>
 * <p>
 * This class is not thread-safe.
 * </p>
 */
public class LineCaptureStream extends OutputStream
{
	private boolean closed = false;
	private String lastLine;
	private OutputStream delegate;

	// Buffer to accumulate bytes until we find a newline
	private ByteArrayOutputStream lineBuffer;

	@Override
	public void close()
	{
		closed = true;
		if (delegate != null)
		{
			try
			{
				delegate.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	public String getLastLine()
	{
		return lastLine == null ? "" : lastLine;
	}

	public boolean isClosed()
	{
		return this.closed;
	}

	/**
	 * Creates a new instance with an optional delegate stream.
	 * 
	 * @param _delegateStream stream to receive bytes, or null for none
	 */
	public LineCaptureStream(final OutputStream _delegateStream)
	{
		this.delegate = _delegateStream;
		this.lineBuffer = new ByteArrayOutputStream();
	}

	/**
	 * Writes a byte and updates the last captured line when newline occurs.
	 *
	 * @param _byte byte to write
	 * @throws IOException if the delegate write fails
	 */
	@Override
	public void write(final int _byte) throws IOException
	{
		if (_byte == '\n')
		{
			// End of line: keep the buffered text as the last line
			try
			{
				lastLine = new String(lineBuffer.toByteArray(), "UTF-8").trim();
			}
			catch (UnsupportedEncodingException e)
			{
				lastLine = new String(lineBuffer.toByteArray()).trim();
			}
			lineBuffer = new ByteArrayOutputStream();
		}
		else
		{
			// Keep building the current line
			lineBuffer.write(_byte);
		}

		// Keep writing to the delegate stream if present
		if (delegate != null)
		{
			delegate.write(_byte);
		}
	}
}
