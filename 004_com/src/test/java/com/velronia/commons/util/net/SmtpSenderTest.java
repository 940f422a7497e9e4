package com.velronia.commons.util.net;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class SmtpSenderTest extends TestCase {

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testSendMail()  {
		
		ProtocolListener listener = new ProtocolListener() {
			
			@Override
			public void sentToServer(String s) {
				System.out.println(StringDecoder.decode("") + s.trim());
				
			}
			
			@Override
			public void receivedFromServer(String s) {
				System.out.println(StringDecoder.decode("") + s.trim());
				
			}
		};
		
		SmtpVerifier sender = new SmtpVerifier(listener);
		
		int ret = sender.verifyMailboxFull(
				StringDecoder.decode(""), 
				StringDecoder.decode(""), 
				StringDecoder.decode(""),
				25, 
				true, 
				false,
				false
				);
		
		assertEquals(2, ret);
		
		return;
	}

}
