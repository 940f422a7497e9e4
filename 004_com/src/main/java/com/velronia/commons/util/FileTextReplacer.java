/*
 * Reads a file's text through TGlob, rewrites it and writes it back only when something changed.
 * replacePropertiesInFile and replaceInFile pass the whole text through replaceMatches, a
 * two-round regex search in which only the inner matches are substituted. replaceInHtmlAttributes
 * parses the source with jsoup only to find attribute values; the edits themselves are plain
 * string replacements on the raw source text. readXmlAttribute parses an XML string with external
 * entity and external DTD loading switched off, and returns an attribute of the root element, or
 * "" on any parse failure.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.commons.util.regex.RegexMatch;

public class FileTextReplacer {

	/**
	 * Replaces {@code what} with {@code with} in the given content. The content is
	 * matched in two rounds: every match of the first round is matched again and
	 * the substitution is applied to the matches of the second round.
	 */
	String replaceMatches(String content, String what, String with) {
		String R = unnamed.I.C("");
		List<RegexMatch> matches = new ArrayList<RegexMatch>();

		// When the outer pattern finds nothing, the content is returned unchanged and no buffer is
		// built.
		int count = RegexUtil.findMatches(content, R, matches);
		if (count == 0) {
			return content;
		}

		// startPosition is the first index of content not yet copied into buffer; before each
		// outer match, the gap since the previous match is copied.
		int startPosition = 0;
		StringBuffer buffer = new StringBuffer();

		for (RegexMatch match : matches) {

			String regex = unnamed.I.C("");
			String line = match.getText();

			buffer.append(content.substring(startPosition, match.getStart()));

			List<RegexMatch> lineMatch = new ArrayList<>();
			// With no inner match, the outer match text is copied verbatim and copying resumes
			// after it.
			if (RegexUtil.findMatches(line, regex, lineMatch) == 0) {
				buffer.append(content.substring(match.getStart(), match.getEnd()));
				startPosition = match.getEnd();
				continue;
			}

			RegexMatch matchRound2;
			String temp;
			// Each inner match appends the line text before it, the substituted match text and the
			// line text after it, all taken from the same line string.
			for (Iterator i = lineMatch.iterator(); i.hasNext();) {

				matchRound2 = (RegexMatch) i.next();
				// Building round 2
				temp = matchRound2.getText().replaceAll(unnamed.I.C("") + what + unnamed.I.C(""), with);
				buffer.append(line.substring(0, matchRound2.getStart()));
				buffer.append(temp);
				buffer.append(line.substring(matchRound2.getEnd()));

				// Past 1048576 characters a message is printed to stdout on every further inner
				// match; the buffer keeps growing regardless.
				if (buffer.length() > 1024 * 1024) {
					System.out.println(unnamed.I.C(""));
				}

				// Moving startPosition to the outer match end makes the final append at the bottom
				// copy only the text after the last match.
				startPosition = match.getEnd();
			}

		}
		buffer.append(content.substring(startPosition));
		return buffer.toString();
	}

	public void replacePropertiesInFile(File file, Properties properties) throws IOException {
		if (properties == null) {
			return;
		}

		String input;
		// input keeps the original text so the comparison below can tell whether any key changed
		// anything.
		String content = input = TGlob.getFileContents(file);

		String key;
		String value;

		// Keys are applied one after another to the running result, so a later key also sees the
		// text produced by earlier replacements; Properties gives no fixed key order.
		for (Enumeration e = properties.keys(); e.hasMoreElements();) {
			key = e.nextElement().toString();
			value = properties.getProperty(key);
			content = replaceMatches(content, key, value);
		}

		if (input.equals(content)) {
			// No update was made so no need to replace
			return;
		}

		// A false result from saveToFile is turned into an IOException that carries the file name.
		if (!TGlob.saveToFile(file, content)) {
			throw new IOException(unnamed.I.C("") + file.getName());
		}
	}

	/**
	 * Searches the attribute values of the parsed HTML file for the keys of the
	 * provided properties and replaces them with the property values
	 *
	 * @param file
	 * @param properties
	 * @throws IOException
	 */
	public void replaceInHtmlAttributes(File file, Properties properties) throws IOException {

		if (properties == null) {
			return;
		}

		String source = TGlob.getFileContents(file);
		String content = source;

		Jsoup.parse(source);

		boolean changed = false;
		try {
			Document jsoup = Jsoup.parse(source);
			Elements all = jsoup.getAllElements();
			String attr = "";

			String attr_value;

			for (org.jsoup.nodes.Element el : all) {

				if (!el.hasAttr(attr)) {
					continue;
				}
				attr_value = el.attr(attr);

				String k;
				String v;
				for (Enumeration e = properties.propertyNames(); e.hasMoreElements();) {

					k = (String) e.nextElement();
					v = properties.getProperty(k);
					// This is a plain substring test, not a regex match.
					if (attr_value.indexOf(k) >= 0) {

						// The value is rewritten inside this composed string, and that whole
						// string is then replaced in the raw source. The jsoup tree is never
						// written back.
						String oldattr_value = unnamed.I.C("") + attr_value + "";
						String newattr_value = TGlob.replaceStr(oldattr_value, k, v);
						content = TGlob.replaceStr(content, oldattr_value, newattr_value);
						changed = true;
					}
				}

			}

			// The file is written only if some key was found in some attribute; the result of
			// saveToFile is not checked here.
			if (changed) {
				TGlob.saveToFile(file, content);
			}

		} catch (Throwable t) {
			// Any Throwable, including a failed read or write, is logged at level 10000 and
			// swallowed, so the caller gets no exception.
			LoggingFW.log(10000, this, unnamed.I.C("") + t.getMessage());
			return;
		}
	}

	void replaceInFile(File file, String what, String with) throws FileNotFoundException, IOException {

		// A missing file fails fast, before any read is attempted.
		if (!file.exists()) {
			throw new FileNotFoundException(unnamed.I.C("") + file.getName() + unnamed.I.C(""));
		}

		String input = TGlob.getFileContents(file);

		String output = replaceMatches(input, what, with);

		if (input.equals(output)) {
			// No update was made so no need to replace
			return;
		}
		if (!TGlob.saveToFile(file, output)) {
			throw new IOException(unnamed.I.C("") + file.getName());
		}
	}

	private String readXmlAttribute(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or external DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			org.w3c.dom.Document dom = factory.newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes()));
			Element e = dom.getDocumentElement();
			String attribValue = e.getAttribute("");
			if (attribValue == null || attribValue.isEmpty()) {
				return ""; // Attribute is missing or empty
			}
			return attribValue;
		} catch (SAXException e) {
			LoggingFW.log(40000, this, unnamed.I.C("") + xml + unnamed.I.C("") + e.getMessage());
			return "";
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.I.C("") + e.getMessage());
			return "";
		} catch (ParserConfigurationException e) {
			// This also covers a parser that rejects one of the setFeature calls above; like the
			// other failures, it is logged and "" is returned.
			LoggingFW.log(40000, this, unnamed.I.C("") + e.getMessage());
			return "";
		}
	}

}
