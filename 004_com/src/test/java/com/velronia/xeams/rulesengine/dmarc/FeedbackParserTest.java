/*
 * Tests DmarcReportParser. parse on a report file must yield metadata with the expected
 * organisation name and a date-range begin of 1500336000. findReportFiles must return at least two
 * names, with the expected names at positions 0 and 1.
 */
package com.velronia.xeams.rulesengine.dmarc;

import com.velronia.xeams.bean.rua.Feedback;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class FeedbackParserTest {

	@Test
	public void testParsesFeedbackMetadata(){
		final DmarcReportParser d = new DmarcReportParser();

		final Feedback f = d.parse(new File(unnamed.StringDecoder.decode("")));
		Assert.assertNotNull(f);
		Assert.assertEquals(unnamed.StringDecoder.decode(""), f.getReportMetadata().getOrgName());

		// The begin value is compared after intValue, so it must fit in an int.
		Assert.assertEquals(1500336000, f.getReportMetadata().getDateRange().getBegin().intValue());
	}

	@Test
	public void testReturnsTwoEntries(){
		final DmarcReportParser d = new DmarcReportParser();

		final List<String> l = d.findReportFiles();

		// The order of the results matters because positions 0 and 1 are checked against fixed
		// names.
		Assert.assertTrue(l.size()>=2);
		Assert.assertTrue(l.get(0).equals(unnamed.StringDecoder.decode(""))) ;
		Assert.assertTrue(l.get(1).equals(unnamed.StringDecoder.decode(""))) ;
	}

	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

}
