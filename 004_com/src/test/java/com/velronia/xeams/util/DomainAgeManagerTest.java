/*
 * Unit tests for DomainAgeManager's date extraction. The first test pairs text samples with
 * pattern rows from DomainAgeManager.regexArray and requires extractCreationDate to return a
 * positive timestamp. The second passes a list of domains to fetchDomainCreationDate, requires
 * each result to be later than 1 February 1975, and prints each date.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DomainAgeManagerTest  {

	/**
	 * Empty fixtures: each call goes through getInstance(), so no state is prepared or reset
	 * between tests.
	 */
	@Before
	public void setUp() throws Exception {
		
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testExtractCreationDate() {

		String s;
		// dt takes each result, but only its sign is checked, inside the assertion.
		long dt; 
		s=unnamed.h.k("");
		// Each regexArray row holds a pattern in column 0 and a number in column 1, which is
		// parsed with Integer.parseInt. A non-numeric column 1 would throw NumberFormatException
		// and fail the test before extraction runs.
		Assert.assertTrue((dt=DomainAgeManager.getInstance().extractCreationDate(unnamed.h.k(""), s, DomainAgeManager.regexArray[12][0], Integer.parseInt(DomainAgeManager.regexArray[12][1])))>0);
		
		s=unnamed.h.k("");
		Assert.assertTrue((dt=DomainAgeManager.getInstance().extractCreationDate(unnamed.h.k(""), s, DomainAgeManager.regexArray[1][0], Integer.parseInt(DomainAgeManager.regexArray[1][1])))>0);

		s=unnamed.h.k("");
		// From here the first argument is null, so extractCreationDate must still produce a
		// positive result without it.
		Assert.assertTrue((dt=DomainAgeManager.getInstance().extractCreationDate(null, s, DomainAgeManager.regexArray[1][0], Integer.parseInt(DomainAgeManager.regexArray[1][1])))>0);

		s=unnamed.h.k("");
		Assert.assertTrue((dt=DomainAgeManager.getInstance().extractCreationDate(null, s, DomainAgeManager.regexArray[3][0], Integer.parseInt(DomainAgeManager.regexArray[3][1])))>0);


		s=unnamed.h.k("");   
		Assert.assertTrue((dt=DomainAgeManager.getInstance().extractCreationDate(null, s, DomainAgeManager.regexArray[11][0], Integer.parseInt(DomainAgeManager.regexArray[11][1])))>0);

		s=unnamed.h.k("");   	
		Assert.assertTrue((dt=DomainAgeManager.getInstance().extractCreationDate(null, s, DomainAgeManager.regexArray[10][0], Integer.parseInt(DomainAgeManager.regexArray[10][1])))>0);
		
		s=unnamed.h.k("");   	
		Assert.assertTrue((dt=DomainAgeManager.getInstance().extractCreationDate(null, s, DomainAgeManager.regexArray[9][0], Integer.parseInt(DomainAgeManager.regexArray[9][1])))>0);

		s=unnamed.h.k("");   	
		Assert.assertTrue((dt=DomainAgeManager.getInstance().extractCreationDate(null, s, DomainAgeManager.regexArray[8][0], Integer.parseInt(DomainAgeManager.regexArray[8][1])))>0);
		
		s=unnamed.h.k("");   	
		Assert.assertTrue((dt=DomainAgeManager.getInstance().extractCreationDate(null, s, DomainAgeManager.regexArray[5][0], Integer.parseInt(DomainAgeManager.regexArray[5][1])))>0);

		s=unnamed.h.k("");   	
		Assert.assertTrue((dt=DomainAgeManager.getInstance().extractCreationDate(null, s, DomainAgeManager.regexArray[4][0], Integer.parseInt(DomainAgeManager.regexArray[4][1])))>0);

		s=unnamed.h.k("");   	
		// Row 1 is used again with another sample, so one pattern is checked against several
		// inputs.
		Assert.assertTrue((dt=DomainAgeManager.getInstance().extractCreationDate(null, s, DomainAgeManager.regexArray[1][0], Integer.parseInt(DomainAgeManager.regexArray[1][1])))>0);
		
		s=unnamed.h.k("");   	
		Assert.assertTrue((dt=DomainAgeManager.getInstance().extractCreationDate(null, s, DomainAgeManager.regexArray[1][0], Integer.parseInt(DomainAgeManager.regexArray[1][1])))>0);
	
		s=unnamed.h.k("");   	
		Assert.assertTrue((dt=DomainAgeManager.getInstance().extractCreationDate(null, s, DomainAgeManager.regexArray[0][0], Integer.parseInt(DomainAgeManager.regexArray[0][1])))>0);
		
		s=unnamed.h.k("");   	
		Assert.assertTrue((dt=DomainAgeManager.getInstance().extractCreationDate(null, s, DomainAgeManager.regexArray[0][0], Integer.parseInt(DomainAgeManager.regexArray[0][1])))>0);
	
	}
	
	@Test
	public void testFetchDomainCreationDate() {
		
		String[] arr= new String[] {
				unnamed.h.k(""),
				unnamed.h.k(""),
				unnamed.h.k(""),
				unnamed.h.k(""),
				unnamed.h.k(""),
				unnamed.h.k(""),
				unnamed.h.k(""),
				unnamed.h.k(""),
				unnamed.h.k(""),
				unnamed.h.k(""), 
				unnamed.h.k("") 
			};

		int len=arr.length;
		for (int i=0; i<len; i++) {
			String domain=arr[i];
			// Rebuilt on each pass in the default time zone, with Calendar.FEBRUARY as month index
			// 1, so the threshold in milliseconds depends on the zone.
			Calendar c=new GregorianCalendar(1975, Calendar.FEBRUARY,1);
			long crtDate1975=c.getTimeInMillis();
			
			long crn =DomainAgeManager.getInstance().fetchDomainCreationDate(domain);
			
			// The check is strict, so a result of 0 or below, or one on or before the threshold,
			// fails the test.
			Assert.assertTrue(crtDate1975<crn);
			
			// Printing runs only after the assertion passes, so a failed domain shows no output
			// line.
			System.out.println(unnamed.h.k("")+domain+unnamed.h.k("")+TGlob.formatDate(crn));
		}
	}
}
