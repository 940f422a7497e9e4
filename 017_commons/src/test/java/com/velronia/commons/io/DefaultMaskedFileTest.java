/*
 * JUnit tests for DefaultMaskedFile, run against files in a TestData folder relative to the
 * working directory. One test only checks that header creation copes with a very long value. The
 * other runs mask and unmask round trips, with and without compression, through performTest.
 * performTest restores the input from its ".copy" twin when it is missing, masks it, deletes the
 * original, and unmasks it back into place. It then checks that the file exists and has the
 * expected modification time.
 */
package com.velronia.commons.io;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.fileio.FileIOFactory;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

public class DefaultMaskedFileTest extends TestCase {


    protected void setUp() throws Exception {
        super.setUp();
    }

    protected void tearDown() throws Exception {
        super.tearDown();
    }

    public void testCreateHeader() {
        File testFolder = new File("TestData");
        File testFile = new File(testFolder, "5bytes.txt");
        Map<String, String> params = new HashMap<>();
        
        
        // Long enough that header folding may occur; only a non-empty result is asserted.
        String bigHeader = "I can always insert more data here. I think it is big enough now. So it does not matter. This is a very big param and hopefully it will get wrapped in the output. That is exactly what I wanted to see to ensure if the values are getting wrapped. I don't think it matters either way. I need to confirm that I can handle up to 512 characters in this field. That would be awesome. I am going to attend a hot-air baloon over the weekend. I hope Remy enjoys it. So far I got to 455. By adding this text I hope I can cross the 512 boundary. Iwant to ensure I could hold long data in the header lines. I don't know if internet headers couldbe this long.";
        
        params.put("BigOne", bigHeader);
        params.put("BigHeaderLength", "" + bigHeader.length());
        
        DefaultMaskedFile dmf = new DefaultMaskedFile();
        // createHeader is package-private, reachable because the test shares the package.
        String actual = dmf.createHeader(testFile, params, false);

        assertNotNull(actual);
        assertTrue (actual.length() > 0);
    }


    public void testMaskFile() {
        
        File testFolder = new File("TestData");
        DefaultMaskedFile dmf = new DefaultMaskedFile();
        
        File testFile = new File(testFolder, "Image.png");
        File testFileCopy = new File (testFolder, "Image.png.copy");
        // The name is the creation time, a dash, five random characters and ".srb"; unmask refuses
        // any other extension.
        File outputFile = new File (testFolder,  dmf.createFileName(testFile));
        
        // For a .png, maskFile turns compression off, because png is in the default no-compress
        // list.
        performTest(testFile, testFileCopy, outputFile, true);

        // A name with non-ASCII characters exercises the UTF-8 and Base64 handling of the stored
        // full path.
        testFile = new File(testFolder, "Ol\u00e1, como voc\u00ea est\u00e1.doc");
        testFileCopy = new File (testFolder, "Ol\u00e1, como voc\u00ea est\u00e1.doc.copy");
        outputFile = new File (testFolder,  dmf.createFileName(testFile));
        
        // The same output file is reused; performTest deletes it before and after each run.
        performTest(testFile, testFileCopy, outputFile, false);
        performTest(testFile, testFileCopy, outputFile, true);
        
        testFile = new File (testFolder, "5bytes.txt");
        testFileCopy = new File (testFolder, "5bytes.txt.copy");
        outputFile = new File (testFolder,  dmf.createFileName(testFile));
        
        performTest(testFile, testFileCopy, outputFile, true);
        performTest(testFile, testFileCopy, outputFile, false);
        performTest(testFile, testFileCopy, outputFile, true);
        performTest(testFile, testFileCopy, outputFile, false);
        
        // An empty input checks that a masked file holding only the header can be restored.
        testFile = new File (testFolder, "0bytes.txt");
        testFileCopy = new File (testFolder, "0bytes.txt.copy");
        outputFile = new File (testFolder,  dmf.createFileName(testFile));
        
        performTest(testFile, testFileCopy, outputFile, true);
        performTest(testFile, testFileCopy, outputFile, false);
        
        testFile = new File (testFolder, "25mb.txt");
        testFileCopy = new File (testFolder, "25mb.txt.copy");
        outputFile = new File (testFolder,  dmf.createFileName(testFile));
        
        performTest(testFile, testFileCopy, outputFile, false);
        performTest(testFile, testFileCopy, outputFile, true);
    }

    private void performTest(File testFile, File testFileCopy, File outputFile, boolean compressed) {
        // Covers a file lost when an earlier run stopped between deleting the original and
        // unmasking it.
        if (!testFile.exists()) {
            FileIOFactory.createFileIO().copyFile(testFileCopy, testFile);
        }
        
        // The month argument counts from 0. The value has no seconds or milliseconds, so file
        // systems that round times still give back the same value for the final check.
        long lmd = (new GregorianCalendar(2021, 1, 1, 12, 15)).getTimeInMillis();
        testFile.setLastModified(lmd);
        
        if (outputFile.exists()) {
            outputFile.delete();
        }
        
        DefaultMaskedFile dmf = new DefaultMaskedFile();
        
        String header = "";
        try {
            // Built with the same arguments so its length can predict the masked file's size;
            // HashMap order can differ, but the total length cannot.
            header = dmf.createHeader(testFile, null, compressed);
            dmf.maskFile(testFile, null, outputFile, compressed);
        } catch (VelroniaException e) {
            fail(e.getMessage());
        }
        
        assertTrue (outputFile.exists());
        if (!compressed) {
            // Uncompressed output is header bytes plus content; header.length() counts characters,
            // which equal bytes here because the path is Base64.
            assertEquals (header.length() + testFile.length(), outputFile.length());
        }

        // unmask refuses to overwrite an existing file, so the original must be gone first.
        testFile.delete();

        try {
            // Restores to the absolute path stored in the header, which is testFile's location.
            dmf.unmask(outputFile);
        } catch (VelroniaException e) {
            fail(e.getMessage());
        }
        
        assertTrue (testFile.exists());
        // unmask applies the stored original modification time when it is positive.
        assertEquals (lmd, testFile.lastModified());

        outputFile.delete(); 
        
    }
}
