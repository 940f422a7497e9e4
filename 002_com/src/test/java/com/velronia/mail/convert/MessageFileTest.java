/*
 * Exercises MessageTextReplacer on sample message files and on inserting text into a file.
 * checkMessageFile parses a message and rewrites it first with a codec that returns values
 * unchanged, expecting no change to be reported. It then rewrites the same message object with a
 * codec whose decoding step replaces URL-like values, expects a change, and writes the result
 * beside the input under a suffixed name. testAppendFile copies a source file to a fresh
 * destination and checks that inserting text makes it grow by the text length.
 */
package com.velronia.mail.convert;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.util.FileUtils;
import com.velronia.util.HeaderDecoder;
import com.velronia.util.MimeDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.mail.internet.MimeMessage;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class MessageFileTest extends TestCase {

  /*
   * @see TestCase#tearDown()
   */
  protected void tearDown() throws Exception {
    super.tearDown();
  }


  private void checkMessageFile( String filename) {

    File f = new File( StringDecoder.decode(""), filename);
    assertTrue( f.exists());
    
    // Only Exception is caught here; JUnit assertion failures are Errors and still fail the test,
    // while parse or write problems are only printed.
    try {
      InputStream fis = new FileInputStream( f);
      MessageTextReplacer mtr = new MessageTextReplacer();
      MimeMessage msg = mtr.parseMessage( fis);
      
      boolean result = mtr.rewriteMessageWithRules(msg, new ValueCodec() {
        @Override
        public String decodeValue(String value) {
          return value;
        }
        @Override
        public String encodeValue(String value) {
          return value;
        }
      });
      
      fis.close();      
      // A codec that returns every value unchanged is expected to make rewriteMessageWithRules
      // report no change, so it must return false.
      assertFalse( result);
      
      // Values with one of the two prefixes that parse as a URL are replaced
      HeaderDecoder headerDecoder = new HeaderDecoder() { 
        
        @Override
        public String convert(String text) {
        
          if (text == null)
            return "";
          
          if (text.toLowerCase().startsWith(StringDecoder.decode("")) || text.toLowerCase().startsWith(StringDecoder.decode(""))) {
            try {
              // The URL is built only to check that the text parses; a MalformedURLException keeps
              // the text unchanged.
              new URL( text);
            } catch (MalformedURLException e) {
              System.out.println( new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
              return text;
            }
            
            return StringDecoder.decode("");
          } 
          return text;
        }        
      };
      result = mtr.rewriteMessageWithRules(msg, new ValueCodec() {
        @Override
        public String decodeValue( String value) {
          return new MimeDecoder().decode( value, headerDecoder);
        }
        
        @Override
        public String encodeValue( String value ) {
          return value;
        }
      });
      // This runs on the same msg that the first pass left unchanged, so any change reported here
      // comes from this second codec.
      assertTrue( result);        
      
      ContentTypeParser.writeMessage(msg,new File( StringDecoder.decode(""), new StringBuilder(String.valueOf(filename)).append(StringDecoder.decode("")).toString()));
      
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  
  public void testMessageFiles() {
    checkMessageFile( StringDecoder.decode(""));
    checkMessageFile( StringDecoder.decode(""));
    checkMessageFile( StringDecoder.decode(""));
    checkMessageFile( StringDecoder.decode(""));
  }    

  
  public void testAppendFile() {
    
    String markerContent = StringDecoder.decode("");      
    File destinationFile = new File( StringDecoder.decode(""), StringDecoder.decode(""));
    File sourceFile = new File( StringDecoder.decode(""), StringDecoder.decode(""));
    
    // The source is created with the marker content only when it is missing, so an existing source
    // file is reused as it is.
    if (!sourceFile.exists())
      FileUtils.writeFile( sourceFile, markerContent);
    
    if (destinationFile.exists()) {
      destinationFile.delete();
    }
    
    try {
      FileUtils.copyFile( sourceFile, destinationFile);
    } catch (IOException e) {
      
      e.printStackTrace();
    }
    
    
    long originalFileSize = destinationFile.length();
    
   
    MessageTextReplacer replacer = new MessageTextReplacer();
    
    String text = StringDecoder.decode("");
    long originalTextSize = text.length();
    

    try {
      if (!replacer.insertTextAtMarker( destinationFile, text))
        return;
      
      // text.length() counts chars, so this size check holds only when each inserted char is
      // written as one byte.
      assertTrue( StringDecoder.decode(""), destinationFile.length() == originalFileSize + originalTextSize);
    } catch (ErrorCodeException e) {
      return;
    }     
  }
  
  
  /*
   * @see TestCase#setUp()
   */
  protected void setUp() throws Exception {
    super.setUp();
  }
}
