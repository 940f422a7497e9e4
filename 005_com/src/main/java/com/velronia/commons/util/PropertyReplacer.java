package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.commons.util.regex.RegexMatch;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xml.sax.SAXException;

/**
 * Replaces property tokens inside a given file.
 */
public class PropertyReplacer {

	/**
	 * Replaces property names found in HTML attribute values with the property
	 * values and writes the file back if anything was changed.
	 * 
	 * @param f
	 *            Input file to modify
	 * @param props
	 *            Properties replace
	 */
	public void replaceInHtmlAttributes(File f, Properties props) throws IOException {
		if (props == null) {
			// Nothing to replace
			return;
		}

		String content = CommonUtil.readFile(f);
		String newValue = content;
		boolean edited = false;

		Jsoup.parse(content);

		try {
			// -- Parse the HTML page
			Document doc = Jsoup.parse(content);
			Elements elements = doc.getAllElements();
			for (Element anchor : elements) {
				String attrName = "";
				if (!anchor.hasAttr(attrName)) {
					continue;
				}

				String attrVal = anchor.attr(attrName);
				for (Enumeration<?> en = props.propertyNames(); en.hasMoreElements();) {
					String placeHolder = (String) en.nextElement();
					String val = props.getProperty(placeHolder);

					// -- Does attribute value contains place holder?
					if (attrVal.indexOf(placeHolder) < 0) {
						// -- No - Move on to next placeholder
						continue;
					}

					String placeHolderHtml = unnamed.F.c("") + attrVal + "";
					String newHtml = CommonUtil.replaceAll(placeHolderHtml, placeHolder, val);

					// Replace 'old' value with the new value
					newValue = CommonUtil.replaceAll(newValue, placeHolderHtml, newHtml);
					edited = true;
				}
			}

			if (edited) {
				CommonUtil.writeFile(f, newValue);
			}

		} catch (Throwable th) { 
			LoggingFW.log(10000, this, unnamed.F.c("") + th.getMessage());
		}
	}

	/**
	 * Replaces 'token' with 'replacement' inside the sections of content that
	 * match the section pattern and the inner pattern. Sections that do not
	 * match the inner pattern are copied unchanged.
	 * 
	 * @param content
	 *            html or text content
	 * @param token
	 *            text to be replaced
	 * @param replacement
	 *            new value for 'token'
	 * @return modified text
	 */
	String replaceTokens(String content, String token, String replacement) {
		StringBuffer results = new StringBuffer();
		List<RegexMatch> matches = new ArrayList<RegexMatch>();
		String regex = unnamed.F.c("");
		int cnt = 0;
		if ((cnt = RegexUtil.findAll(content, regex, matches)) == 0) {
			// -- Nothing matched; content is returned unchanged
			return content;
		}

		int lastMatchedEnd = 0;

		for (RegexMatch rm : matches) {
			regex = unnamed.F.c("");
			String mt = rm.getText(); // Matched section

			// -- use a string buffer to collect info
			results.append(content.substring(lastMatchedEnd, rm.getStart()));

			List<RegexMatch> localMatches = new ArrayList<RegexMatch>();
			cnt = RegexUtil.findAll(mt, regex, localMatches);
			if (cnt == 0) {
				// -- Inner pattern did not match; copy the section unchanged
				results.append(content.substring(rm.getStart(), rm.getEnd()));
				lastMatchedEnd = rm.getEnd();
				continue;
			}

			for (RegexMatch rmLocal : localMatches) {
				String val = rmLocal.getText();
				val = val.replaceAll(unnamed.F.c("") + token + unnamed.F.c(""), replacement);

				// -- Collect results in the main buffer
				results.append(mt.substring(0, rmLocal.getStart())).append(val).append(mt.substring(rmLocal.getEnd()));
				
				if (results.length() > 1024*1024) {
					System.out.println(unnamed.F.c(""));
				}
				
				lastMatchedEnd = rm.getEnd();
			}
		}

		// -- Add last data
		results.append(content.substring(lastMatchedEnd));
		return results.toString();
	}

	private String extractRootAttribute(String xml) {
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			org.w3c.dom.Document doc = dBuilder.parse(new ByteArrayInputStream(xml.getBytes()));

			// Get the root element
			org.w3c.dom.Element rootElement = doc.getDocumentElement();

			// Retrieve the attribute value of the root element
			String res = rootElement.getAttribute("");

			return res == null || res.isEmpty() ? "" : res;
		} catch (SAXException e) {
			LoggingFW.log(40000, this, unnamed.F.c("") + xml + unnamed.F.c("") + e.getMessage());
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.F.c("") + e.getMessage());
		} catch (ParserConfigurationException e) {
			LoggingFW.log(40000, this, unnamed.F.c("") + e.getMessage());
		}

		return "";
	}

	/**
	 * For every file f, processes keys in props and replaces those tokens with values in the file.
	 * 
	 * @throws IOException
	 */
	public void replaceAllInFile(File f, Properties props) throws IOException {
		if (props == null) {
			// Nothing to replace
			return;
		}

		String contents = CommonUtil.readFile(f);
		String newContents = contents;
		Enumeration<?> en = props.keys();
		while (en.hasMoreElements()) {
			String token = en.nextElement().toString();
			String replacement = props.getProperty(token);

			newContents = this.replaceTokens(newContents, token, replacement);
		}

		if (contents.equals(newContents)) {
			// Nothing to write
			return;
		}

		if (!CommonUtil.writeFile(f, newContents)) {
			throw new IOException(unnamed.F.c("") + f.getName());
		}
	}

	/**
	 * Replaces all occurrences of key with value in the given file
	 * 
	 * @throws IOException
	 */
	void replaceInFile(File f, String key, String value) throws FileNotFoundException, IOException {
		if (!f.exists()) {
			throw new FileNotFoundException(unnamed.F.c("") + f.getName() + unnamed.F.c(""));
		}

		// -- Replace
		String contents = CommonUtil.readFile(f);
		String newContents = contents;

		newContents = this.replaceTokens(newContents, key, value);

		if (contents.equals(newContents)) {
			// Nothing to write
			return;
		}

		// -- Write if changed
		if (!CommonUtil.writeFile(f, newContents)) {
			throw new IOException(unnamed.F.c("") + f.getName());
		}
	}
}
