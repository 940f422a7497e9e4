/*
 * Exercises the LicenseService singleton against a live database connection. The tests cover price
 * calculation by product, quantity and end time, transfers checked by their maximum retry count,
 * saving license details, and validity. setUp sets a system property, selects product 33 and opens
 * the connection that the helpers use to insert and remove customer and order rows. Every test
 * shares the one service instance, so a product chosen by one helper stays selected for the next
 * until selectProduct is called again.
 */
package com.velronia.licensing;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.LicenseKeyGenerator;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.webapp.db.ExCustomer;
import com.velronia.webapp.db.ExOrders;
import com.velronia.webapp.db.query.RemoveCustomer;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

/**
 * Unit tests for pricing, renewals and license storage in the LicenseService
 */
public class LicenseTest {

	/**
	 * Used by every helper that builds or removes database records. It is null until connect
	 * succeeds, and connect does nothing once it is set.
	 */
	Connection connection = null;

	@Before
	public void setUp() throws Exception {
		System.setProperty( StringDecoder.d( "" ), StringDecoder.d( "" ) );
		// Product 33 is the default here. checkThreeRenewals switches the singleton to 36, and
		// checkPlanWithDate and testSupportFlow switch it back.
		LicenseService.getInstance().selectProduct( 33 );
		connect();

	}

	@After
	public void tearDown() throws Exception {
	}

	/**
	 * Inserts one customer and one matching order, then returns the customer's id. The qty
	 * argument is stored as the company name. actualPrice becomes the customer cost and the
	 * order's unit and total cost, and new BigDecimal(float) keeps the float's binary value, so
	 * 0.1f becomes 0.100000001490116.... A positive supportEnds marks support as purchased with
	 * that end time. Only product 33 appends a serial to the caller's activationCode buffer. An
	 * SQLException is printed rather than thrown.
	 */
	private int createCustomer( int productCode, String qty, float actualPrice, long purchasedOn,
			long supportEnds, int parentId, int retries, long expires, StringBuffer activationCode ) {
		ExCustomer cust = new ExCustomer( connection );

		// Customer and order details
		cust.setAddress1( StringDecoder.d( "" ) );
		cust.setClientIP( StringDecoder.d( "" ) );
		cust.setCompName( qty );
		cust.setCost( new BigDecimal( actualPrice ) );
		cust.setDop( new Timestamp( purchasedOn ) );
		cust.setEmail( StringDecoder.d( "" ) );
		cust.setFName( StringDecoder.d( "" ) );
		cust.setLName( StringDecoder.d( "" ) );
		cust.setParentId( parentId );
		cust.setPro_ID( productCode );
		if ( supportEnds > 0 ) {
			cust.setSupportPurchased( "" );
			cust.setSupportEnds( new Timestamp( supportEnds ) );
		} else {
			cust.setSupportPurchased( StringDecoder.d( "" ) );
		}
		try {
			cust.insert();
			if ( productCode == 33 ) {
				activationCode.append( cust.createSerialNumberForSynaman( 3, retries, expires ).getSerialNum() );
			}

			ExOrders order = new ExOrders( connection );
			order.setDescription( StringDecoder.d( "" ) );
			order.setId_No( cust.getId_No() );
			order.setIsPrimary( "" );
			order.setPro_id( productCode );

			order.setQty( 1 );
			order.setReceiptNo( cust.getId_No() + StringDecoder.d( "" ) );

			order.setTotalCost( new BigDecimal( actualPrice ) );
			order.setUnitCost( new BigDecimal( actualPrice ) );
			order.insert();

		} catch ( SQLException e ) {
			e.printStackTrace();
		}
		return cust.getId_No();
	}
	
	/**
	 * Runs a transfer with only the price set and expects a maximum retry count of 1, then cleans
	 * up with deleteLastCustomer.
	 */
	private void checkOneRenewal( float actualPrice ) {
		LicenseService service = LicenseService.getInstance();

		LicenseInfo info = service.getLicenseInfo();
		info.setOrganization( StringDecoder.d( "" ) );
		info.setLicenseCode( StringDecoder.d( "" ) );

		TransferTask task = new TransferTask( "", "", 0, actualPrice, "", 0, 0 );
		task.setLabel( StringDecoder.d( "" ) );

		TransferStatus status = service.transfer( task );
		// Check if it is successful

		Assert.assertNotNull( StringDecoder.d( "" ), status );
		Assert.assertEquals( 1, status.getMaxRetries() );
		deleteLastCustomer();

	}
	private void deleteLastCustomer() {
		RemoveCustomer rc = new RemoveCustomer( connection, 0 );
		rc.removeLastCustomer();
	}
	
