/*
 * Exercises EmailAttachmentParser against files in a TestData folder relative to the working
 * directory. One test appends an HTML footer to a copied file and checks the file's growth. The
 * other parses four sample messages and runs each through two modifiers in order. The identity
 * modifier must report no change. The link-rewriting modifier must then report a change, and the
 * result is saved beside the input.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.HtmlAnchorWrapper;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TagTransformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.mail.internet.MimeMessage;

import junit.framework.TestCase;

public class EmailAttachmentParserTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	public void testModifyHtmlBodyInFile() {
		String original = "<html><body>Hello world</body></html>";
		File oFile = new File("TestData", "testParser.txt");
		File tFile = new File("TestData", "testParser.tmpl");
		// The template is written only when missing and then copied over the output file each run,
		// so an earlier run's appended footer never inflates oldLength.
		if ( tFile.exists() == false ) {
			TGlob.saveToFile(tFile, original);
		}
		if ( oFile.exists()) {
			oFile.delete();
		}
		try {
			TGlob.fileCopy(tFile, oFile);
		} catch ( IOException ioe ) {
			ioe.printStackTrace();
		}
		// The length is read after the copy. The footer is plain ASCII, so its character count
		// equals the bytes the file should grow by: 37 + 26 = 63 for the default template.
		long oldLength = oFile.length();
		EmailAttachmentParser parser = new EmailAttachmentParser();
		String htmlFooter = "<h3>Please click here</h3>"; 
		long footerLength = htmlFooter.length();
		try {
			// The length check runs only when the parser reports that it changed the file. A false
			// result or a VelroniaException ends the test with nothing asserted.
			if ( parser.modifyHtmlBodyInFile(oFile, htmlFooter) == true ) {
				assertTrue( "Oops", oFile.length() == ( oldLength + footerLength ) );
			}
		} catch ( VelroniaException se ) {
			
		}
	}

	public void testModifyMessageBody() {		
		runTestOnOneFile("test4.eml");

		runTestOnOneFile("test1.eml");
							
		runTestOnOneFile("test2.eml");

		runTestOnOneFile("test3.eml");
	}
	
	/**
	 * Opens one sample, parses it into a MimeMessage and applies both modifiers to that same
	 * message object. Any exception is printed rather than rethrown.
	 */
	private void runTestOnOneFile( String fileName ) {
		File inputFile = new File("TestData", fileName  );	
		assertTrue( inputFile.exists() );
				
		try {
			InputStream input = new FileInputStream( inputFile );
			final EmailAttachmentParser parser = new EmailAttachmentParser();
	
			MimeMessage message = parser.createMimeMessage(input);
	
			EmailAttachmentModifier emptyModifier = new EmailAttachmentModifier() {
	
				public String getModifiedTextBody(String original) {
	
					return original;
				}
	
				public String getModifiedHtmlBody(String original) {
	
					return original;
				}
	
			};
	
			boolean answer = parser.modifyMessageBody(message, emptyModifier);
	
			input.close();
	
			// Both callbacks of the first modifier return their input untouched, so
			// modifyMessageBody is expected to return false.
			assertFalse(answer);
	
			final TagTransformer transformer = new TagTransformer () {
				public String transformUrl( String original ) {
					if ( original == null ) {
						return "";
					}
					if ( original.toLowerCase().startsWith("http://") || original.toLowerCase().startsWith("https://") ) {
						try { 
							URL url = new URL(original);
							return "https://xyz.com/modifiedUrl/hello";
						} catch ( MalformedURLException mue ) {
							System.out.println("Invalid URL: " + mue.getMessage() );
							return original;
						}
					}
					return original;
				}
			};

	
			EmailAttachmentModifier htmlModifier = new EmailAttachmentModifier() {
	
				public String getModifiedTextBody(String original) {
	
					return original;
				}
	
				public String getModifiedHtmlBody(String original) {
	
					HtmlAnchorWrapper wrapper = new HtmlAnchorWrapper();
					
					return wrapper.transform(original, transformer);
				}
	
			};
	
			// Runs on the message the identity pass already processed and expects the HTML rewrite
			// to report a change.
			answer = parser.modifyMessageBody(message, htmlModifier);
	
			assertTrue( answer );
	
			// The output goes to TestData/<name>.modified; its content is not asserted.
			File outputFile = new File("TestData", fileName + ".modified");
			JavaMailWrapper.saveMimeMessageToFile(message, outputFile);
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

}
