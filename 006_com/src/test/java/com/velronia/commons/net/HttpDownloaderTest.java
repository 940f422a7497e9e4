/*
 * Exercises HttpClient against remote URLs and a local folder: text fetches with added headers and
 * a timeout, byte fetches, and a download into a temporary file. A missing resource is expected to
 * surface as FileNotFoundException, and two tests treat that exception as success after a fail
 * call that should not be reached. In testFetchString and testFetchBytes an IOException is only
 * printed, so it does not fail those tests.
 */
package com.velronia.commons.net;

import com.velronia.commons.util.TempFileManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class HttpDownloaderTest extends TestCase {

   @Override
   protected void setUp() throws Exception {
      super.setUp();
   }

   @Override
   protected void tearDown() throws Exception {
      super.tearDown();
   }


   public void testFetchString() {
      try {
         String url = StringDecoder.decode(
               ""
               );
         HttpClient h = new HttpClient();
         h.addHeader(StringDecoder.decode(""), StringDecoder.decode(""));
         h.addHeader(StringDecoder.decode(""), "");
         h.addHeader(StringDecoder.decode(""),StringDecoder.decode(""));
         h.addHeader(StringDecoder.decode(""), StringDecoder.decode(""));

         int timeout = 30 * 1000;
         // Only a non-empty body is checked for the first URL, which is fetched with the four
         // headers added above.
         assertTrue(h.fetchTextWithTimeout(url, timeout).length()>0);

         String googleExplanatoryUrl = StringDecoder.decode("");
         String contents = new HttpClient().fetchTextFromUrl(googleExplanatoryUrl);
         System.out.println(contents);

         // If this fetch returns normally, fail is reached. The FileNotFoundException catch below
         // is the expected path.
         googleExplanatoryUrl = StringDecoder.decode("");
         contents = new HttpClient().fetchTextFromUrl(googleExplanatoryUrl);
         fail(StringDecoder.decode(""));
      } catch(java.io.FileNotFoundException e) {
         // ok. we got here because a non existing URL was accessed
      }catch (java.io.IOException e) {
         System.out.println(StringDecoder.decode("") + e.getMessage());
      }
   }

   public void testFetchBytes() {

      try {
         String webUrl = StringDecoder.decode("");
         byte[] bytes = new HttpClient().fetchBytes(webUrl);
         assertTrue(bytes != null);
         System.out.println(StringDecoder.decode("") + bytes.length + StringDecoder.decode(""));

         final String LOCAL_FOLDER = StringDecoder.decode("");
         // File.toURI yields a file: URI, so fetchBytes also runs against a local path.
         String url = new File(LOCAL_FOLDER).toURI().toString();
         bytes = new HttpClient().fetchBytes(url);
         assertTrue(bytes != null);
         System.out.println(StringDecoder.decode("") + bytes.length + StringDecoder.decode(""));

         url = StringDecoder.decode("");
         assertTrue(bytes != null);
         System.out.println(StringDecoder.decode("") + bytes.length + StringDecoder.decode(""));
         
      } catch (IOException e) {
         e.printStackTrace();
      }

   }


   public void testWriteFile() {
      String WEB_URL = StringDecoder.decode("");

      // Deleted in the finally block whether the downloads succeed or fail.
      File tempFile = TempFileManager.getInstance().createDefaultTempFile();
      try {
         boolean loaded = false;
         assertTrue(loaded = new HttpClient().downloadFileSimple(tempFile, WEB_URL));

         try {
            String WEB_URL_2 = StringDecoder.decode("");
            // Writes into the same temporary file as the first download.
            loaded = new HttpClient().downloadFileSimple(tempFile, WEB_URL_2);
            fail(StringDecoder.decode(""));
         } catch (FileNotFoundException e) {
            // expected: the second URL does not exist
         }


      } catch(IOException e) {
         fail(StringDecoder.decode("") + e.getMessage());
      } finally {
         tempFile.delete();

      }
   }

}
