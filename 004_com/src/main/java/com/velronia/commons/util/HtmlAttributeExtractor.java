/*
 * Parses an HTML string with the Swing parser and collects the value of one named attribute from
 * every start tag or simple tag with a matching name, comparing both names without regard to case.
 * A local callback class holds the wanted names and the growing result list. The parser calls its
 * handleStartTag and handleSimpleTag methods, and both lead to one collecting method. main runs
 * the extractor twice, once on a text and once on that text repeated after a CRLF, and prints each
 * result as CSV.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import unnamed.StringDecoder;

/**
 * <b>Class description</b>
 * <p>
 * Class <code>HtmlAttributeExtractor</code> provides means to extract a single attribute
 * value for a given tag.
 * 
 */
public class HtmlAttributeExtractor
{
	public static void main(String[] args)
	{
		String	HTML_File_Not_Found = StringDecoder.decode("");	
		
		HtmlAttributeExtractor hae = new HtmlAttributeExtractor();
		try
		{
			List<String> l = hae.extractAttributeValues(HTML_File_Not_Found, StringDecoder.decode(""), StringDecoder.decode(""));
			
			if (l == null)
				System.out.println(StringDecoder.decode(""));
			else			
				System.out.println(TGlob.listToCSV(l));
				
			l = hae.extractAttributeValues(HTML_File_Not_Found + "\r\n" + HTML_File_Not_Found, StringDecoder.decode(""), StringDecoder.decode(""));
			if (l == null)
				System.out.println(StringDecoder.decode(""));
			else			
				System.out.println(TGlob.listToCSV(l));
				
		}
		catch (VelroniaException e)
		{
			e.printStackTrace();
		}
	}
		
	/**
	 * 
	 * @param html
	 * @param tagName
	 * @param attributeName
	 * @return the values of the attribute in all matching tags
	 * @throws VelroniaException
	 */
	public List<String> extractAttributeValues(String html, String tagName, String attributeName) throws VelroniaException
	{
		ParserDelegator delegator = new ParserDelegator();
		
		StringReader reader = new StringReader(html);
		
		// Declared inside the method so that each call gets its own result list, bound to this
		// call's tag and attribute names.
		class Collector extends HTMLEditorKit.ParserCallback
		{
			List<String> values = new ArrayList<String>(10);			// Initial value does not need to be too high
			String tagName, attributeName;
			Collector(String tagName, String attributeName)
			{
				this.tagName = tagName;
				this.attributeName = attributeName;
			}
			
			/**
			 * 
			 * @param tag
			 * @param attrs
			 * @param pos
			 */
			private void collectAttribute(HTML.Tag tag, MutableAttributeSet attrs, int pos)
			{
				// A tag whose name differs stops here, so other tags add nothing.
				if (tag.toString().equalsIgnoreCase(tagName) == false) return;
				if (attrs.getAttributeCount() > 0)
				{
					for (Enumeration<?> e = attrs.getAttributeNames(); e.hasMoreElements();)
					{
						Object o = e.nextElement();
						// Only keys that are HTML.Attribute constants are checked, so any other
						// kind of key in the set is never matched.
						if (o instanceof HTML.Attribute)
						{
							HTML.Attribute a = (HTML.Attribute)o;
							// Every matching tag adds its value in document order, and duplicates
							// are kept.
							if (a.toString().equalsIgnoreCase(attributeName))
								values.add(attrs.getAttribute(a).toString());
						}
					}
				}				
			}

			@Override
			public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attrs, int pos)
			{
				collectAttribute(tag, attrs, pos);
			}
			
			@Override
			public void handleStartTag(HTML.Tag tag, MutableAttributeSet attrs, int pos)
			{
				collectAttribute(tag, attrs, pos);			
			}							
		};
		Collector c = new Collector(tagName, attributeName);
		try
		{
			// The third argument, false, tells the parser not to ignore a charset declaration in
			// the markup.
			delegator.parse(reader, c, false);
			return c.values;
		}			
		catch(IOException ioe)
		{
			// Keeps the message and the cause of the I/O failure.
			throw new VelroniaException(ioe.getMessage(), ioe);
		}			
		catch (Throwable t)
		{
			// Any other failure is logged with the tag, the attribute and the whole input, and is
			// then swallowed. The caller gets an empty list, so an empty result can mean either no
			// match or a failed parse.
			LoggingFW.log(30000, this, StringDecoder.decode("") + tagName + StringDecoder.decode("") + attributeName + StringDecoder.decode("") + html);	
			return new ArrayList<String>(1);
		}
	}
}
