package com.velronia.commons.net;

import com.velronia.commons.util.TempFileManager2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import junit.framework.TestCase;

public class UrlDownloadTest extends TestCase {

    protected void setUp() throws Exception {
        super.setUp();
    }

    protected void tearDown() throws Exception {
        super.tearDown();
    }

    /**
     * Downloads an online data and a local file and verifies that some data was actually downloaded.
     */
    public void testDownload() {
        
        try {
            HttpClient uc = new HttpClient();

            String url = unnamed.h.k("");
            byte[] data = uc.fetchBytes(url);
            assertTrue(data != null);
            System.out.println(unnamed.h.k("") + data.length + unnamed.h.k(""));

            url = new File(unnamed.h.k("")).toURI().toString();
            uc = new HttpClient();
            data = uc.fetchBytes(url);
            assertTrue(data != null);
            System.out.println(unnamed.h.k("") + data.length + unnamed.h.k(""));
            
            url = unnamed.h.k("");
            assertTrue(data != null);
            System.out.println(unnamed.h.k("") + data.length + unnamed.h.k(""));
            
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Ensures the various methods in {@link HttpClient} class that perform a server request performs as designed.
     */
    public void testFetchFailure() {
        
        try {
            
            String url = unnamed.h.k(""); 
            HttpClient uc = new HttpClient();
            uc.setHeader(unnamed.h.k(""), unnamed.h.k(""));
            uc.setHeader(unnamed.h.k(""), "");
            uc.setHeader(unnamed.h.k(""), unnamed.h.k(""));
            uc.setHeader(unnamed.h.k(""), unnamed.h.k(""));
            
            
            // 30 seconds
            String data = uc.fetchTextWithTimeout(url, 30000);
            assertTrue(data.length() > 0);
            
            uc = new HttpClient();
            data = uc.fetchText(unnamed.h.k(""));
            System.out.println(data);
            
            // Test for a file that does not exist
            uc = new HttpClient();
            uc.fetchText(unnamed.h.k(""));
            fail(unnamed.h.k(""));
        }
        catch (java.io.FileNotFoundException e) {
            
        }
        catch (IOException e) {
            System.out.println(unnamed.h.k("") + e.getMessage());
        }
    }
    
    /**
     * If the download fails, we want the file to be deleted.
     * 
     */
    public void testFileDeleteOnError() {

        String url = unnamed.h.k("");
        File f = TempFileManager2.getInstance().createTempFile();
        try {
            HttpClient uc = new HttpClient();
            assertTrue(uc.downloadFile(f, url));

            // Now test for a file that does not exist
            url = unnamed.h.k("");
            uc = new HttpClient();
            try {
                uc.downloadFile(f, url);
                fail(unnamed.h.k(""));
            }
            catch (FileNotFoundException e) {
                // As expected
            }
        }
        catch (IOException e) {
            fail(unnamed.h.k("") + e.getMessage());
        }
        finally {
            f.delete();
        }
    }
}