	/**
	 * Same kind of transfer as checkOneRenewal, except the task is built before the license fields
	 * are set and the expected maximum retry count is 4.
	 */
	private void checkFourRenewals( float actualPrice ) {
		LicenseService service = LicenseService.getInstance();

		TransferTask task = new TransferTask( "", "", 0, actualPrice, "", 0, 0 );
		task.setLabel( StringDecoder.d( "" ) );

		LicenseInfo info = service.getLicenseInfo();
		info.setOrganization( StringDecoder.d( "" ) );
		info.setLicenseCode( StringDecoder.d( "" ) );

		TransferStatus status = service.transfer( task );
		// Check if it is successful

		Assert.assertNotNull( StringDecoder.d( "" ), status );
		Assert.assertEquals( 4, status.getMaxRetries() );
	}
	/**
	 * Selects product 36, which stays selected on the singleton afterwards. It then transfers at
	 * the given price with both time arguments one year ahead and expects a maximum retry count of
	 * 3.
	 */
	private void checkThreeRenewals( float refundedPrice ) {
		LicenseService service = LicenseService.getInstance();
		service.selectProduct( 36 );
		LicenseInfo info = service.getLicenseInfo();
		info.setOrganization( StringDecoder.d( "" ) );
		info.setLicenseCode( StringDecoder.d( "" ) );

		// 365*24*60*60 is 31,536,000, which fits in an int. The trailing 1000L then widens the
		// product to a long, 31,536,000,000 ms, a value an all-int product would overflow.
		TransferTask task = new TransferTask( StringDecoder.d( "" ), StringDecoder.d( "" ),
				0, refundedPrice, "", System.currentTimeMillis() + 365*24*60*60*1000L, System.currentTimeMillis() + 365*24*60*60*1000L );
		task.setLabel( StringDecoder.d( "" ) );

		TransferStatus status = service.transfer( task );
		// Check if it is successful

		Assert.assertNotNull( StringDecoder.d( "" ), status );
		Assert.assertEquals( 3, status.getMaxRetries() );		
	}


	/**
	 * Creates a customer with a support contract, renews it and checks the new support end date
	 */
	private void checkSupportExtension( float rawPrice, float actualPrice, long supportPurchased, long supportExpires ) {
		// createCustomer runs with product 33, so it fills serial, which the transfer below takes
		// as its second argument.
		LicenseService service = LicenseService.getInstance();
		StringBuffer serial = new StringBuffer();
		int id = createCustomer( 33, StringDecoder.d( "" ), rawPrice, supportPurchased, supportExpires, 0, 0, 0, serial );

		LicenseInfo info = service.getLicenseInfo();
		info.setOrganization( StringDecoder.d( "" ) );
		info.setLicenseCode( StringDecoder.d( "" ) );

		TransferTask task = new TransferTask( StringDecoder.d( "" ), serial.toString(), 0, actualPrice, "", 
				System.currentTimeMillis() + 365*24*60*60*1000L, System.currentTimeMillis() + 365*24*60*60*1000L );
		task.setLabel( StringDecoder.d( "" ) );

		TransferStatus status = service.transfer( task );
		// Check if it is successful

		Assert.assertNotNull( StringDecoder.d( "" ), status );
		Assert.assertEquals( 1, status.getMaxRetries() );

		// Test if added to existing expiry date (annual contract)
		ExCustomer cust2 = new ExCustomer( connection );
		Assert.assertTrue( cust2.fetchByPk( id ) );

		// Did support contract remain same and did it renew one more year?
		Assert.assertNotNull( cust2.getSupportEnds() );
		// If more than a day of support is left, the renewal must stack on the old end date;
		// otherwise it counts from now. In testSupportFlow, an end 10 days ago takes the else
		// branch. An end 10 days ahead expects that date plus 365 * 86400000L, which is
		// 31,536,000,000 ms.
		if ( supportExpires > System.currentTimeMillis() + 24 * 60 * 60 * 1000L ) {
			long millis = cust2.getSupportEnds().getTime();
			// Check if renewed one year past current expiry date
			long expectedExpiry = supportExpires + 365 * 86400000L;
			// Allows 3,600,000 ms, one hour, for the clock moving between the transfer and this
			// check.
			Assert.assertTrue( StringDecoder.d( "" ) + FileUtils.formatMillis( expectedExpiry ) + StringDecoder.d( "" ) + FileUtils.formatMillis( millis ), Math
					.abs( expectedExpiry - millis ) < 60 * 60 * 1000L );
		} else {
			// renewed for one more year from the current time (since the contract has expired)
			long millis = cust2.getSupportEnds().getTime();
			long expectedExpiry = System.currentTimeMillis() + 365 * 86400000L;
			Assert.assertTrue( Math	.abs( expectedExpiry - millis ) < 60 * 60 * 1000L );
		}

		deleteLastCustomer();
		removeCustomer( id );
	}

