/*
 * Parses an HTML string with Swing's ParserDelegator and collects the value of one attribute from
 * every occurrence of one tag, matching both names case-insensitively. An anonymous ParserCallback
 * handles start tags and simple tags alike and appends matches in document order to a shared list,
 * which extractAttributes returns once parsing ends. The main method runs it on a sample string
 * and again on that string doubled.
 */
package com.velronia.util;

import com.velronia.crypto.ErrorCodeException;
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

public class HtmlAttributeExtractor
{

	public static void main(final String[] _args)
	{
		String html = StringDecoder.decode("");

		HtmlAttributeExtractor ext = new HtmlAttributeExtractor();
		List<String> list;
		try
		{
			list = ext.extractAttributes(html, StringDecoder.decode(""), StringDecoder.decode(""));
			if (list == null)
			{
				System.out.println(StringDecoder.decode(""));
			}
			else
			{
				System.out.println(FileUtils.formatList(list));
			}

			// The second run parses two copies joined by CRLF, so each match should appear twice
			// in the output.
			html += "\r\n" + html;
			list = ext.extractAttributes(html, StringDecoder.decode(""), StringDecoder.decode(""));
			if (list == null)
			{
				System.out.println(StringDecoder.decode(""));
			}
			else
			{
				System.out.println(FileUtils.formatList(list));
			}
		}
		catch (ErrorCodeException _e)
		{
			_e.printStackTrace();
		}
	}

	public List<String> extractAttributes(final String _html, final String _tag, final String _attribute) throws ErrorCodeException
	{
		ParserDelegator parser = new ParserDelegator();
		StringReader htmlIn = new StringReader(_html);
		// Filled by the callback during parse; duplicates are kept, one entry per matching tag.
		final List<String> hrefVals = new ArrayList<String>(10);
		HTMLEditorKit.ParserCallback callBack = new HTMLEditorKit.ParserCallback()
		{
			String tagName = _tag;
			String attributeName = _attribute;

			@Override
			public void handleStartTag(final HTML.Tag _tag, final MutableAttributeSet _attrSet, final int _pos)
			{
				collect(_tag, _attrSet, _pos);
			}

			@Override
			public void handleSimpleTag(final HTML.Tag _tag, final MutableAttributeSet _attrSet, final int _pos)
			{
				// Tags without content, such as img or br, arrive here rather than in
				// handleStartTag, so both handlers route to collect.
				collect(_tag, _attrSet, _pos);
			}

			private void collect(final HTML.Tag _tag, final MutableAttributeSet _attrSet, final int _pos)
			{
				Object key;
				HTML.Attribute att;
				if (!_tag.toString().equalsIgnoreCase(tagName))
				{
					return;
				}

				if (_attrSet.getAttributeCount() > 0)
				{
					for (Enumeration<?> en = _attrSet.getAttributeNames(); en.hasMoreElements();)
					{
						key = en.nextElement();
						// Only HTML.Attribute keys are compared; any other key type in the
						// attribute set is skipped.
						if (key instanceof HTML.Attribute)
						{
							att = (HTML.Attribute) key;
							if (att.toString().equalsIgnoreCase(attributeName))
							{
								hrefVals.add(_attrSet.getAttribute(att).toString());
							}
						}
					}
				}
			}
		};

		try
		{
			// With false as the last argument, a charset declared in the document is not ignored,
			// and the parser reports it as a ChangedCharSetException, which is an IOException.
			parser.parse(htmlIn, callBack, false);
		}
		catch (IOException e1)
		{
			// I/O failures reach the caller as ErrorCodeException, keeping the original as cause.
			throw new ErrorCodeException(e1.getMessage(), e1);
		}
		catch (Throwable e2)
		{
			LoggingFW.log(30000, this, StringDecoder.decode("") + _tag + StringDecoder.decode("") + _attribute + StringDecoder.decode("") + _html);
			// Any other failure is logged as a warning and yields an empty list, so the caller
			// cannot tell it from a document with no matches.
			return new ArrayList<String>(1);
		}

		return hrefVals;
	}
}
