/*
 * Submits the same form twice through FormSubmitter and checks each trimmed response against an
 * expected decoded string. The file list holds the input file only when it exists on disk, so both
 * calls go out without an attachment otherwise.
 */
package com.velronia.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class ReportSearchTest extends TestCase {

  @Override
  protected void setUp() throws Exception {
    super.setUp();
  }

  @Override
  protected void tearDown() throws Exception {
    super.tearDown();
  }

  public void testReportSearch() {
    FormSubmitter myFormSubmitter = new FormSubmitter();

    List<File> fileIterator = new ArrayList<File>();
    final File inputFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));
    if (inputFile.exists())
        fileIterator.add(inputFile);
    
      // The session cookie is assigned before the first submitForm call, and both submissions
      // reuse the same submitter.
      myFormSubmitter.sessionCookie = FileUtils.defaultSessionCookie();
    
    
    String response = myFormSubmitter.submitForm(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
        StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), true, true, fileIterator);
    assertEquals(StringDecoder.decode(""), response.trim());

    response = myFormSubmitter.submitForm(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
        StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), true, true, fileIterator);
    // The second call repeats the first call's arguments on the same submitter, and its response
    // is checked against its own expected string.
    assertEquals(StringDecoder.decode(""), response.trim());

  }

}