	private void checkPlanWithDate( float actualPrice ) {
		LicenseService service = LicenseService.getInstance();
		service.selectProduct( 33 );

		// The start of today is the input to both the transfer and FileUtils.expectedExpiry. The
		// comparison below demands exact equality with no tolerance.
		long time = FileUtils.startOfDay( System.currentTimeMillis() );

		LicenseInfo info = service.getLicenseInfo();
		info.setOrganization( StringDecoder.d( "" ) );
		info.setLicenseCode( StringDecoder.d( "" ) );

		TransferTask task = new TransferTask( "", "", 20, actualPrice, "", time, time );
		task.setLabel( StringDecoder.d( "" ) );

		TransferStatus status = service.transfer( task );
		Assert.assertNotNull( StringDecoder.d( "" ), status );
		Assert.assertEquals( 1, status.getMaxRetries() );

		// now check the plan expiry date
		LicenseKeyGenerator gen = new LicenseKeyGenerator();
		long calculatedExpiryDate = gen.parseExpiryDate( status.destinationPath ).getTime();

		// check expiry
		long expectedExpiry = FileUtils.expectedExpiry( time );
		Assert.assertEquals( expectedExpiry, calculatedExpiryDate );
		
		deleteLastCustomer();
	}
	

	
	@Test
	public void testPricing() {
		LicenseService service = LicenseService.getInstance();
		long time = System.currentTimeMillis() + 60000;
		service.selectProduct( 39 );
		service.reload();
		// For product 39 the expected totals work out to 8.00 per unit: 100 gives 800, 125 gives
		// 1000 and 126 gives 1008, each within 0.02.
		Assert.assertEquals( 800.00, service.calculatePrice( 100, "", time, "" ), 0.02);
		Assert.assertEquals( 1000.00, service.calculatePrice( 125, "", time, "" ), 0.02);
		Assert.assertEquals( 1008.00, service.calculatePrice( 126, "", time, "" ), 0.02);
		Assert.assertEquals( 0, service.getUsageCount( "" ) );
		Assert.assertEquals( 0, service.getUsageCount( "" ) );
		Assert.assertEquals( 1, service.getUsageCount( "" ) );


		service.selectProduct( 33 );
		service.reload();
		// With these two properties set, the next call must return -1. They are cleared right
		// after it so the later prices are computed without them.
		System.setProperty( StringDecoder.d( "" ), StringDecoder.d( "" ) );
		System.setProperty( StringDecoder.d( "" ), StringDecoder.d( "" ) );
				
		// Fails
		Assert.assertEquals( -1d, service.calculatePrice( 0, "", 0l, ""), 0.02);
		System.clearProperty( StringDecoder.d( "" ) );
		System.clearProperty(  StringDecoder.d( "" ) );
		// 24 * 36 * 100000 is 86,400,000 ms, one day, all in int arithmetic. Fifteen days is
		// 1,296,000,000 and twenty days is 1,728,000,000, both below Integer.MAX_VALUE. One unit
		// expects 2.00 over 15 days and 2/15, about 0.1333, over one day.
		Assert.assertEquals( 2.00, service.calculatePrice( 1, "", time + 15 * 24 * 36 * 100000, "" ), 0.02);

		Assert.assertEquals( .13333, service.calculatePrice( 1, "", time + 24 * 36 * 100000, "" ), 0.02);
		
		// Over 20 days, 9 units expect about 24, roughly 2.67 each, while 10 and 11 units expect
		// exactly 2 each.
		Assert.assertEquals( 23.9994, service.calculatePrice( 9, "", time + 20 * 24 * 36 * 100000, "" ), 0.02);
		Assert.assertEquals( 20, service.calculatePrice( 10, "", time + 20 * 24 * 36 * 100000, "" ), 0.02);
		Assert.assertEquals( 22, service.calculatePrice( 11, "", time + 20 * 24 * 36 * 100000, "" ), 0.02);

		Assert.assertEquals( 1100, service.calculatePrice( 50, "", time, "" ), 0.02);
		Assert.assertEquals( 1617, service.calculatePrice( 49, "", time, "" ), 0.02);
		Assert.assertEquals( 330, service.calculatePrice( 10, "", time, "" ), 0.02);
		Assert.assertEquals( 396, service.calculatePrice( 9, "", time, "" ), 0.02);
		Assert.assertEquals( 44, service.calculatePrice( 1, "", time, "" ), 0.02);
		Assert.assertEquals( 151.5, service.calculatePrice( 101, "", time, "" ), 0.02);

		// These totals imply a lower per-unit rate at each boundary. Below 10 units the rate is
		// 4.00 (9 gives 36), from 10 to 49 it is 3.00 (49 gives 147), from 50 to 99 it is 2.00 (99
		// gives 198), and from 100 on it is 1.50 (101 gives 151.5).
		Assert.assertEquals( 150, service.calculatePrice( 100, "", time, "" ), 0.02);
		Assert.assertEquals( 198, service.calculatePrice( 99, "", time, "" ), 0.02);

		Assert.assertEquals( 102, service.calculatePrice( 51, "", time, "" ), 0.02);
		Assert.assertEquals( 100, service.calculatePrice( 50, "", time, "" ), 0.02);
		Assert.assertEquals( 147, service.calculatePrice( 49, "", time, "" ), 0.02);
		Assert.assertEquals( 120, service.calculatePrice( 40, "", time, "" ), 0.02);
		Assert.assertEquals( 33, service.calculatePrice( 11, "", time, "" ), 0.02);
		Assert.assertEquals( 30, service.calculatePrice( 10, "", time, "" ), 0.02);
		Assert.assertEquals( 20, service.calculatePrice( 5, "", time, "" ), 0.02);
		Assert.assertEquals( 36, service.calculatePrice( 9, "", time, "" ), 0.02);


		Assert.assertEquals( 1999, service.calculatePrice( 0, "", 0l, "" ), 0.02);

		Assert.assertEquals( 449, service.calculatePrice( 0, "", 0l, "" ), 0.02);

		Assert.assertEquals( 999, service.calculatePrice( 0, "", 0l, "" ), 0.02);
		
		Assert.assertEquals( 1, service.getUsageCount( "" ) );
		Assert.assertEquals( 1, service.getUsageCount( "" ) );
		Assert.assertEquals( 1, service.getUsageCount( "" ) );
	}

