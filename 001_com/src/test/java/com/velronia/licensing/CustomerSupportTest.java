/*
 * JUnit tests drive the licensing settings reached through SpgSettings.getInstance() in three
 * areas: saving and reloading a license record, validating orders for several purchase types, and
 * calculating prices. Before each test, setUp sets a system property, selects product code 33 and
 * opens one pooled connection, which the helpers use to insert customers and orders and to remove
 * them again. Each purchase helper follows one pattern: set reason and host on the current record,
 * build an OrderRequest, validate it and assert the attempt count in the returned LicenseStatus. A
 * product code chosen by one step stays selected for the next, so testPurchaseScenarios runs its
 * helpers in a fixed order.
 */
package com.velronia.licensing;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.LicenseKeys;
import com.velronia.commons.util.m.ConnectionPool;
import com.velronia.commons.util.FileUtil;
import com.velronia.webapp.db.ExCustomer;
import com.velronia.webapp.db.ExOrders;
import com.velronia.webapp.db.query.RemoveCustomer;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CustomerSupportTest
{
	/**
	 * Stays null until connect succeeds; if initialization throws ClassNotFoundException or
	 * SQLException, it is left null.
	 */
	Connection connection = null;

	@After public void tearDown() throws Exception{ } 
	/**
	 * Validates a first purchase with empty customer and product code, category 0, zero times and
	 * the given price, expects one attempt, then removes the most recently added customer.
	 */
	private void verifyPurchaseRecord( float purchaseAmt ){
		LicenseRecord pr;
		(pr = SpgSettings.getInstance().getRecord()).setReason(StringDecoder.decode(""));
		pr.setHost(StringDecoder.decode(""));
		OrderRequest purchase = new OrderRequest("", "",
				0, purchaseAmt, "", 0, 0);
		purchase.setNote(StringDecoder.decode(""));
		LicenseStatus l = SpgSettings.getInstance().validate(purchase );
		assertNotNull(StringDecoder.decode(""), l ) ;
		assertEquals( 1, l.getAttempts());
		cleanUpLastCustomer();
	}
   @Before public void setUp() throws Exception
    {
	   System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	   SpgSettings.getInstance().setProductCode( 33 );
	   // connect returns early when a connection is already held, so it opens at most one per test
	   // instance.
	   connect();
    }
	
   /**
	 * Just test the loading/reloading working fine.
	 */
	@Test
	public void testCustomerCreation(){
		LicenseRecord lr = new LicenseRecord();
		lr.setOwner(StringDecoder.decode(""));
		lr.setProtocol(StringDecoder.decode( "" ));
		lr.setHost(StringDecoder.decode(""));
		lr.setLevel(0);
		lr.setSignature(StringDecoder.decode(""));
		lr.setCompany(StringDecoder.decode(""));
		lr.setVersion(StringDecoder.decode(""));
		lr.setEdition(StringDecoder.decode(""));
		lr.setCount( 3 );
		lr.setSequence(2025);
		lr.setMode(StringDecoder.decode(""));
		lr.setExpiry(StringDecoder.decode( "" ));
		lr.setResponse(StringDecoder.decode(""));
		lr.setNote(StringDecoder.decode(""));
		lr.setToken(StringDecoder.decode(""));
		lr.setReason(StringDecoder.decode(""));
		lr.setKey(StringDecoder.decode(""));
		
		LicenseRecord original;
		// The host check runs only when a record is already loaded and the settings report ready.
		if ( (original = SpgSettings.getInstance().getRecord()) != null && SpgSettings.getInstance().isReady() ){
			assertEquals( lr.getHost(), original.getHost());
		}
	
		try{
			SpgSettings.getInstance().saveRecord(lr);
			SpgSettings.getInstance().reload();
			SpgSettings.getInstance().reset();
			LicenseRecord current = SpgSettings.getInstance().getRecord();
			assertEquals(lr.getProtocol(), current.getProtocol());
			assertEquals( lr.getHost(), current.getHost());
		}catch( VelroniaException ex ){
			fail ( ex.getMessage());
		}catch( InvalidInputException iiex ){
			fail( iiex.getMessage());
		}
	}
		
    private void deleteCustomer( int id){
    	new RemoveCustomer( connection, id ).removeNow();
    }
    
    private void connect(){
    	if ( connection != null ) return;
    	try
        {
            ConnectionPool.initialize(StringDecoder.decode(""), StringDecoder.decode(""), "", StringDecoder.decode(""), 1, 1);
            connection = ConnectionPool.getInstance().getConnection();
        }
        catch ( ClassNotFoundException e ){
            e.printStackTrace();
        }catch ( SQLException e ) {
            e.printStackTrace();
        }
    }
    
    /**
     * Inserts a product 33 customer with the given license cost, purchase date and support end,
     * then validates a support order for that customer's serial number and checks that the stored
     * support end moved 365 days forward, counted from the old end or from now as the branch below
     * selects.
     */
    private void verifySupportCustomer( float licCost, float supportCost, long purchaseDate, long supportEnd ){
    	// insertCustomerWithOrder appends the serial number created for product 33; the buffer
    	// stays empty for any other product.
    	StringBuffer serialNo = new StringBuffer();
    	int id = insertCustomerWithOrder( 33, StringDecoder.decode(""), licCost, 
    			purchaseDate, supportEnd, 0,0,0,serialNo );
    	LicenseRecord pr;
		(pr = SpgSettings.getInstance().getRecord()).setReason(StringDecoder.decode(""));
		pr.setHost(StringDecoder.decode(""));
		// Start and end are both one year from now; the L suffix keeps 365 * 86400000 =
		// 31,536,000,000 in long arithmetic, beyond int's maximum of 2,147,483,647.
		OrderRequest purchase = new OrderRequest(StringDecoder.decode(""), serialNo.toString(),
				0, supportCost, "", System.currentTimeMillis() + 365 * 86400000L,
				System.currentTimeMillis() + 365 * 86400000L);
		purchase.setNote(StringDecoder.decode(""));
		LicenseStatus l = SpgSettings.getInstance().validate(purchase );
		assertNotNull(StringDecoder.decode(""), l ) ;
		assertEquals( 1, l.getAttempts());
		
		ExCustomer c = new ExCustomer(connection);
		assertTrue( c.fetchByPk(id ));
		assertNotNull( c.getSupportEnds());
		// Support that ends more than a day from now is expected to extend from its old end,
		// otherwise from now; e.g. an end 10 days ahead expects end + 365 days, and one 10 days
		// past expects now + 365 days.
		if ( supportEnd > ( System.currentTimeMillis() + 86400000L )){
			long expected = c.getSupportEnds().getTime();
			long received = supportEnd + 365 * 86400000L;
			// 3600000 ms allows one hour of drift; the message shows the computed and stored times
			// formatted by FileUtil.
			assertTrue( FileUtil.formatDateTime(received) + StringDecoder.decode("") + FileUtil.formatDateTime(expected), Math.abs(received - expected ) < 3600000L  );
		}else{
			long expected = c.getSupportEnds().getTime();
			long received = System.currentTimeMillis() + 365 * 86400000L;
			assertTrue( Math.abs(received - expected)  < 3600000L  );
		}	
		
		cleanUpLastCustomer();
		deleteCustomer( id );
    }
    
    /**
     * The following scenarios are tested
     * <code>
     * 1. Normal purchase
     * 2. Renewal purchase
     * 3. Support purchase when support has already expired
     * 4. Support purchase when support is valid and support continue till a date in future
     * 5. Daily license
     * </code>
     */
	@Test
	public void testPurchaseScenarios(){
		float amt;
		float amt1;
		// The base price, with every argument zero or empty, is kept in amt for the order-cost
		// check and as the license cost of both support customers.
		amt = amt1 = SpgSettings.getInstance().calculatePrice(0, "", 0, "");
		verifyPurchaseRecord( amt1 );
		verifyOrderCost( amt );
		// A start one day in the past must give a positive price, which is used for the renewal
		// and both support orders.
		assertTrue( (amt1 = SpgSettings.getInstance().calculatePrice( 0, "", System.currentTimeMillis() - 86400000L , "" ) ) > 0 );
		verifyRenewal( amt1 );
		// Purchase 375 days ago with support ended 10 days ago, so verifySupportCustomer takes its
		// from-now branch.
		verifySupportCustomer( amt, amt1, System.currentTimeMillis() - 375 * 86400000L, System.currentTimeMillis() - 10 * 86400000L );
		// Purchase 355 days ago with support ending in 10 days, so the expected end extends from
		// the old end.
		verifySupportCustomer( amt, amt1, System.currentTimeMillis() - 355 * 86400000L, System.currentTimeMillis() + 10 * 86400000L );
		// A first argument of 20 matches the order category that verifyDailyLicense uses.
		assertTrue( (amt1 = SpgSettings.getInstance().calculatePrice( 20, "",  0, "" ) ) > 0 );
		verifyDailyLicense(amt1);
		// Selects product code 33 and resets the settings so later tests start from the code setUp
		// chooses.
		SpgSettings.getInstance().setProductCode( 33);
		SpgSettings.getInstance().reset();
	}
	
	/**
	 * Under product code 36, validates an order starting and ending one year ahead and expects
	 * three attempts; it leaves code 36 selected and removes no customer.
	 */
	private void verifyRenewal( float amt1 ){
		SpgSettings.getInstance().setProductCode( 36 );
		LicenseRecord pr;
		(pr = SpgSettings.getInstance().getRecord()).setReason(StringDecoder.decode(""));
		pr.setHost(StringDecoder.decode(""));
		OrderRequest purchase = new OrderRequest(StringDecoder.decode(""),StringDecoder.decode( ""), 
				0, amt1, "", System.currentTimeMillis() + 365 * 86400000L,
				System.currentTimeMillis() + 365 * 86400000L);
		purchase.setNote(StringDecoder.decode(""));
		LicenseStatus l = SpgSettings.getInstance().validate(purchase );
		assertNotNull(StringDecoder.decode(""), l ) ;
		assertEquals( 3, l.getAttempts());
	}
	
	/**
	 * Lowers count to 2 and sequence to 2020 on the current record, then expects the settings to
	 * still report licensed.
	 */
	@Test
	public void testSupportAvailable(){
		LicenseRecord lr = SpgSettings.getInstance().getRecord();
		lr.setCount( 2 );
		lr.setSequence( 2020 );
		assertTrue(SpgSettings.getInstance().isLicensed());
	}
	
	private void cleanUpLastCustomer(){
		new RemoveCustomer( connection, 0 ).removeLastCustomer();
	}
	/**
	 * Inserts the customer and an order based on the parameters. If 
	 * the purchase is for product 33, it also creates the serial number 
	 * and appends it to the given buffer.
	 * 
	 * The customer created from this method must be cleaned by removing the customer:
	 * {@link #cleanUpLastCustomer()}
	 * @return the id of the inserted customer
	 */
	private int insertCustomerWithOrder( int pid, String email, float cost, long purchaseDt,
			long supportEnds, int quantity, int priceId, long supportStart, StringBuffer buf  ){
		// insert customer
		ExCustomer ec = new ExCustomer(connection);
		ec.setAddress1(StringDecoder.decode(""));
		ec.setClientIP(StringDecoder.decode(""));
		ec.setCompName(email);
		ec.setCost(new BigDecimal(cost));
		
		// this is the purchase date
		ec.setDop(new Timestamp(purchaseDt));
		ec.setEmail(StringDecoder.decode(""));
		ec.setFName(StringDecoder.decode(""));
		ec.setLName(StringDecoder.decode(""));
		// The quantity argument is stored as the parent id; the one caller here passes 0.
		ec.setParentId(quantity);
		ec.setPro_ID(pid);
		// A positive supportEnds marks support as purchased with that end time; zero or less
		// leaves the support end unset.
		if (supportEnds > 0)
		{
			ec.setSupportPurchased("");
			ec.setSupportEnds(new Timestamp(supportEnds));
		}else{
			ec.setSupportPurchased(StringDecoder.decode(""));
		}
		try
        {
			// Inserted first because the serial number is created from this customer and the order
			// copies its id.
			ec.insert();
			// create the serial number and pass it back in the buffer
			if ( pid == 33 ){
				buf.append( ec.createSerialNumberForSynaman( 3, priceId, supportStart ).getSerialNum());
			}
			ExOrders eo = new ExOrders(connection);
			eo.setDescription(StringDecoder.decode(""));
			eo.setId_No( ec.getId_No());
			eo.setIsPrimary("");
			eo.setPro_id(pid);
			eo.setQty(1);
			eo.setReceiptNo(ec.getId_No() + StringDecoder.decode(""));
			eo.setTotalCost(new BigDecimal(cost));
			eo.setUnitCost(new BigDecimal(cost));
			eo.insert();
        }
        catch ( SQLException e )
        {
            // The failure is only printed, and the method still returns the customer's id.
            e.printStackTrace();
        }
        return ec.getId_No();
	}
	
	/**
	 * Validates an order at the base price with category 0 and zero times, expects four attempts
	 * and removes no customer.
	 */
	private void verifyOrderCost( float amt ){
		OrderRequest order ;
		(order = new OrderRequest("","",0, amt, "",0,0)).setNote(StringDecoder.decode(""));
		LicenseRecord lr;
		(lr = SpgSettings.getInstance().getRecord()).setReason(StringDecoder.decode(""));
		lr.setHost(StringDecoder.decode(""));

		LicenseStatus status = SpgSettings.getInstance().validate(order);
		assertNotNull(StringDecoder.decode(""), status);
		assertEquals( 4, status.getAttempts());
	}
	
	/**
	 * Validates a category 20 order whose start and end are today's day code, then reads the
	 * expiry from the returned payload and expects it to equal FileUtil.dayStart of that code.
	 */
	private void verifyDailyLicense( float price ){
		SpgSettings.getInstance().setProductCode( 33 );
		long dayCode = FileUtil.dayCode(System.currentTimeMillis());
		LicenseRecord lr = SpgSettings.getInstance().getRecord();
		lr.setReason(StringDecoder.decode(""));
		lr.setHost(StringDecoder.decode(""));
		OrderRequest purchase = new OrderRequest("","", 
				20, price, "", dayCode, dayCode);
		purchase.setNote(StringDecoder.decode(""));
		LicenseStatus l = SpgSettings.getInstance().validate(purchase );
		assertNotNull( StringDecoder.decode(""), l ) ;
		assertEquals( 1, l.getAttempts());
		long expiry = new LicenseKeys().getExpiryDate(l.payload).getTime();
		assertEquals( FileUtil.dayStart(dayCode), expiry );
		cleanUpLastCustomer();
	}
	
	/**
	 * Prices product 39 and then product 33, clearing the settings after each switch, and compares
	 * each result within 0.02.
	 */
	@Test
	public void testPriceCalculations(){
		long current = System.currentTimeMillis() + 60 * 1000;
		SpgSettings.getInstance().setProductCode( 39 );
		SpgSettings.getInstance().clear();
		
		// Product 39 charges 8.0 per unit at 100, 125 and 126 alike; e.g. 126 gives 1008.0.
		assertEquals( 8.0 * 100, SpgSettings.getInstance().calculatePrice(100, "", current,"" ), 0.02 );
		assertEquals( 8.0 * 125, SpgSettings.getInstance().calculatePrice(125, "", current,"" ), 0.02 );
		assertEquals( 8.0 * 126, SpgSettings.getInstance().calculatePrice(126, "", current,"" ), 0.02 );
		assertEquals( 0, SpgSettings.getInstance().countLicenses(""));
		assertEquals( 0, SpgSettings.getInstance().countLicenses(""));
		assertEquals( 1, SpgSettings.getInstance().countLicenses(""));
		SpgSettings.getInstance().setProductCode( 33 );
		SpgSettings.getInstance().clear();
		
		// These two properties are set only for the next call, which must return -1.0, and are
		// cleared before the remaining assertions.
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		assertEquals( -1.0, SpgSettings.getInstance().calculatePrice( 0, "", 0, "" ), 0.02 );
		System.clearProperty(StringDecoder.decode(""));
		System.clearProperty(StringDecoder.decode(""));
		// Day offsets are computed in int and stay in range, e.g. 20 * 24 * 3600 * 1000 =
		// 1,728,000,000, below 2,147,483,647, before being added to the long current.
		assertEquals( 4.0 / 2 * 1 , SpgSettings.getInstance().calculatePrice(1, "", current + 15 * 24 * 3600 * 1000, "")   , 0.02 );
		assertEquals( 0.13333 , SpgSettings.getInstance().calculatePrice(1, "", current + 1 * 24 * 3600 * 1000, "") , 0.02 );
		assertEquals( 23.999399999999998 , SpgSettings.getInstance().calculatePrice(9, "", current + 20 * 24 * 3600 * 1000, "") , 0.02 );
		assertEquals( 4.0 / 2 * 10 , SpgSettings.getInstance().calculatePrice(10, "", current + 20 * 24 * 3600 * 1000, "") , 0.02 );
		assertEquals( 4.0 / 2 * 11 , SpgSettings.getInstance().calculatePrice(11, "", current + 20 * 24 * 3600 * 1000, "") , 0.02 );
		assertEquals( 1100.0 , SpgSettings.getInstance().calculatePrice(50, "", current, "") , 0.02 );
		assertEquals( 1617.0 , SpgSettings.getInstance().calculatePrice(49, "", current, "") , 0.02 );
		assertEquals( 330.0 , SpgSettings.getInstance().calculatePrice(10, "", current, "") , 0.02 );
		assertEquals( 396.0, SpgSettings.getInstance().calculatePrice(9, "", current, "") , 0.02 );
		assertEquals( 44.0 , SpgSettings.getInstance().calculatePrice(1, "", current, "") , 0.02 );
		// Expected values here are written as unit rate times quantity; e.g. 1.5 * 101 = 151.5.
		assertEquals( 1.5 * 101 , SpgSettings.getInstance().calculatePrice(101, "", current, "") , 0.02 );
		assertEquals( 1.5 * 100 , SpgSettings.getInstance().calculatePrice(100, "", current, "") , 0.02 );
		assertEquals( 198.0 , SpgSettings.getInstance().calculatePrice(99, "", current, "") , 0.02 );
		assertEquals( 2.0 * 51 , SpgSettings.getInstance().calculatePrice(51, "", current, ""), 0.02 );
		assertEquals( 2.0 * 50 , SpgSettings.getInstance().calculatePrice(50, "", current, "") , 0.02 );
		assertEquals( 2.0 * 49 * 1.5 , SpgSettings.getInstance().calculatePrice(49, "", current, "") , 0.02 );
		assertEquals( 3.0 * 40 , SpgSettings.getInstance().calculatePrice(40, "", current, "") , 0.02 );
		assertEquals( 33.0 , SpgSettings.getInstance().calculatePrice(11, "", current, "") , 0.02 );
		assertEquals( 30.0 , SpgSettings.getInstance().calculatePrice(10, "", current, "") , 0.02 );
		assertEquals( 2.0 * 5 * 2, SpgSettings.getInstance().calculatePrice(5, "", current, "") , 0.02 );
		assertEquals( 4.0 * 9 , SpgSettings.getInstance().calculatePrice(9, "", current, "") , 0.02 );
		assertEquals( 1999.0 , SpgSettings.getInstance().calculatePrice(0, "",0, ""), 0.02 );
		assertEquals( 449.0 , SpgSettings.getInstance().calculatePrice(0, "",0, ""), 0.02 );
		assertEquals( 999.0 , SpgSettings.getInstance().calculatePrice(0, "",0, ""), 0.02 );
		assertEquals( 1, SpgSettings.getInstance().countLicenses(""));
		assertEquals( 1, SpgSettings.getInstance().countLicenses(""));
		assertEquals( 1, SpgSettings.getInstance().countLicenses(""));
	}
}
