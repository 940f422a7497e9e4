package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.MatchingEngine;
import com.velronia.commons.util.regex.RegexSearchResult;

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
 * This module can change or delete css class names in the HTML source files.
 * The file names to be searched are not passed to this class, but the
 * properties are. Final function to call is 
 * <code>void modifyFile( File originalFile, String originalCssClass, String modifiedCssClass) throws FileNotFoundException, IOException</code> 
 */
public class CssClassChanger {

	/**
	 * Every property is applied in turn, and each pass works on the output of the previous one.
	 * With mappings a=b and b=c, the result depends on which key Properties enumerates first, and
	 * that order is not specified.
	 */
	public void modifyFileOld( File originalFile, Properties props) throws IOException {
		if( props == null) {
			return;
		}

		// A null props returns above before the file is read. A missing file only fails here.
		String originalData = TGlob.getFileContents( originalFile);
		String modifiedData = originalData;

		Enumeration<Object> keys = props.keys();
		while( keys.hasMoreElements()) {
			String oneOriginalCssClassName = (keys.nextElement()).toString();
			String oneModifiedCssClassName = props.getProperty( oneOriginalCssClassName);
			
			modifiedData = modifyValue( modifiedData, oneOriginalCssClassName, oneModifiedCssClassName);
		}

		// The file is rewritten only when at least one replacement changed the text, so an
		// untouched file keeps its contents and timestamp.
		if( originalData.equals( modifiedData)) {  // If no change then no need to update the file
			return;
		}

		if( ! TGlob.saveToFile( originalFile, modifiedData)) {
			throw new IOException("Unable to save modified data file to " + originalFile.getName());
		}
	} // modifyFileOld( File originalFile, Properties props)

	/**
	 * Jsoup is used only to find class attribute values. The edit itself is plain text replacement
	 * of the literal class="value" form in the raw file.
	 */
	public void modifyFile( File originalFile, Properties props) throws IOException {
		if( props == null) {
			return;
		}
		
		String originalData = TGlob.getFileContents( originalFile);
		String modifiedData = originalData;

		Document docJunk = Jsoup.parse( originalData);
		
		boolean modified = false;
		try {
			Document doc = Jsoup.parse( originalData);  // We need the Document instead of Element because we may not operate on a body element
			Elements elements = doc.getAllElements();
			String attribute = "class";

			for( Element element : elements) {
				if( element.hasAttr(attribute)) {
					String nodeValue = element.attr( attribute);
					// propertyNames() also includes keys from the Properties defaults, so defaults
					// are applied too.
					Enumeration<String> oldClasses = (Enumeration<String>)props.propertyNames();
					while( oldClasses.hasMoreElements()) {
						String oldClass = oldClasses.nextElement();
						String newClass = props.getProperty( oldClass);
						if( nodeValue.indexOf( oldClass) >= 0) {
							String classTag = "class=\"" + nodeValue + "\"";
							
							// Replace oldClass in nodeValue
							String replaceWith = TGlob.replaceStr( classTag, oldClass, newClass);
							
							// Replace the classTag string in the modiedData with replaceWith
							modifiedData = TGlob.replaceStr( modifiedData, classTag, replaceWith);
							
							modified = true;
						}
					}
				}
			}
			
			if( modified) {
				TGlob.saveToFile( originalFile, modifiedData);
			}
		}
		catch( Throwable e) {
			// Failures inside the try are logged and not rethrown. Only the read and the parse
			// above it can reach the caller.
			LoggingFW.log( 10000, this, "Unable to parse HTML tags. " + e.getMessage());
		}
		
	} // modifyFile( File originalFile, Properties props) throws IOException

	
	/**
	 * Method to change CSS of HTML tags within the HTML file with original CSS class name
	 * to new CSS class name
	 * <br>Example 1:
	 * <br>Original tag, with changeMe = modified, results in <div class="modified" >
	 * <br> <div class="changeMe" >
	 * <br>Example 2:
	 * <br>originalCssClass = changeMe modifiedCssClass = modified
	 * <br> <div CLASS="changeMe" >  => <div CLASS="modified" >
	 * @param originalFile File to be searched for CSS tags
	 * @param originalCssClass The original CSS class name that needs to be changed
	 * @param modifiedCssClass The new CSS class name
	 * @throws FileNotFoundException If the file is not found
	 * @throws IOException If the modifications cannot be saved to the file
	 */
	void modifyFile( File originalFile, String originalCssClass, String modifiedCssClass) throws FileNotFoundException, IOException {
		// Checking first gives a FileNotFoundException that names the file before any read is
		// attempted.
		if( ! originalFile.exists()) {
			throw new FileNotFoundException( "Source file " + originalFile.getName() + " not found.");
		}
		
		String originalData = TGlob.getFileContents( originalFile);
		String modifiedData = modifyValue( originalData, originalCssClass, modifiedCssClass);

		if( originalData.equals( modifiedData)) {  // If no change then no need to update the file
			return;
		}
		
		if( ! TGlob.saveToFile( originalFile, modifiedData)) {
			throw new IOException("Unable to save modified data file to " + originalFile.getName());
		}
	}

