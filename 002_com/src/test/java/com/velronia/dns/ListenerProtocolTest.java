/*
 * Runs an SmtpVerifier check against one host on port 25, printing its log through an anonymous
 * sink, and expects result code 2.
 */
package com.velronia.dns;

import junit.framework.TestCase;
import unnamed.Resources;

public class ListenerProtocolTest extends TestCase {
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}


public void testSendMessage(){
	// Each log line is trimmed and printed after a prefix.
	LogSink sink = new LogSink() {
		
		
		@Override
		public void writeInfo(String arg0) {
			System.out.println( Resources.decode("") + arg0.trim() );
		}
		
		@Override
		public void writeError(String arg0) {
			System.out.println( Resources.decode("") + arg0.trim() );
		}

	};

	SmtpVerifier sl = new SmtpVerifier( sink );
	
	int result = sl.verifyHost( Resources.decode(""), Resources.decode(""), Resources.decode(""), 25, true, false, false );
	assertEquals( 2 , result );
	
}
}
