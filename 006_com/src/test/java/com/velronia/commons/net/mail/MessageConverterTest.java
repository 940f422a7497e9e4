/*
 * Runs sample message files through MessageProcessor.processBytes and passes the test itself as
 * the Validator argument. It then asserts that each output is non-null and contains replacement.
 * encode and decode both do the same pattern substitution.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.FileUtils;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class MessageConverterTest extends TestCase implements Validator {
    
    String pattern     = "";
    String replacement = "";
    
    private String replaceText(String toEncrypt) {
        
        // Returns null rather than the input when pattern does not occur; replaceAll treats
        // pattern as a regular expression.
        if (toEncrypt.indexOf(pattern)>=0) {
        	return toEncrypt.replaceAll(pattern,replacement) ;
        }
        return null;
    }    
    
	@Override
	public String encode(String str) {
		return replaceText(str);
	}
	
	@Override
	public String decode(String str) {
		return replaceText(str);
	}


    private void convertFile(File file) {
        File outfile = new File(file.getAbsolutePath() + StringDecoder.decode(""));
        
        // Removes output left by an earlier run, so the file written below holds only this
        // conversion.
        if (outfile.exists()) {
            outfile.delete();
        }
        MessageProcessor processor = new MessageProcessor();
        try {
            byte[] original =FileUtils.readBytes(file);
            byte[] converted = processor.processBytes(original, this, null);
            assertNotNull(converted);
            String str = new String(converted);
            FileUtils.writeBytes(outfile, converted);
            assertTrue(str.indexOf(replacement)>=0);
            // Reached only when both assertions pass, so a failing file leaves its output on disk.
            outfile.delete();
        } catch (IOException e) {
            // A read or write failure is printed rather than rethrown, so it does not fail the
            // test.
            e.printStackTrace();
        }
    }
    
    public void testConversion(){
        convertFile(new File(StringDecoder.decode(""), StringDecoder.decode("")));
        convertFile(new File(StringDecoder.decode(""), StringDecoder.decode("")));
        convertFile(new File(StringDecoder.decode(""), StringDecoder.decode("")));
        convertFile(new File(StringDecoder.decode(""), StringDecoder.decode("")));
    }
}
