package com.velronia.xeams.mtasts;

import com.velronia.xeams.mtasts.assets.MtaStsPolicy;
import com.velronia.xeams.mtasts.exception.BadPolicyException;
import com.velronia.xeams.mtasts.exception.BadRecordException;
import com.velronia.xeams.mtasts.exception.NoRecordException;
import com.velronia.xeams.mtasts.exception.PolicyFetchErrorException;
import com.velronia.xeams.mtasts.exception.PolicyWebPKIInvalidException;

import java.util.Optional;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

/*
 * Tests MTA-STS policy lookup for domains
 */
public class StsRecordTest {

	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}
	
	/**
	 * Check if the given domain has policy assigned to it
	 * @param domain
	 * @return true if the domain has policy assigned to it 
	 */
	private boolean hasValidRecord(String domain) {
		MtaStsPolicyService ms = new MtaStsPolicyService();
		
		try {
			Optional<MtaStsPolicy> op = ms.findPolicy(domain);;
			Assert.assertTrue(op.isPresent());
			System.out.println(op.get().getPolicyText());
			return true;
		} catch (NoRecordException e1) {
			; // Expected
		} catch (BadRecordException e2) {
			e2.printStackTrace();
		} catch (BadPolicyException e3) {
			e3.printStackTrace();
		} catch (PolicyFetchErrorException e4) {
			e4.printStackTrace();
		} catch (PolicyWebPKIInvalidException e5) {
			e5.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Test if the above function works as expected
	 */
	@Test
	public void testRecordLookup() {
		Assert.assertFalse(this.hasValidRecord(StringDecoder.decode("")));
		Assert.assertTrue(this.hasValidRecord(StringDecoder.decode("")));
	}

}
