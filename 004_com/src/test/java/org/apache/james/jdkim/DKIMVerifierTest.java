/*
 * Exercises a DKIM helper: generating a key pair into a file, reading it back, signing a sample
 * message, and checking signatures on sample messages. Message files are read from a TestData
 * directory relative to the working directory. testCreateDKIMKeyFile writes keys with one checker,
 * loads them into a second, compares both keys, then runs signCheck on the first.
 * testVerifyInputStream checks four messages and expects a pass for two of them, then a permanent
 * failure, then no signature.
 */
package org.apache.james.jdkim;

import com.velronia.commons.dkim.DKIMChecker;
import com.velronia.commons.dkim.DkimCheckerTypes.DKIMCheckerResponse;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TempFileManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;

import junit.framework.TestCase;

public class DKIMVerifierTest extends TestCase {

	boolean forceCRLF = true;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * Shared assertions for a checker that already holds keys: the DNS record text and both keys
	 * must be non-null, then NoSign.eml is signed for the domain and the resulting header must be
	 * non-null.
	 */
	private void signCheck( DKIMChecker theChecker ) {
		
        String dnsRecord = theChecker.displaydDKIMRecordForDNS();
        assertNotNull( dnsRecord );
        System.out.println( dnsRecord );
        
        PublicKey thePubKey = theChecker.getPublicKey();
        assertNotNull( thePubKey );
        
        PrivateKey thePrivKey = theChecker.getPrivateKey();
        assertNotNull(  thePrivKey );
        
        
        //Sign an email
        File sampleEmail = new File( "TestData", "NoSign.eml" );
        byte[] theMessage;
        try {
			theMessage = TGlob.readFileToBytes( sampleEmail);
		} catch (FileNotFoundException e) {
			fail( e.getMessage() );
			return;
			
		} catch (IOException e) {
			fail( e.getMessage() );
			return;		
		}
        
        String header = theChecker.signEmail( theMessage, "mail.example" );
        assertNotNull( header );
        System.out.println( header );
        		
	}
	
	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testCreateDKIMKeyFile() {
		File temp = TempFileManager.getInstance().createTempFile();
		DKIMChecker theChecker = new DKIMChecker();
		// Writes the key pair, built with a 2048-bit key size, into the temp file for the given
		// domain.
		theChecker.createDKIMKeyFile( temp, "20160915", "mail.example", 2048);
		
		DKIMChecker theChecker2 = new DKIMChecker();
		// A second checker shows the keys survive the round trip through the file rather than only
		// staying in memory.
		boolean readResults = theChecker2.readDKIMKeyFile( temp, "mail.example");
		assertTrue( readResults );
		
		assertEquals( theChecker.getPrivateKey() , theChecker2.getPrivateKey() );
		assertEquals( theChecker.getPublicKey() , theChecker2.getPublicKey() );

		signCheck( theChecker );
		// Reached only when every assertion passes, since a failed assertion throws before this
		// line and the file is left behind.
		temp.delete();
	}

	
	
	
	
	public void testVerifyInputStream() {	
		
		DKIMChecker theChecker = new DKIMChecker();
		
		try {
			File testEml = new File( "TestData", "DKIMSample.eml" );
	        byte[] theMessage = TGlob.readFileToBytes( testEml );
			DKIMCheckerResponse results = theChecker.check( theMessage );
	        assertEquals( DKIMCheckerResponse.PASS, results );

	        
	        testEml = new File( "TestData", "ValidSign.eml" );
            theMessage = TGlob.readFileToBytes( testEml );
			results = theChecker.check( theMessage );
	        assertEquals( DKIMCheckerResponse.PASS, results );

	        testEml = new File( "TestData", "InvalidSign.eml" );
            theMessage = TGlob.readFileToBytes( testEml );
			results = theChecker.check( theMessage );
	        assertEquals( DKIMCheckerResponse.PERM_FAIL, results );

	        testEml = new File( "TestData", "NoSign.eml" );
            theMessage = TGlob.readFileToBytes( testEml );
			results = theChecker.check( theMessage );
	        assertEquals( DKIMCheckerResponse.NO_SIGNATURE, results );
	        
		} catch (FileNotFoundException e) {
			// I/O errors are printed and the method returns normally, skipping any messages after
			// the one that could not be read.
			e.printStackTrace();
			
		} catch (IOException e) {
			e.printStackTrace();
		} 
		

	}

}
