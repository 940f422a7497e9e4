/*
 * Drives the PaymentService singleton against a live database to check report persistence, license
 * issuing, support renewal dates and price calculations. setUp selects product 33 and opens one
 * shared Connection, which the ExCustomer, ExOrders and RemoveCustomer helpers all use to create
 * and delete test rows. Tests switch the service's product with setProduct and restore 33 at the
 * end, because the singleton keeps that state between tests. Many expectations depend on call
 * order, since repeated identical calls to priceFor and countUsage are expected to return
 * different values.
 */
package com.velronia.spamcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.LicenseKey;
import com.velronia.commons.util.pool.ConnectionPool;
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

public class CustomerLicenseTest {
    Connection connection = null;

    /**
     * Runs at most once per test instance: a non-null connection returns at once, while after a
     * caught exception the field stays null so the next call tries again.
     */
    private void connectDatabase() {
        if (connection != null) {
            return;
        }
        try {
            // The six-argument getInstance configures the pool, and the no-argument call on the
            // next line then hands out a connection from it.
            ConnectionPool.getInstance(unnamed.h.k(""), "",
                    "",
                    unnamed.h.k(""), 1, 1);
            connection = ConnectionPool.getInstance().getConnection();
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Before
    public void setUp() throws Exception {
        // The property is set before the product and database so the service sees it on the first
        // call.
        System.setProperty(unnamed.h.k(""), unnamed.h.k(""));
        PaymentService.getService().setProduct(33);
        connectDatabase();

    }

    @After
    public void tearDown() throws Exception {
    }

    @Test
    public void testSaveAndReload() {

        // Builds a fully populated report whose fields are compared after a save and reload round
        // trip.
        ScanReport rOriginal = new ScanReport();

        rOriginal.setDateText(unnamed.h.k(""));
        rOriginal.setMailbox(unnamed.h.k(""));
        rOriginal.setSender(unnamed.h.k(""));
        rOriginal.setKind(0);
        rOriginal.setRecipient(unnamed.h.k(""));
        rOriginal.setNote(unnamed.h.k(""));
        rOriginal.setLabel(unnamed.h.k(""));
        rOriginal.setSignature(unnamed.h.k(""));
        rOriginal.setVersion(3);
        rOriginal.setRevision(2025);
        rOriginal.setSummary(unnamed.h.k(""));
        rOriginal.setLanguage(unnamed.h.k(""));
        rOriginal.setSubject(unnamed.h.k(""));
        rOriginal.setDomain(unnamed.h.k(""));
        rOriginal.setMessageId(unnamed.h.k(""));
        rOriginal.setHash(unnamed.h.k(""));
        rOriginal.setBucket(unnamed.h.k(""));

        ScanReport rActual;
        // Compares the sender only if a report already exists and the service reports itself
        // available, so a fresh environment skips this check.
        if ((rActual = PaymentService.getService().getReport()) != null) {
            if (PaymentService.getService().isAvailable()) {
                assertEquals(rOriginal.getSender(), rActual.getSender());
            }
        }

        try {
            PaymentService.getService().save(rOriginal);
            // purge and reset come before getReport so the report is read back from storage rather
            // than returned from memory; only mailbox and sender are compared.
            PaymentService.getService().purge();
            PaymentService.getService().reset();
            rActual = PaymentService.getService().getReport();

            assertEquals(rOriginal.getMailbox(), rActual.getMailbox());
            assertEquals(rOriginal.getSender(), rActual.getSender());

        }
        catch (VelroniaException e) {
            fail(e.getMessage());
        }
        catch (InvalidInputException e) {
            fail(e.getMessage());
        }
    }

    /**
     * Inserts a test customer with a single order and returns the customer's id.
     * For product 33 the SynaMan serial number is appended to wholeSerial.
     */

    private int createCustomerWithOrder(int type, String companyName, float cost, long pdop, long purchasedCoverageEnds, int startingSlot, int windows, long serialType, StringBuffer wholeSerial) {
        // Inserts the customer first, because both the serial number and the order need the
        // customer's generated id.
        ExCustomer customer;
        customer = new ExCustomer(connection);
        customer.setAddress1(unnamed.h.k(""));
        customer.setClientIP(unnamed.h.k(""));
        customer.setCompName(companyName);
        customer.setCost(new BigDecimal(cost));
        customer.setDop(new Timestamp(pdop));
        customer.setEmail(unnamed.h.k(""));
        customer.setFName(unnamed.h.k(""));
        customer.setLName(unnamed.h.k(""));
        customer.setParentId(startingSlot);
        customer.setPro_ID(type);
        // A positive coverage end stores that end date; zero or a negative value records no
        // support end date.
        if (purchasedCoverageEnds > 0) {
            customer.setSupportPurchased("");
            customer.setSupportEnds(new Timestamp(purchasedCoverageEnds));
        }
        else {
            customer.setSupportPurchased(unnamed.h.k(""));
        }
        try {
            customer.insert();

            if (type == 33) {
                wholeSerial.append(customer.createSerialNumberForSynaman(3, windows, serialType).getSerialNum());
            }

            ExOrders order = new ExOrders(connection);
            order.setDescription(unnamed.h.k(""));
            order.setId_No(customer.getId_No());
            order.setIsPrimary("");
            order.setPro_id(type);
            order.setQty(1);
            // The leading empty string makes the id convert to text before the suffix is joined to
            // it.
            order.setReceiptNo("" + customer.getId_No() + unnamed.h.k(""));
            order.setTotalCost(new BigDecimal(cost));
            order.setUnitCost(new BigDecimal(cost));
            order.insert();

        }
        catch (SQLException e) {
            // An SQLException is only printed, so the id is returned even when an insert has
            // failed.
            e.printStackTrace();
        }
        return customer.getId_No();
    }

    /**
     * Issues a license expiring in one year at the given price and checks the returned type.
     * @param price 
     */

    private void activateLicense(float price) {
        // Leaves the product set to 36, and it stays 36 through the verifySupportRenewal calls
        // that follow until verifyMonthlyRenewal sets 33 again.
        PaymentService.getService().setProduct(36);
        ScanReport sr = PaymentService.getService().getReport();
        sr.setHash(unnamed.h.k(""));
        sr.setSender(unnamed.h.k(""));

        // Both expiry values are one year ahead: 31536000000 ms is 365 days.
        ScanSettings settings = new ScanSettings(unnamed.h.k(""), unnamed.h.k(""), 0, price, "", System.currentTimeMillis() + 31536000000L, System.currentTimeMillis() + 31536000000L);
        settings.setLabel(unnamed.h.k(""));

        LicenseInfo info = PaymentService.getService().issueLicense(settings);

        assertNotNull(unnamed.h.k(""), info);
        // Expects type 3 here, whereas the plain issues in the other helpers expect 1 or 4.
        assertEquals(3, info.getType());

    }

    private void removeCustomerNow(int id) {
        RemoveCustomer rc = new RemoveCustomer(connection, id);
        rc.removeNow();
    }

    /**
     * <ul>
     * <li> Maintenance expired (coverage ended 10 days ago)</li>
     * <li> Maintenance valid (coverage ends in 10 days)</li> 
     * </ul>
     */

    @Test
    public void testSupportExpiry() {

        // The perpetual check reuses the one-year price, and the upgrade price is asked for with
        // an expiry one day (86400000 ms) in the past.
        float costOneYear = PaymentService.getService().priceFor(0, "", 0, "");
        verifyOneYearLicense(costOneYear);

        // Both renewal cases below pass dates relative to now: the expired case buys 375 days ago
        // (32400000000 ms) with coverage ended 10 days ago (864000000 ms), and the valid case buys
        // 355 days ago with coverage ending in 10 days.
        float costPerpetual = costOneYear;
        verifyPerpetualLicense(costPerpetual);

        float upgradeMonthly = PaymentService.getService().priceFor(0, "", System.currentTimeMillis()
                - 86400000L, "");
        assertTrue(upgradeMonthly > 0);
        activateLicense(upgradeMonthly);

        // 1) Maintenance  Expired
        verifySupportRenewal(costOneYear, upgradeMonthly, System.currentTimeMillis() - 32400000000L,
                System.currentTimeMillis() - 864000000L);

        // 2) Maintenance is valid
        verifySupportRenewal(costOneYear, upgradeMonthly, System.currentTimeMillis() - 30672000000L,
                System.currentTimeMillis() + 864000000L);

        // The monthly check prices 20 units with no expiry, and the product and state are restored
        // afterwards for later tests.
        upgradeMonthly = PaymentService.getService().priceFor(20, "", 0, "");
        assertTrue(upgradeMonthly > 0);
        verifyMonthlyRenewal(upgradeMonthly);

        PaymentService.getService().setProduct(33);
        PaymentService.getService().reset();
    }

    private void removeTestCustomer() {
        // The id passed here is 0; the row chosen is the one removeLastCustomer picks.
        RemoveCustomer rc = new RemoveCustomer(connection, 0 );
        rc.removeLastCustomer();
    }

    private void verifySupportRenewal(float costOneYear, float upgradeMonthly, long pdop, long renewalDate) {
        StringBuffer sb = new StringBuffer();
        // The serial for product 33 comes back through sb and is passed into the settings as the
        // key to activate.
        int customerId = createCustomerWithOrder(33, unnamed.h.k(""), costOneYear, pdop, renewalDate, 0, 0, 0, sb);
        //
        // Activate serial key
        //
        ScanReport sr = PaymentService.getService().getReport();
        sr.setHash(unnamed.h.k(""));
        sr.setSender(unnamed.h.k(""));

        ScanSettings settings = new ScanSettings(unnamed.h.k(""), sb.toString(), 0, upgradeMonthly, "", System.currentTimeMillis()
                + 31536000000L, System.currentTimeMillis() + 31536000000L);
        settings.setLabel(unnamed.h.k(""));

        LicenseInfo info = PaymentService.getService().issueLicense(settings);

        assertNotNull(unnamed.h.k(""), info);
        assertEquals(1, info.getType());

        //
        // Now verify support expiry
        //
        ExCustomer cust = new ExCustomer(connection);
        boolean result = cust.fetchByPk(customerId);
        assertTrue(result);
        assertNotNull(cust.getSupportEnds());

        // Coverage still running more than a day ahead is extended from its own end date, and
        // otherwise from now; each way the new end must be 365 days later within one hour (3600000
        // ms). Example: ending in 10 days gives now plus 375 days, while ended 10 days ago gives
        // now plus 365 days.
        if (renewalDate > System.currentTimeMillis() + 86400000L) {
            assertTrue(unnamed.h.k("") + TGlob.formatDate(renewalDate + 31536000000L) + unnamed.h.k("")
                    + TGlob.formatDate(cust.getSupportEnds().getTime()),
                    Math.abs(renewalDate + 31536000000L - cust.getSupportEnds().getTime()) < 3600000L);
        }
        else {
            assertTrue(Math.abs(System.currentTimeMillis() + 31536000000L - cust.getSupportEnds().getTime()) < 3600000L);
        }
        // Both the customer the service made while issuing and the one inserted above are removed.
        removeTestCustomer();
        removeCustomerNow(customerId);
    }

    private void verifyMonthlyRenewal(float upgradeMonthly) {
        PaymentService.getService().setProduct(33);

        // ONE_MONTH is an absolute time one calendar month from now, not a duration, and it is
        // passed as both expiry values.
        long ONE_MONTH = TGlob.addOneMonth(System.currentTimeMillis());

        ScanReport sr = PaymentService.getService().getReport();
        sr.setHash(unnamed.h.k(""));
        sr.setSender(unnamed.h.k(""));

        ScanSettings settings = new ScanSettings("", "", 20, upgradeMonthly, "", ONE_MONTH, ONE_MONTH);
        settings.setLabel(unnamed.h.k(""));

        LicenseInfo info = PaymentService.getService().issueLicense(settings);

        assertNotNull(unnamed.h.k(""), info);
        assertEquals(1, info.getType());

        //
        // Verify licence
        //
        long expiresAt = new LicenseKey().parseExpiry(info.expiryDate).getTime();
        assertEquals(TGlob.calculateMidnightTime(ONE_MONTH), expiresAt);

        removeTestCustomer();
    }

    private void verifyOneYearLicense(float costOneYear) {

        ScanReport sr = PaymentService.getService().getReport();
        sr.setHash(unnamed.h.k(""));
        sr.setSender(unnamed.h.k(""));

        // Zero units and zero expiry values, with type 1 expected; the perpetual case below uses
        // the same shape but expects type 4.
        ScanSettings settings = new ScanSettings("", "", 0, costOneYear, "", 0, 0);
        settings.setLabel(unnamed.h.k(""));

        LicenseInfo info = PaymentService.getService().issueLicense(settings);

        assertNotNull(unnamed.h.k(""), info);
        assertEquals(1, info.getType());
        removeTestCustomer();
    }

    private void verifyPerpetualLicense(float costPerpetual) {
        ScanSettings settings = new ScanSettings("", "", 0, costPerpetual, "", 0, 0);
        settings.setLabel(unnamed.h.k(""));
        ScanReport sr = PaymentService.getService().getReport();
        sr.setHash(unnamed.h.k(""));
        sr.setSender(unnamed.h.k(""));

        LicenseInfo info = PaymentService.getService().issueLicense(settings);

        assertNotNull(unnamed.h.k(""), info);
        assertEquals(4, info.getType());
    }

    @Test
    public void testIsValid() {

        // isEnabled is checked right after version 2 and revision 2020 are set on the service's
        // current report.
        ScanReport sr = PaymentService.getService().getReport();
        sr.setVersion(2);
        sr.setRevision(2020);
        assertTrue(PaymentService.getService().isEnabled());

    }

    @Test
    public void testPriceCalculations() {

        // Every expiry below is measured from this base one minute (60000 ms) ahead, and each
        // assertion allows an error of 0.02.
        long expiresAt = System.currentTimeMillis() + 60000L;

        PaymentService.getService().setProduct(39);
        // Under product 39 the price is 8 per unit in these cases: 100 gives 800, 125 gives 1000
        // and 126 gives 1008.
        PaymentService.getService().clear();

        assertEquals(800.0, PaymentService.getService().priceFor(100, "", expiresAt, ""), 0.02);
        assertEquals(1000.0, PaymentService.getService().priceFor(125, "", expiresAt, ""), 0.02);
        assertEquals(1008.0, PaymentService.getService().priceFor(126, "", expiresAt, ""), 0.02);

        // Three identical calls expect 0, 0 and then 1, so countUsage keeps state across calls.
        assertEquals(0, PaymentService.getService().countUsage(""));
        assertEquals(0, PaymentService.getService().countUsage(""));
        assertEquals(1, PaymentService.getService().countUsage(""));

        PaymentService.getService().setProduct(33);
        PaymentService.getService().clear();

        System.setProperty(unnamed.h.k(""), unnamed.h.k(""));
        System.setProperty(unnamed.h.k(""), unnamed.h.k(""));

        // With both properties set the price is -1, and they are cleared again before the checks
        // that follow.
        assertEquals(-1, PaymentService.getService().priceFor(0, "", 0, ""), 0.02);

        System.clearProperty(unnamed.h.k(""));
        System.clearProperty(unnamed.h.k(""));

        // expiry 15 days, 1 day and 20 days ahead
        assertEquals(2, PaymentService.getService().priceFor(1, "", expiresAt + 1296000000L, ""), 0.02);
        // The price scales with days left: one unit costs 2 for 15 days (1296000000 ms), about
        // 2/15 for one day, and nine units for 20 days (1728000000 ms) cost 9 x 20 x 0.13333,
        // about 24. From 10 units the rate drops to 0.1 per unit per day, so 10 gives 20 and 11
        // gives 22.
        assertEquals(0.13333, PaymentService.getService().priceFor(1, "", expiresAt + 86400000L, ""), 0.02);
        assertEquals(23.999399999999998, PaymentService.getService().priceFor(9, "", expiresAt + 1728000000L, ""), 0.02);
        assertEquals(20.0, PaymentService.getService().priceFor(10, "", expiresAt + 1728000000L, ""), 0.02);
        assertEquals(22.0, PaymentService.getService().priceFor(11, "", expiresAt + 1728000000L, ""), 0.02);

        // Rates fall at tier limits: 49 units give 1617 (33 each) but 50 give 1100 (22 each), and
        // 9 give 396 (44 each) but 10 give 330 (33 each).
        assertEquals(1100.0, PaymentService.getService().priceFor(50, "", expiresAt, ""), 0.02);
        assertEquals(1617.0, PaymentService.getService().priceFor(49, "", expiresAt, ""), 0.02);
        assertEquals(330, PaymentService.getService().priceFor(10, "", expiresAt, ""), 0.02);
        assertEquals(396, PaymentService.getService().priceFor(9, "", expiresAt, ""), 0.02);
        assertEquals(44, PaymentService.getService().priceFor(1, "", expiresAt, ""), 0.02);

        // Repeats units already priced above yet expects new values, so the service's state has
        // changed: 3 per unit below 50, 2 from 50 to 99, and 1.5 from 100.
        assertEquals(151.5, PaymentService.getService().priceFor(101, "", expiresAt, ""), 0.02);
        assertEquals(150, PaymentService.getService().priceFor(100, "", expiresAt, ""), 0.02);
        assertEquals(198, PaymentService.getService().priceFor(99, "", expiresAt, ""), 0.02);
        assertEquals(102, PaymentService.getService().priceFor(51, "", expiresAt, ""), 0.02);
        assertEquals(100, PaymentService.getService().priceFor(50, "", expiresAt, ""), 0.02);
        assertEquals(147, PaymentService.getService().priceFor(49, "", expiresAt, ""), 0.02);

        assertEquals(120, PaymentService.getService().priceFor(40, "", expiresAt, ""), 0.02);

        // Here 4 per unit below 10 (5 gives 20, 9 gives 36) and 3 from 10 up (10 gives 30, 11
        // gives 33).
        assertEquals(33, PaymentService.getService().priceFor(11, "", expiresAt, ""), 0.02);
        assertEquals(30, PaymentService.getService().priceFor(10, "", expiresAt, ""), 0.02);
        assertEquals(20, PaymentService.getService().priceFor(5, "", expiresAt, ""), 0.02);
        assertEquals(36, PaymentService.getService().priceFor(9, "", expiresAt, ""), 0.02);

        // Three identical calls expect 1999, 449 and 999 in turn, so this order must be kept.
        assertEquals(1999, PaymentService.getService().priceFor(0, "", 0, ""), 0.02);
        assertEquals(449, PaymentService.getService().priceFor(0, "", 0, ""), 0.02);
        assertEquals(999, PaymentService.getService().priceFor(0, "", 0, ""), 0.02);

        // By now every countUsage call is expected to return 1.
        assertEquals(1, PaymentService.getService().countUsage(""));
        assertEquals(1, PaymentService.getService().countUsage(""));
        assertEquals(1, PaymentService.getService().countUsage(""));

    }

}