	@Test
	public void testSupportFlow() {
		LicenseService service = LicenseService.getInstance();
		// This price, for zero quantity and zero end time, is reused in the first renewals and as
		// the customer cost in checkSupportExtension.
		float rawPrice = service.calculatePrice( 0, "", 0l, "" );
		checkOneRenewal( rawPrice );
		checkFourRenewals( rawPrice );
		
		// The end time is one day, 86,400,000 ms, in the past, and the result must still be
		// positive.
		float refundedPrice = service.calculatePrice( 0, "", System.currentTimeMillis() - 24 * 3600000L, "" );
		
		Assert.assertTrue( refundedPrice > 0 );
		checkThreeRenewals( refundedPrice );
		
		// Purchased 375 days ago with support that ended 10 days ago, so the new end is expected
		// one year from now. 375 * 24 * 3600000L is 32,400,000,000 ms.
		checkSupportExtension( rawPrice, refundedPrice, System.currentTimeMillis()	- 375 * 24 * 3600000L, System
				.currentTimeMillis()
				- 10 * 24 * 3600000L );
		// Purchased 355 days ago with 10 days of support left, so the new end must be the old end
		// plus one year.
		checkSupportExtension( rawPrice, refundedPrice, System.currentTimeMillis()	- 355 * 24 * 3600000L, System
				.currentTimeMillis()
				+ 10 * 24 * 3600000L );

		float actualPrice = service.calculatePrice( 20, "", 0l, "" );
		Assert.assertTrue( actualPrice > 0 );
		checkPlanWithDate( actualPrice );
		
		// Returns the shared service to product 33 before persisting it.
		service.selectProduct( 33 );
		service.save();
	}
	
