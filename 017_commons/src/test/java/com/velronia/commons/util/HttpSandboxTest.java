/*
 * Tests HttpSandboxResult file-name extraction offline, and HttpSandbox.fetch against live remote
 * hosts.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

public class HttpSandboxTest extends TestCase {

  @Override
  protected void setUp() throws Exception {
    super.setUp();
  }

  @Override
  protected void tearDown() throws Exception {
    super.tearDown();
  }
  
  /**
   * The first input is handled by ContentDisposition.getParameter. The second uses fileName and
   * spaces around '=', so it goes through the manual scan.
   */
  public void testExtractFileName() {
    String input="form-data; name=\"fieldName\"; filename=\"filename.jpg\"";
    HttpSandboxResult sbr=new HttpSandboxResult(); 
    sbr.setContentDisposition(input);
    String actual=sbr.getDownloadedFileName(); 
    String expected="filename.jpg"; 
    assertEquals(expected, actual); 
    
    // The parameter name differs in case and has spaces around '=', which getParameter of
    // ContentDisposition does not handle; the manual extraction must still find the name. 
    input="form-data; name=\"fieldName\"; fileName = \"filename.jpg\"";
    sbr.setContentDisposition(input);
    actual=sbr.getDownloadedFileName(); 
    expected="filename.jpg"; 
    assertEquals(expected, actual); 
  }
  
  /**
   * These cases depend on network access and remote servers, so their outcomes can change from run
   * to run.
   */
  public void testFetch() {
    HttpSandbox sandbox=new HttpSandbox(); 
    String urlStr="http://blocked-site.example/landing";
    HttpSandboxResult results=sandbox.fetch(urlStr);
    assertNotNull(results); 
    
    // https cert test
    urlStr="https://internal-host.example:5273/FrontController"; 
    results=sandbox.fetch(urlStr); 
    assertNotNull(results); 
    // The checks for the secure, no-redirect, untrusted-certificate case run only when the fetch
    // succeeded.
    if( results.isSuccess() ) {
      assertTrue(results.isSecure() ); 
      assertEquals(0, results.getForwardCount());
      assertFalse(results.isSslCertTrusted()); 
    }
    
    urlStr="https://hq.vendor-one.example/app?operation=about"; 
    results=sandbox.fetch(urlStr); 
    assertNotNull(results); 

    urlStr="http://www.spam-site-one.example/page";
    
    urlStr="http://www.spam-site-two.example/free-download.html";
    urlStr="http://spam-site-three.example/free-download.html";
    urlStr="http://product-two.example/app";
    results=sandbox.fetch(urlStr); 
    // Expects the fetch to end on a different host after exactly two redirects.
    assertEquals("web.vendor-one.example", results.getHost() ); 
    assertNotNull(results);
    assertEquals(2, results.getForwardCount() );
    
    urlStr="http://vendor-one.example/files/ProductOne.zip";
    urlStr="http://product-three.example/files/ProductThree.jar";
    results=sandbox.fetch(urlStr); 
    assertNotNull(results);
    // The expected name can come from Content-Disposition or from the saved file path.
    assertEquals("ProductThree.jar", results.getDownloadedFileName()); 
    
    urlStr="http://product-three22x.example/files/ProductThree.jar";
    results=sandbox.fetch(urlStr); 
    // Only a non-null result is required, so fetch must return an object even when the host cannot
    // be reached.
    assertNotNull(results);
  }
}