	/**
	 * Method to actually change the occurrences of <code>searchFor</code> to 
	 * <code>replace</code>
	 * @param original The original string
	 * @param searchFor The class name to search for
	 * @param replace The replacement class name
	 * @return The new string with searchFor replaced with replace
	 */
	String modifyValue( final String original, String searchFor, String replace) {
		/*
		 * Three steps are needed:
		 * 1. Find all tags in the HTML document that have a class attribute.
		 * 2. From each tag, find the class="..."
		 * 3. From the class="..." find the searchFor !
		 */
		
		String regex = "<.*? class[\\s]*?=[\\s]*?['\"]*?[^'\"]*?['\"][\\s]*?>"; // This is the regex to search for tags
		List<RegexSearchResult> searchResults = new ArrayList<RegexSearchResult>();
		
		int count = MatchingEngine.search( original, regex, searchResults);
		// When no tag matches, the same original string is returned and callers see no change.
		if( count == 0) {  // No tags with a class attribute, nothing to change
			return original;
		}
		
		// Text between matched tags is copied verbatim from this position.
		int lastIndexPosition = 0;  // This is the position from where we will append the original string to final value
		StringBuffer finalResult = new StringBuffer(); // This is where we assemble the final result 
		
		for( RegexSearchResult oneTag : searchResults) {
			String innerRegex = "class[\\s]*=[\\s]*['\"][^'\"]*['\"]";  // This regex isolates the "class='...'" within an HTML tag
			String innerTag = oneTag.getResultString();  // This is the original tag

			// This assumes the search results are ordered by start and do not overlap. A start
			// before lastIndexPosition would make substring throw.
			finalResult.append( original.substring( lastIndexPosition, oneTag.getStart()));  // Append the text before this tag
			List<RegexSearchResult> innerResults = new ArrayList<RegexSearchResult>();
			count = MatchingEngine.search( innerTag, innerRegex, innerResults);
			
			if( count == 0) {  // No CSS class found so no searching further
				finalResult.append( original.substring( oneTag.getStart(), oneTag.getEnd()));
				lastIndexPosition = oneTag.getEnd();
				continue;
			}
			
			for( RegexSearchResult innerSR : innerResults) {  // If more than one found change all of them ! 
				String foundLine = innerSR.getResultString();
				// searchFor is used as a regex and replace as a regex replacement, so characters
				// like '.' or '$' are interpreted, not taken literally. Because \b treats '-' as a
				// boundary, "changeMe" inside "changeMe-x" is replaced too.
				String modifiedLine = foundLine.replaceAll( "\\b" + searchFor + "\\b", replace);  // This is the tag with css name changed

				finalResult.append( innerTag.substring( 0, innerSR.getStart())).append( modifiedLine).append( innerTag.substring(innerSR.getEnd()));
				
				if( finalResult.length() > (1024 * 1024)) {
					System.out.println("This is way too big.");
				}
				
				lastIndexPosition = oneTag.getEnd(); // This is the position in the original string from where to start appending on the next round
			}
		}

		// The tail after the last matched tag, or the whole input if no inner class was found, is
		// copied unchanged.
		finalResult.append( original.substring( lastIndexPosition));  // Append the remainder of the original string 
		
		return finalResult.toString();
	}
	
	/**
	 * Extract the class="" attribute from the given HTML tag
	 * @param oneTagHtml An HTML tag
	 * @return Class attribute
	 */
	private String extractClassAttribute( String oneTagHtml) {
		try {
			// The tag is parsed as a standalone XML document, so it must be well formed. For
			// example, <div class="a"/> parses, while an unclosed <div class="a"> fails and yields
			// "".
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Refuse DOCTYPE declarations so no external entities are resolved
			factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// getBytes() uses the platform default charset, so non-ASCII class names depend on
			// that setting.
			org.w3c.dom.Element node = builder.parse( new ByteArrayInputStream(oneTagHtml.getBytes())).getDocumentElement();
	
			String classAttr = node.getAttribute("class");
			if( classAttr == null || classAttr.isEmpty()) {
				return "";
			}
	
			return classAttr;
		}
		catch (SAXException e) {
			LoggingFW.log( 40000, this, "Unable to parse " + "[" + oneTagHtml + "]" + " - " + e.getMessage());
		}
		catch (IOException e) {
			LoggingFW.log( 40000, this, "IOExeption: " + e.getMessage());
		}
		catch (ParserConfigurationException e) {
			LoggingFW.log( 40000, this, "ParsingExcpetions: " + e.getMessage());
		}
		// A parse or configuration failure is logged and reported the same way as a missing class
		// attribute: as "".
		return "";
	}
}
