/*
 * Exercises TlsReport2 both ways: generating JSON from an in-memory DomainPolicyState, and parsing
 * sample report files. The parsing checks cover company name, policy count, policy type, success
 * counts and failure details.
 */
package com.velronia.xeams.mtasts.report;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;
import com.velronia.xeams.mtasts.DomainPolicyState;
import unnamed.StringDecoder;

import java.io.File;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TlsReportTest {

	/**
	 * Passes unless construction or toJson throws. toJson returns an empty string on its own
	 * errors, so the printed output is the only sign of a broken report.
	 */
	@Test
	public void testGenerateReport() {
		try {
			
			DomainPolicyState dps = new DomainPolicyState(StringDecoder.decode(""), null);
			dps.incrementSuccessCount();
			dps.incrementSuccessCount();
			dps.incrementSuccessCount();
			// Reason 0 lies within the 0 to 10 range that buildFailureDetails scans, so this
			// failure is eligible for a failure-details entry beside the three successes.
			dps.recordFailure(0, StringDecoder.decode(""), StringDecoder.decode(""));

			TlsReport2 content = new TlsReport2(StringDecoder.decode(""), StringDecoder.decode(""), TGlob.calculateDateString(), dps);
			System.out.println(content.toJson());

		} catch (Throwable t) {
			Assert.fail(t.getMessage());
		}
	}
		
	/**
	 * Uses four sample files. The first holds one policy with 5326 successes and three failure
	 * details, the second two policies with 7 and 4 successes, the third no policies, and the
	 * fourth must be rejected.
	 */
	@Test
	public void testParseReportFiles() {
		try {
			
			File smallSample =  new File(StringDecoder.decode(""), StringDecoder.decode(""));
			TlsReport2 trb = new TlsReport2(smallSample);
			
			Assert.assertEquals(StringDecoder.decode(""), trb.getCompanyName());
			Assert.assertEquals(1, trb.getPolicies().size());
			Assert.assertEquals("", trb.getPolicies().get(0).getPolicy().getPolicyType());
			Assert.assertEquals(5326, trb.getPolicies().get(0).getSummary().getSuccessCount());
			Assert.assertEquals(3, trb.getPolicies().get(0).getFailureDetails().size());
			Assert.assertEquals("", trb.getPolicies().get(0).getFailureDetails().get(0).getResultType());
			Assert.assertEquals("", trb.getPolicies().get(0).getFailureDetails().get(1).getResultType());
			Assert.assertEquals("", trb.getPolicies().get(0).getFailureDetails().get(2).getResultType());

			File file2 =  new File(StringDecoder.decode(""), StringDecoder.decode(""));
			TlsReport2 trb2 = new TlsReport2(file2);
			Assert.assertEquals(StringDecoder.decode(""), trb2.getCompanyName());
			Assert.assertEquals(2, trb2.getPolicies().size());
			Assert.assertEquals("", trb2.getPolicies().get(0).getPolicy().getPolicyType());
			Assert.assertEquals("", trb2.getPolicies().get(1).getPolicy().getPolicyType());
			Assert.assertEquals(7, trb2.getPolicies().get(0).getSummary().getSuccessCount());
			Assert.assertEquals(4, trb2.getPolicies().get(1).getSummary().getSuccessCount());
			
			File file3 =  new File(StringDecoder.decode(""), StringDecoder.decode(""));
			TlsReport2 trb3 = new TlsReport2(file3);
			
			// A report without a policies array still constructs and leaves the list empty.
			Assert.assertEquals(0, trb3.getPolicies().size()); // didn't crash
			
			try {
				File file4 =  new File(StringDecoder.decode(""), StringDecoder.decode(""));

				new TlsReport2(file4);
				// Reaching this line means the fourth file was accepted, which fails the test; the
				// catch below is the passing path.
				Assert.fail(StringDecoder.decode(""));
			} catch (InvalidInputException e){
				// expected
			}		
		} catch (InvalidInputException e) {
			e.printStackTrace();
		}
	}
		
	@Before
	public void setUp() throws Exception {
	}
	@After
	public void tearDown() throws Exception {
	}
}
