/*
 * Collects message lines in two lists, header and body; MtaStsPolicy treats any header line as
 * blocking. toString prints each non-empty list under its own heading, with CRLF endings.
 */
package com.velronia.xeams.mtasts.assets;

import com.velronia.xeams.mtasts.config.FetchConfig;
import unnamed.StringDecoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TextSection
{
	protected final List<String> headerLines = new ArrayList<String>();
	protected final List<String> bodyLines;
	
	public TextSection()
	{
		bodyLines = new ArrayList<>();
	}
	
	public String parse(FetchConfig config)
	{
		return null;
	}
	
	public void addHeaderLine(String value)
	{
		headerLines.add(value);
	}
	
	public void addBodyLine(String value)
	{
		bodyLines.add(value);
	}
	
	public List<String> getHeaderLines()
	{
		return headerLines;
	}
	
	public List<String> getBodyLines()
	{
		return bodyLines;
	}
	
	// Records a line unless the data ends with CRLF
	void checkLineEnding(byte[] b, FetchConfig config)
	{
		// Inputs of two bytes or fewer always record a line, even a bare CRLF; otherwise only CR
		// followed by LF at the end passes. The proxy flag picks header or body.
		if (b.length > 2)
		{
			byte secondLast = b[b.length - 2];
			byte last = b[b.length - 1];
			if (last == '\r' || last == '\n')
			{
				if (!(secondLast == '\r' && last == '\n'))
				{
					addLine(StringDecoder.decode(""), config.isUseProxy());
				}
			}
			else
			{
				addLine(StringDecoder.decode(""), config.isUseProxy());
			}
		}
		else
		{
			addLine(StringDecoder.decode(""), config.isUseProxy());
		}
	}
	
	/**
	 * Skips values already in the chosen list, so repeated checks add a line once; addHeaderLine
	 * and addBodyLine do not deduplicate.
	 */
	private void addLine(String value, boolean isheader)
	{
		if (isheader && !headerLines.contains(value))	
		{
			headerLines.add(value);
		}
		else if (!isheader && !bodyLines.contains(value))
		{
			bodyLines.add(value);
		}
	}
	
	@Override
	public String toString()
	{
		// Empty lists print nothing, so a section with no lines yields an empty string.
		StringBuilder b = new StringBuilder();
		if (!headerLines.isEmpty())
		{
			b.append(StringDecoder.decode("")).append("\r\n");
			for(String line:headerLines)
			{
				b.append(line).append("\r\n");
			}
		}
		
		if (!bodyLines.isEmpty())
		{
			b.append(StringDecoder.decode("")).append("\r\n");
			for(String line:bodyLines)
			{
				b.append(line).append("\r\n");
			}
		}		
		return b.toString();
	}
}
