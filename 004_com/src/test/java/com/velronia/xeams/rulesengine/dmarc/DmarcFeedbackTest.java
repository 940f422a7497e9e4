/*
 * Runs DmarcReportManager against fixed inputs. One test parses a report file and checks its
 * organisation name and date-range begin. The other test lists the reports and checks the first
 * two names in order.
 */
package com.velronia.xeams.rulesengine.dmarc;

import com.velronia.xeams.bean.rua.Feedback;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class DmarcFeedbackTest {
	
	@Before
	public void setUp() throws Exception {
	}
	
	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testParseFeedback() {
		File f = new File(StringDecoder.decode("")); 
		Feedback feedback = new DmarcReportManager().parseFeedback(f);
		
		Assert.assertNotNull(feedback);
		Assert.assertEquals(StringDecoder.decode(""), feedback.getReportMetadata().getOrgName()); 
		// The begin value is compared as an int, so it must fit in 32 bits, as 1500336000 does.
		Assert.assertEquals(1500336000, feedback.getReportMetadata().getDateRange().getBegin().intValue());
	}

	@Test
	public void testReportList() {
		// The list must hold at least two entries, in a stable order.
		List<String> list = new DmarcReportManager().listReports();
		Assert.assertTrue( list.size() >= 2);
		Assert.assertTrue( ((String)list.get( 0)).equals(StringDecoder.decode("")));
		Assert.assertTrue( ((String)list.get( 1)).equals(StringDecoder.decode("")));
	}

}