	/**
	 * Fills a new LicenseInfo, saves it, refreshes and persists the service, then reads the info
	 * back and compares comments and license code. If a license is already present, its code must
	 * match the new one before it is overwritten. Either checked exception becomes a test failure
	 * carrying its message.
	 */
	@Test
	public void testSaveLicense() {
		LicenseService service = LicenseService.getInstance();
		LicenseInfo info = new LicenseInfo();
		info.setCompanyName( StringDecoder.d( "" ) );
		info.setComments( StringDecoder.d( "" ) );
		info.setLicenseCode( StringDecoder.d( "" ) );
		info.setStatus( 0 );
		info.setEmail( StringDecoder.d( "" ) );
		info.setSalesRep( StringDecoder.d( "" ) );
		info.setIpAddress( StringDecoder.d( "" ) );
		info.setAddress( StringDecoder.d( "" ) );
		info.setMonths( 3 );
		info.setExpiryYear( 2025 );
		info.setLicenseKey( StringDecoder.d( "" ) );
		info.setPhone( StringDecoder.d( "" ) );
		info.setEdition( StringDecoder.d( "" ) );
		info.setNotes( StringDecoder.d( "" ) );
		info.setLicenseType( StringDecoder.d( "" ) );
		info.setOrganization( StringDecoder.d( "" ) );
		info.setMachineId( StringDecoder.d( "" ) );
		
		LicenseInfo old = null;
		if ( null != ( old = service.getLicenseInfo() ) ) {
			if ( service.hasLicense() ) {
				Assert.assertEquals( info.getLicenseCode(), old.getLicenseCode() );
			}
		}
		try {
			
			service.saveLicense( info );
			service.refresh();
			service.save();
			LicenseInfo saved = service.getLicenseInfo();
			Assert.assertEquals( info.getComments(), saved.getComments() );
			Assert.assertEquals( info.getLicenseCode(), saved.getLicenseCode() );
		} catch ( VelroniaException e ) {
			Assert.fail( e.getMessage() );
		} catch ( InvalidInputException e ) {
			Assert.fail( e.getMessage() );
		}
	}
	
	/**
	 * Sets the held license to month 2 of 2020, which getExpiryCode renders as 022020, and still
	 * expects isValid to return true.
	 */
	@Test
	public void testSupportActive() {
		LicenseService service = LicenseService.getInstance();
		LicenseInfo info = service.getLicenseInfo();
		info.setMonths( 2 );
		info.setExpiryYear( 2020 );
		Assert.assertTrue( service.isValid() );
	}

	
	/**
	 * Creates a dbase connection to be used for all the transactions
	 */
	private void connect() {
		if ( connection != null ) {
			return;
		}

		// Builds a pool with both size arguments set to 1 and takes one connection from it. A
		// missing driver class or an SQL error is printed, and connection stays null.
		try {
			ConnectionPool.create( StringDecoder.d( "" ),
					StringDecoder.d( "" ), "",
					StringDecoder.d( "" ), 1, 1 );

				connection = ConnectionPool.getInstance().getConnection();
				
		} catch ( ClassNotFoundException e ) {
			e.printStackTrace();
		} catch ( SQLException e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes one customer by id at once, whereas deleteLastCustomer passes 0 and calls
	 * removeLastCustomer.
	 */
	private void removeCustomer( int customerId ) {
		RemoveCustomer rc = new RemoveCustomer( connection, customerId );
		rc.removeNow();
	}

}
