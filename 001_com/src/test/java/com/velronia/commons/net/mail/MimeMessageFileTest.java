/*
 * JUnit 3 tests for MailAttachmentProcessor working on message files in fixed directories.
 * testAppendAttachment seeds a work file if it is absent, copies it over a freshly deleted source
 * file, inserts text after a marker and checks that the length grew by exactly the inserted text.
 * checkMessageFile parses each named file into a MimeMessage and runs transformMessage twice. An
 * identity Transformer2 must report no change, and one whose revert rewrites HTML attributes
 * through a URL-replacing LineMapper must report a change. The result is then written to a file
 * named after the input.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.HtmlRewriter;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.LineMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.mail.internet.MimeMessage;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class MimeMessageFileTest extends TestCase {

    protected void setUp() throws Exception {
        super.setUp();
    }

    protected void tearDown() throws Exception {
        super.tearDown();
    }

    /**
     * Copies a message file, inserts text into the copy and checks that the
     * file length grew by the length of the inserted text.
     */
    public void testAppendAttachment() {

        String fileContent = StringDecoder.revert("");
        File mySourceFile = new File(StringDecoder.revert(""), StringDecoder.revert(""));
        File myWorkFile;

        // The work file is written only when it is missing, so an existing one keeps its current
        // content and fileContent is not used then.
        if (!(myWorkFile = new File(StringDecoder.revert(""), StringDecoder.revert(""))).exists()) {
            FileUtil.writeString(myWorkFile, fileContent);
        }
        // Deleting the source first makes the copy start from nothing; a failed copy is only
        // printed, and the test then goes on with whatever the source holds.
        if (mySourceFile.exists()) {
            mySourceFile.delete();
        }
        try {
            FileUtil.copyFile(myWorkFile, mySourceFile);
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        long originalLength = mySourceFile.length();
        MailAttachmentProcessor mimeMessageFile = new MailAttachmentProcessor();

        String appendedText = StringDecoder.revert("");
        // appendedLength counts chars while File.length counts bytes, so the assertion below
        // expects one byte for each inserted char.
        long appendedLength = appendedText.length();

        // The new file length must be the original length plus the inserted text
        try {
            // When the insert reports false, the test returns without asserting and so passes; a
            // VelroniaException is likewise swallowed.
            if (!mimeMessageFile.insertBytesAfterMarker(mySourceFile, appendedText)) {
                return;
            }
            assertTrue(StringDecoder.revert(""), (mySourceFile.length() == originalLength + appendedLength));
        }
        catch (VelroniaException e) {}
    }

    public void testMessageFiles() {
        checkMessageFile(StringDecoder.revert(""));
        checkMessageFile(StringDecoder.revert(""));
        checkMessageFile(StringDecoder.revert(""));
        checkMessageFile(StringDecoder.revert(""));
    }

    private void checkMessageFile(String filename) {

        File eml = null;

        // This assertion runs before the try, so a missing file fails the test instead of being
        // printed and ignored.
        assertTrue((eml = new File(StringDecoder.revert(""), filename)).exists());
        
        try {
            InputStream is = new FileInputStream(eml);
            MailAttachmentProcessor message = new MailAttachmentProcessor();
            MimeMessage myMsg = message.parseMessage(is);

            // Both methods return the line unchanged, so transformMessage has nothing to alter and
            // must return false.
            Transformer2 transform = new Transformer2() {
				public String apply(String line) {
					return line;
				}
				public String revert(String line) {
					return line;
				}
			};

			boolean changed = message.transformMessage(myMsg, transform);
            is.close();
            
            // A transformer that changes nothing must not report a change
            assertFalse(changed);
            
            // Lines whose lower-cased form starts with either fixed prefix are parsed as URLs, and
            // parseable ones become a fixed replacement. Unparseable ones and every other line
            // pass through unchanged, and null becomes an empty string.
            final LineMapper anonymizer = new LineMapper() {
                public String apply(String line) {
                    
                    // Handle nulls
                    if (line == null) {
                        return "";
                    }
                    
                    if ( line.toLowerCase().startsWith(StringDecoder.revert(""))
                      || line.toLowerCase().startsWith(StringDecoder.revert("")))         
                    {
                        
                        URL url = null;
                        try {
                            url = new URL(line);
                        }
                        catch (MalformedURLException e) {
                            System.out.println(StringDecoder.revert("") + e.getMessage());
                            // Unable to extract the URL. Pass it along for now.
                            return line;
                        }
                        
                        String replacement = StringDecoder.revert("");
                        return replacement;
                    }
                    return line;
                }
            };

			// Here apply is the identity, so the change asserted below can come only from revert,
			// which runs HtmlRewriter.rewriteAttributes with the anonymizer on each line.
			boolean altered = message.transformMessage(myMsg, new Transformer2() {
				public String revert(String line) {
					return new HtmlRewriter().rewriteAttributes(line, anonymizer);
				}
				public String apply(String line) {
					return line;
				}
			});
            assertTrue(altered);
            
            // The output goes to a fixed directory under the input file name plus a fixed suffix.
            MailUtils.writeMessageToFile(myMsg, new File(StringDecoder.revert(""), filename + StringDecoder.revert(""))); 
            
        } catch (Exception e) {
            // A failed assertion raises AssertionFailedError, an Error rather than an Exception,
            // so it still reaches JUnit; parse and I/O exceptions are only printed.
            e.printStackTrace();
        }
    }
}
