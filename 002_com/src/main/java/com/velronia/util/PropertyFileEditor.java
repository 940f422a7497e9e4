package com.velronia.util;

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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xml.sax.SAXException;

import com.velronia.text.regex.MatchResult;
import com.velronia.text.regex.RegexUtils;

import unnamed.b;

public class PropertyFileEditor {
	
	/** 
	 * This function takes a file and {@link Properties} objects and looks for instances of those properties
	 * found in the file and replaces them with new values - namely the value of the property
	 *  
	 * @param file
	 * @param props  
	 * @throws IOException 
	 */
	public void applyProperties(File file, Properties props) throws IOException{
		if (props == null )
			return;
		
		String html = FileUtils.readFile(file);
		String before = html;
		
		for (Enumeration<Object> e = props.keys(); e.hasMoreElements(); ) {
			String key = e.nextElement().toString();
			String val = props.getProperty(key);
			html = replaceAllMatches(html, key, val);
		}
		
		if ( before.equals(html) ){
			return ;
		}
		
		if(! FileUtils.writeFile(file, html)){
			throw new IOException(b.g("") + file.getName());
		}
		
	}
	/**
	 * This method looks at the File object and replaces occurrences of names of
	 * variables with properties to be used to edit the file.
	 * 
	 * @param htmlFile
	 *            an HTML file
	 * @param props
	 *            a list of properties
	 * @throws IOException 
	 */
	public void replaceInHtmlAttributes(File htmlFile, Properties props) throws IOException   {
		if (props == null )
			return;
		
		String html = FileUtils.readFile(htmlFile);

		String post = html;
		
		Document doc = Jsoup.parse(html);
		boolean modified = false;
		
		try {

			doc = Jsoup.parse(html);

			Elements list = doc.getAllElements();

			for (Iterator<Element> it = list.iterator(); it.hasNext();) {

				Element e = (Element) it.next();

				String att = "";
				
				if ( e.hasAttr(att)) {
					String attVal = e.attr(att);

					// Go through each of the properties and try to replace it
					// with the value in the property file
					for (Enumeration<?> ee = props.propertyNames(); ee
							.hasMoreElements();) {
						String key = (String) ee.nextElement();

						String value = props.getProperty(key);

						if (attVal.indexOf(key) >= 0) { // only then the next
														// method call makes
														// sense
								String quotedAtt = b.g("") + attVal + "";
								String newAttValue = FileUtils.replace(quotedAtt, key, value);
								post = FileUtils.replace(post, quotedAtt, newAttValue);
								modified = true;
						}
					}
				}
			}

			// write the html/xml document back to the file
			if ( modified ){
				FileUtils.writeFile(htmlFile, post);
			}
		} catch (Throwable e) {
			LoggingFW.log(10000, this, 
					b.g("") + e.getMessage());
		}
	}
	
	
	
	
	/**
	 * Replaces old with modified inside each match of a regular expression.
	 * 
	 * @param original
	 * @param old
	 * @param modified
	 * @return 
	 */
	String replaceAllMatches(String original, String old, String modified){
				
		
		String PATTERN = b.g("");
		
		List<MatchResult> results = new ArrayList<MatchResult>();
		
		int matchCount = RegexUtils.findAll(original, PATTERN, results);
		
		if ( matchCount == 0 ) 
			return original;
		
		
		StringBuffer sb = new StringBuffer();
		
		int ptr = 0;
		for (Iterator<MatchResult> it = results.iterator() ; it.hasNext() ; ){
			MatchResult mr = it.next();

			String PATTERN_PER_OCCURRENCE = b.g("");
			
			String text = mr.getText();
			
			sb.append(original.substring(ptr, mr.getStart()));
			
			// now find each occurrence and replace
			
			List<MatchResult> innerResults = new ArrayList<MatchResult>();
			matchCount = RegexUtils.findAll(text, PATTERN_PER_OCCURRENCE, innerResults);
			
			
			if ( matchCount == 0 ){
				sb.append(original.substring(mr.getStart(), mr.getEnd()));
				ptr = mr.getEnd();
				continue;
			}
			
			
			for (Iterator<?> itt = innerResults.iterator() ; itt.hasNext() ; ){
				MatchResult innerMR = (MatchResult)itt.next();
			
				String subStr = innerMR.getText();
			
				String m = subStr.replaceAll(b.g("") + old + b.g(""), modified);
				
				
				sb.append(text.substring(0, innerMR.getStart())) 
				.append(m)
				.append(text.substring(innerMR.getEnd()));
				
				if ( sb.length() > 1024 * 1024){
					System.out.println(b.g(""));
				}
				ptr = mr.getEnd();
			}
			
		}
		
		sb.append(original.substring(ptr));
		
		return sb.toString();
	}
	
	/**
	 * Reads an attribute of the root element of an XML string.
	 * 
	 * @param input
	 * @return
	 */
	private String extractXmlAttribute(String input){
		
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();

			org.w3c.dom.Document document = builder.parse(new ByteArrayInputStream(input.getBytes()));

			org.w3c.dom.Element root = document.getDocumentElement();
			String att = root.getAttribute("");
			if ( att == null || att.isEmpty() ) 
				return "";
			else
				return att;
			}
			
		
		catch (SAXException e) {
			LoggingFW.log(40000, this, b.g("") + input + b.g("") + e.getMessage());
			return "";
		} catch (IOException e) {
			LoggingFW.log(40000, this, b.g("") + e.getMessage());
			return "";
		} catch (ParserConfigurationException e) {
			LoggingFW.log(40000, this, b.g("") + e.getMessage());
			return "";
		} 
		
	}
	/**
	 * Reads the whole file, replaces key with the given value and writes the file back if anything changed.
	 */
	void replaceInFile(File inputFile, String key, String with) throws FileNotFoundException, IOException{
		
		if (!inputFile.exists() ){
			throw new FileNotFoundException(b.g("") + inputFile.getName() + b.g(""));
		}
		
		String input = FileUtils.readFile(inputFile);
		
				

		
		String modified = replaceAllMatches(input, key, with);
		if ( input.equals(modified ) )
			return;
		
		if (! FileUtils.writeFile(inputFile, modified)){
			throw new IOException(b.g("") + inputFile.getName());
		}
		
	} // method
	
} // class
