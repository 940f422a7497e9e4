/*
 * Drives a multi-step web flow for quoting, paying for, confirming and applying a product license.
 * handle reads one command parameter and runs exactly one step; a missing or unmatched command
 * goes to routeStartPage. The quote steps put a RenewalRequest into the HTTP session under
 * purchHolderAttr, and confirmPurchase and completePurchase read it back from there, so a quote
 * step must run first in the same session. Payment details go through a LicenseRecord that
 * SpgSettings saves. populateRequestAttributes copies that record back onto the form, so the
 * form-field-to-record mapping in buildPaymentRecord and populateRequestAttributes must stay in
 * step.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AccentStripper;
import com.velronia.commons.util.BitUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.licensing.LicenseRecord;
import com.velronia.licensing.LicenseStatus;
import com.velronia.licensing.SpgSettings;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.i.RenewalManager;
import com.velronia.wefmanager.i.RenewalRequest;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.VendorXmlLookup;
import com.velronia.wefmanager.util.LicenseChecker;

import unnamed.StringDecoder;

/**
 * Web handler for buying and renewing the product license.
 */

public class Buy extends SynaManHandler {

	/**
	 * Shown by applySerialNumber both when the serial check fails and when saving the
	 * configuration throws InvalidInputException.
	 */
	private static final String errorMessage = "Error occurred while applying the new serial number. Please it applying it manually. An email is sent to you with instructions.";

	/**
	 * Session attribute key. handleUpgradeRequest sets it, and showBlankForm and the perpetual
	 * branch of prepareLicenseOption read it to choose the price argument. It stays set for the
	 * rest of the session.
	 */
	private static final String useUpgradeCostAttr = "UseUpgradeCost";

	/**
	 * These prices are static, so every handler instance and request shares them. A value of -1
	 * means loadPriceSettings has not yet found a positive value. Once set, a value stays until a
	 * later positive lookup replaces it.
	 */
	static private double upgradeCost = -1.0;
	static private double renewalCost = -1.0;
	static private double supportCost = -1.0;

	private void redirectHome()
	{
		sendRedirect(StringDecoder.decode(""));
	}

	/**
	 * Resets the stored renewal state before redirecting, so the start page no longer sees any
	 * earlier request.
	 */
	private void resetAndRedirect()
	{
		new RenewalManager().reset();
		redirectHome();
	}

	/**
	 * Submit the payment. And then redirect.
	 */
	private void submitPayment() {
		// With a null quote, buildPaymentRecord leaves the masking flag and the port alone. Only
		// the form fields are copied into the record.
		LicenseRecord reseller = buildPaymentRecord( null );

		// Save the record and refresh the settings
		try {
			// saveRecord runs before refresh so the settings reload includes the new record. The
			// redirect happens only if both calls succeed.
			SpgSettings.getInstance().saveRecord( reseller );
			SpgSettings.getInstance().refresh();
			redirectHome();
		}
		catch (InvalidInputException e1) {
			// Validation failures show the exception message unchanged. Other VelroniaExceptions
			// get a prefix in the next handler. The holder is null in both cases, so only form and
			// saved-record fields are set.
			request.setAttribute("errorMsg", e1.getMessage() );
			populateRequestAttributes( (RenewalRequest)null );
		}
		catch (VelroniaException e1) {
			request.setAttribute("errorMsg", StringDecoder.decode("") + e1.getMessage() );
			populateRequestAttributes( (RenewalRequest)null );
		}
	}

	private static final String purchHolderAttr = "PurchHolder";

	private void prepareQuote()
	{
		// Load the renewal request
		RenewalManager manager = new RenewalManager();
		// The original count and edition are kept before the request parameters overwrite them.
		// Step 1 compares against them to tell a real change from plain navigation.
		RenewalRequest purchHolder = manager.buildRequest();
		int origLicCount = purchHolder.userCount;	// Save original or preexisting license count
		String origLicLevel = purchHolder.edition;	// Save original or preexisting license level

		// 0. Update data from user
		if ( purchHolder.licenseModel == null || !purchHolder.licenseModel.equals("") )
		{
			// licenseModel is set to the same value whether it was null or different. The warning
			// is logged only when it had to be changed.
			purchHolder.licenseModel = "";
			LoggingFW.log( 30000, this, StringDecoder.decode("") );
		}

		purchHolder.extraOption = ( request.getParameter(StringDecoder.decode("")) != null ); 
		purchHolder.edition = request.getParameter(StringDecoder.decode(""));
		// Integer.parseInt throws NumberFormatException if the count parameter is missing or not
		// numeric, and this method does not catch it.
		purchHolder.userCount = Integer.parseInt( request.getParameter("") );

		// 1. Check if user changed something or is it from screen navigation
		if ( manager.isExpired() == false && 
				origLicLevel.equals( purchHolder.edition ) &&	// And level has not changed
				origLicCount == purchHolder.userCount )				// And license count has not changed
		{
			// Save and redirect
			manager.saveLicense( purchHolder );
			// Nothing changed and the license is still valid, so the request is saved and no new
			// price is worked out.
			redirectHome();
			return;
		}

		// Because something has changed, populate cost related fields
		// 2. Look up renewal information for the configured license
		LicenseChecker checker = new LicenseChecker();
		// This local shadows the static renewalCost field. It holds a long from getExpiryMillis,
		// and the upgrade branches below use it as the quote's expiry time.
		long renewalCost = checker.getExpiryMillis( AppConfig.getInstance().getStringValue(""), true );

		// 3. Find cost and renewal date
		if ( purchHolder.edition.equals("") )
		{
			float cost;

			// The three cases are expired, more users than before, and anything else. An expired
			// license is always priced at full for every user, even if the count went up.
			if ( manager.isExpired() )
			{
				purchHolder.expiryTime = manager.computeNextBillingDate( purchHolder.licenseModel, purchHolder.edition );

				cost = SpgSettings.getInstance().lookupPrice( purchHolder.userCount, "", 0, "" );
				purchHolder.costText = FileUtil.format( cost ) + StringDecoder.decode("");
			}

			// Adding users: only the additional ones are priced
			else if ( purchHolder.userCount > origLicCount )
			{
				// When users are added, only the extra users are priced, using the next renewal
				// time as the fourth argument. For example, going from 5 to 8 users prices 3
				// users, and fullCostText shows the price for all 8.
				long renewCost = manager.getNextRenewalTime( false );

				cost = SpgSettings.getInstance().lookupPrice( 
						purchHolder.userCount - origLicCount,		// number of new users
						"", 
						renewCost, 
						"" );

				// hasUpgrade makes populateRequestAttributes also show fullCostText next to the
				// charged cost.
				purchHolder.hasUpgrade = true;
				purchHolder.fullCostText = FileUtil.format( SpgSettings.getInstance().lookupPrice(purchHolder.userCount , "", 0, "") ) + StringDecoder.decode("");
				purchHolder.costText = FileUtil.format( cost ) + "";
				purchHolder.expiryTime = FileUtil.normalizeTime( renewalCost );
			}

			// Getting a quote for puchasing a new license
			else
			{
				// This branch also covers an unchanged or lower user count on a license that is
				// not expired. There, the whole count is priced from scratch with a fresh billing
				// date.
				cost = SpgSettings.getInstance().lookupPrice( 
						purchHolder.userCount , 	// Number of users, as selected by user
						"", 
						0, 
						"" );
				purchHolder.costText = FileUtil.format( cost ) + StringDecoder.decode("");
				purchHolder.expiryTime = manager.computeNextBillingDate( purchHolder.licenseModel, purchHolder.edition );
			}

			purchHolder.amount = cost;
			purchHolder.billingTerm = "Monthly";
			purchHolder.supportTerm = "Free";
			purchHolder.description = purchHolder.userCount + StringDecoder.decode("");
			// This per-user text divides the charged amount by the total count. In the add-users
			// case that is the price of the extra users spread over all of them. Float division by
			// a zero count gives a non-finite value, not an exception.
			purchHolder.perUserCostText = ( FileUtil.format( purchHolder.amount/purchHolder.userCount ) + StringDecoder.decode("") );
		}
		else
		{
			float cost;
			// This branch has the same three cases as the one above, but with a yearly billing
			// term. Its per-user text is worked out differently below.
			if ( manager.isExpired() )
			{
				cost = SpgSettings.getInstance().lookupPrice( 
						purchHolder.userCount, 	// Number of users, as selected by user
						"", 
						0, 
						"" );
				purchHolder.expiryTime = manager.computeNextBillingDate( purchHolder.licenseModel, purchHolder.edition );
				purchHolder.costText = FileUtil.format( cost ) + StringDecoder.decode("");
			}
			// Adding users: only the additional ones are priced
			else if ( purchHolder.userCount > origLicCount )
			{
				// The next renewal time is passed to the lookup here as well. For example, 10
				// users raised to 12 prices only 2.
				long renewCost = manager.getNextRenewalTime( false );

				cost = SpgSettings.getInstance().lookupPrice( 
						purchHolder.userCount - origLicCount,		// number of new users
						"", 
						renewCost, 
						"" );

				purchHolder.hasUpgrade = true;
				purchHolder.fullCostText = FileUtil.format( SpgSettings.getInstance().lookupPrice(purchHolder.userCount , "", 0, "") ) + StringDecoder.decode("");
				purchHolder.costText = FileUtil.format( cost ) + "";
				purchHolder.expiryTime = FileUtil.normalizeTime( renewalCost );
			}

			// Getting a quote for puchasing a new license
			else
			{
				cost = SpgSettings.getInstance().lookupPrice( 
						purchHolder.userCount , 	// Number of users, as selected by user
						"", 
						0, 
						"" );
				purchHolder.costText = FileUtil.format( cost ) + StringDecoder.decode("");
				purchHolder.expiryTime = manager.computeNextBillingDate( purchHolder.licenseModel, purchHolder.edition );
			}

			purchHolder.amount = cost;

			purchHolder.billingTerm = "Yearly";
			purchHolder.supportTerm = "Free";
			purchHolder.description = purchHolder.userCount + StringDecoder.decode("");

			// Unlike the monthly branch, the per-user figure always comes from the full price for
			// every user, not from the charged amount.
			float allUsers = SpgSettings.getInstance().lookupPrice( 
					purchHolder.userCount, 
					"", 
					0, 
					"" );

			purchHolder.perUserCostText = ( FileUtil.format( allUsers/purchHolder.userCount ) + StringDecoder.decode("") );
		}
		// At this time, purchBean is completely populated

		// Store the purch bean into this persons HTTP session, for later use 
		request.getSession().setAttribute( purchHolderAttr, purchHolder );
		// The holder was stored in the session just before this, so confirmPurchase and
		// completePurchase can get it from a later request.
		populateRequestAttributes( purchHolder );
		dispatchToJsp( StringDecoder.decode("") );		
	}

	private void showErrorPage()
	{
		// Used when the session holds no purchase holder, for example after the session expired or
		// when a step is reached directly.
		request.setAttribute("errorMsg", StringDecoder.decode("") );
		showBlankForm();
	}

	private void routeStartPage()
	{
		// grandFathered may save a flag to the configuration, so calling it here has a lasting
		// effect.
		if ( grandFathered() )
			showLicensePage();
		else
			showBlankForm();
	}

	/**
	 * Returns true when bit 1 of the flags setting is set, and caches the answer in that setting.
	 * Once bit 1 or bit 2 is set, later calls return at once without checking the license again.
	 */
	public boolean grandFathered()
	{
		long flags = AppConfig.getInstance().getLongValue("flags", 0 );
		boolean usingCommLic = BitUtils.hasBits( flags, 1 );
		boolean usingProPlusLic = BitUtils.hasBits( flags, 2 );

		// No need to validate, if the flags bits are already set
		if ( usingProPlusLic || usingCommLic )
			return usingCommLic;

		boolean result = false;

		int v = new LicenseChecker().getLicenseStatus( false );
		// Status values of 1 or less, and 100, give false. Exactly 2 gives true. Any other value
		// falls back to validating the stored company and serial against SpgSettings.
		if ( v <= 1 || v == 100 )
		{
			LoggingFW.log( 10000, "BuyingSynaMan", 
					StringDecoder.decode("") );

			result = false;
		}
		else if ( v == 2 )
		{
			LoggingFW.log( 10000, "BuyingSynaMan", 
					StringDecoder.decode("") );

			result = true;
		}
		else
		{
			LoggingFW.log( 10000, "BuyingSynaMan", 
					StringDecoder.decode("") );

			result = validateLicense();
			LoggingFW.log( 10000, "BuyingSynaMan", StringDecoder.decode("") + result );
		}

		// Set the new flag
		long flagsNew = BitUtils.setBits( flags, result ? 1 : 2 );
		try {
			LoggingFW.log( 20000, this, StringDecoder.decode("") + flags + StringDecoder.decode("") + flagsNew );
			// If saving fails, the error is logged and the result is still returned. The flag is
			// then not stored, so the next call works the status out again.
			AppConfig.getInstance().setConfigValue("flags", "" + flagsNew, (short) 2 );
			AppConfig.getInstance().saveConfig();
		}
		catch ( InvalidInputException e ) 
		{
			LoggingFW.log( 40000, this, StringDecoder.decode("") + e.getMessage() );
		}

		// Return the newly calculated result
		return result;
	}

	private void handleUpgradeRequest()
	{
		// When a renewal is due, a dedicated page is shown. Otherwise the session flag is set so
		// the blank form and later perpetual quotes use the upgrade price argument.
		if ( new RenewalManager().isRenewalDue() )
		{
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") );
			dispatchToJsp( StringDecoder.decode("") );
		}
		else
		{
			request.getSession().setAttribute( useUpgradeCostAttr, StringDecoder.decode(""));
			showBlankForm();
		}
	}

	/**
	 * Shows the license page with the vendor prices from loadPriceSettings. Any price that is not
	 * positive is replaced with the sCom text. The host value combines the page host and the
	 * context path.
	 */
	private void showLicensePage() {
		String sCom = StringDecoder.decode("");
		String sPro = StringDecoder.decode("");

		String host = getPageUrlHost() + StringDecoder.decode("") + request.getContextPath() + StringDecoder.decode("");

		// Must run before the checks below. It only overwrites prices with positive values, so a
		// price found in an earlier request is kept.
		loadPriceSettings();

		if ( renewalCost > 0 ) 
			request.setAttribute(StringDecoder.decode(""), FileUtil.format( renewalCost ) );
		else
			request.setAttribute(StringDecoder.decode(""), sCom );

		if ( supportCost > 0 ) 
			request.setAttribute(StringDecoder.decode(""), FileUtil.format( supportCost ) );
		else
			request.setAttribute(StringDecoder.decode(""), sCom );

		if ( upgradeCost > 0 )
			request.setAttribute(StringDecoder.decode(""), FileUtil.format( upgradeCost ) );
		else
			request.setAttribute(StringDecoder.decode(""), sCom );

		request.setAttribute(StringDecoder.decode(""), sPro + StringDecoder.decode("") );
		request.setAttribute(StringDecoder.decode(""), sPro + StringDecoder.decode("") );
		request.setAttribute(StringDecoder.decode(""), sPro + StringDecoder.decode("") );
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") );
		request.setAttribute(StringDecoder.decode(""), host );
		// The license type comes from the LicBean singleton, not from RenewalManager as in
		// showLicenseInfo.
		request.setAttribute("", LicBean.getInstance().getLicType() );

		LoggingFW.log( 10000, "BuyingSynaMan", StringDecoder.decode("") );

		dispatchToJsp( StringDecoder.decode("") );
	}

	/**
	 * Show the purchase page.
	 */
	private void showPurchasePage() {
		dispatchToJsp(StringDecoder.decode(""));
	}

	// Compute the cost and put the necessary information for the quote page
	private void prepareLicenseOption(boolean merge, RenewalRequest purchHolder)
	{
		// Show error message, if license cost cannot be found
		float cost = SpgSettings.getInstance().lookupPrice( 1, "", 0, "" );
		// A negative price for one user is treated as prices being unavailable. The blank form is
		// shown, and the holder and session are left unchanged.
		if ( cost < 0 )
		{
			request.setAttribute("errorMsg", StringDecoder.decode("") );
			showBlankForm();
			return;
		}

		// Reuse the holder passed in, otherwise create one and keep it in the session
		if ( purchHolder == null )
		{
			// A new holder is put in the session at once. When completePurchase passes its holder
			// in, that object is already in the session and is changed in place.
			purchHolder = new RenewalRequest();
			request.getSession().setAttribute(purchHolderAttr, purchHolder);
		}
		purchHolder.merge = merge;  
		purchHolder.extraOption = ( request.getParameter(StringDecoder.decode("")) != null ); 

		if ( merge )
		{
			// In the merge path, edition and count are replaced only when their parameters are
			// present. Otherwise the holder's current values stay, which for a new holder are
			// whatever RenewalRequest defaults to.
			if ( request.getParameter(StringDecoder.decode("")) != null ) 
			{
				purchHolder.edition = request.getParameter(StringDecoder.decode(""));
			}

			if ( request.getParameter("") != null )
				purchHolder.userCount = Integer.parseInt( request.getParameter("") );

			purchHolder.expiryTime = new RenewalManager().computeNextBillingDate( "", purchHolder.edition );

			// The edition decides between monthly and yearly billing. Both paths price every user
			// at full with a zero fourth argument, and no existing license is taken into account.
			boolean isCommunity = purchHolder.edition.equals("");
			if ( isCommunity )
			{
				purchHolder.amount = SpgSettings.getInstance().lookupPrice( purchHolder.userCount , "", 0, "");
				purchHolder.billingTerm = "Monthly";
				purchHolder.supportTerm = "Free";
				purchHolder.costText = FileUtil.format( purchHolder.amount ) + StringDecoder.decode("");
				purchHolder.description = purchHolder.userCount + StringDecoder.decode("");
				// For example, an amount of 50 for 10 users gives a per-user text made from 5.
				purchHolder.perUserCostText = ( FileUtil.format( purchHolder.amount / purchHolder.userCount ) + StringDecoder.decode("") );
			}
			else
			{
				purchHolder.amount = SpgSettings.getInstance().lookupPrice( purchHolder.userCount , "", 0, ""); // Number of users, as selected by user
				purchHolder.billingTerm = "Yearly";
				purchHolder.supportTerm = "Free";
				purchHolder.costText = FileUtil.format( purchHolder.amount ) + StringDecoder.decode("");
				purchHolder.description = purchHolder.userCount + StringDecoder.decode("");

				float allUsers = SpgSettings.getInstance().lookupPrice(purchHolder.userCount, "", 0, ""); // Number of users, as selected by user
				purchHolder.perUserCostText = ( FileUtil.format( allUsers/purchHolder.userCount ) + StringDecoder.decode("") );
			}
			purchHolder.licenseModel = "";
		}
		else
		{
			boolean isRenewal = false;
			// The renewal choice needs the parameter to be present and equal to one decoded value.
			// Any other value, including a missing parameter, gives the perpetual quote.
			if ( request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")) )
				isRenewal = true;

			if ( isRenewal )
			{
				purchHolder.edition = "";
				purchHolder.userCount = 0;
				purchHolder.description = "Support Contract Renewal." ;
				// A support renewal is priced with a count of zero. The user count and per-user
				// text are cleared, so populateRequestAttributes skips the per-user attribute.
				purchHolder.amount = SpgSettings.getInstance().lookupPrice( 0 , "", 0, "");
				purchHolder.billingTerm = "Yearly";
				purchHolder.supportTerm = "Support with free upgrades";
				purchHolder.costText = FileUtil.format( purchHolder.amount ) + "";
				purchHolder.perUserCostText = null;				// No price per month
				purchHolder.licenseModel = "";
			}
			else
			{
				// This local string shadows the static double upgradeCost. It is the price
				// argument for the perpetual license and also ends up as the holder's
				// licenseModel.
				String upgradeCost = "";
				if ( request.getSession().getAttribute( useUpgradeCostAttr ) != null &&
						request.getSession().getAttribute( useUpgradeCostAttr ).equals(StringDecoder.decode("")) )
					upgradeCost = "";

				purchHolder.edition = "";
				purchHolder.userCount = 0;
				purchHolder.description = "Perpetual license with unlimited users."  ;
				// This lookup uses the same arguments as the renewCost lookup in showBlankForm, so
				// the quote matches the price already shown on the blank form.
				purchHolder.amount = SpgSettings.getInstance().lookupPrice( 0, upgradeCost, 0, "");
				purchHolder.billingTerm = "One-time, with optional yearly support";
				purchHolder.supportTerm = "Free for 1 year";
				purchHolder.costText = FileUtil.format( purchHolder.amount ) + "";
				purchHolder.perUserCostText = null;				// No price per month
				purchHolder.licenseModel = upgradeCost;
			}
		}

		populateRequestAttributes( purchHolder );
		dispatchToJsp(StringDecoder.decode(""));		
	}

	/**
	 * Exactly one branch runs per request, and the method always returns true. adminEmail is set
	 * before dispatching, so every page this handler shows can use it.
	 */
	@Override
	public boolean handle() {
		// Called before any parameter is read.
		super.handle();

		// New Request
		String command = request.getParameter(StringDecoder.decode(""));
		request.setAttribute("adminEmail", AppConfig.getInstance().getStringValue("adminEmail") );

		LoggingFW.log( 10000, "BuyingSynaMan", StringDecoder.decode("") );

		// Each branch checks for null separately, and a null command ends up in routeStartPage. If
		// two decoded values were ever equal, only the first matching branch would run.
		if (command != null && command.equals(StringDecoder.decode(""))) {
			applySerialNumber();
		}

		else if (command != null && command.equals(StringDecoder.decode(""))) {
			showPurchasePage();
		}

		else if (command != null && command.equals(StringDecoder.decode(""))) {
			prepareLicenseOption( false, null );
		}

		else if (command != null && command.equals(StringDecoder.decode(""))) {
			prepareLicenseOption( true, null );
		}

		else if (command != null && command.equals(StringDecoder.decode(""))) {
			showUserCount();
		}

		else if (command != null && command.equals(StringDecoder.decode(""))) {
			completePurchase();
		}

		else if (command != null && command.equals(StringDecoder.decode(""))) {
			showLicenseInfo();
		}

		else if (command != null && command.equals(StringDecoder.decode(""))) {
			showPrices();
		}

		else if (command != null && command.equals(StringDecoder.decode(""))) {
			submitPayment();
		}

		else if (command != null && command.equals(StringDecoder.decode(""))) {
			prepareQuote();
		}

		else if (command != null && command.equals(StringDecoder.decode(""))) {
			confirmPurchase();
		}

		else if (command != null && command.equals(StringDecoder.decode(""))) {
			handleUpgradeRequest();
		}

		else if (command != null && command.equals(StringDecoder.decode(""))) {
			resetAndRedirect();
		}

		else
			routeStartPage();

		return true;
	}

	private void showLicenseInfo() {

		RenewalManager manager = new RenewalManager();
		// A renewal time of zero is taken to mean no license information is available, and an
		// error page is shown.
		long epoch = manager.getNextRenewalTime( false );
		if ( epoch == 0 )
		{
			displayError(StringDecoder.decode(""), StringDecoder.decode("") );
			return;
		}

		// Existing license
		RenewalRequest licReq = manager.buildRequest(); 

		request.setAttribute(StringDecoder.decode(""), FileUtil.formatDate( epoch ) );
		request.setAttribute("", manager.getLicenseType() );
		request.setAttribute(StringDecoder.decode(""), manager.getUserCount() + "" );
		request.setAttribute(StringDecoder.decode(""), manager.getLicenseLevel() );
		request.setAttribute(StringDecoder.decode(""), manager.isExpired() );
		// The edition comparison decides which of two attributes gets the decoded value and which
		// gets the other value.
		if ( licReq.edition.equals("") )
		{
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") );
			request.setAttribute(StringDecoder.decode(""), "");	
		}
		else
		{
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") );
		}

		dispatchToJsp(StringDecoder.decode(""));
	}

	// Reads the company parameter and converts it to ASCII
	private String readCompanyName() throws VelroniaException
	{
		// cleanInput runs before the ASCII check, so the check only sees cleaned input.
		// requireAscii can throw, and each caller here falls back to the raw parameter or stops
		// the step.
		String inputvalue = request.getParameter("company");
		inputvalue = FileUtil.cleanInput( inputvalue );
		inputvalue = new AccentStripper().requireAscii( inputvalue );
		LoggingFW.log( 10000, this, StringDecoder.decode("") + inputvalue );
		return inputvalue;
	}

	/**
	 * The holder's fields are copied into request attributes before the quote page is dispatched,
	 * because the page reads them from there.
	 */
	private void dispatchQuote(RenewalRequest purchHolder) {
		populateRequestAttributes( purchHolder );
		dispatchToJsp(StringDecoder.decode(""));	
	}

	/**
	 * User wants to enter license information
	 */
	private void showUserCount() {
		// Read the users count from user config
		int userCount = AppConfig.getInstance().getIntValue("userCount", 0);
		// Still not able to find? Count the users
		if ( userCount == 0 )
			userCount = UserManager.getInstance().getUsers().size()-1;

		// When the configured count is zero, the number of users minus one is used. With no users
		// this gives -1, so no count attribute is set and the page shows none.
		if ( userCount > 0 )
			request.setAttribute(StringDecoder.decode(""), userCount + "" );

		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Copy the purchase details and the submitted form fields into request
	 * attributes, then fill in the saved record, if any.
	 */
	private void populateRequestAttributes( RenewalRequest holder )
	{
		// Copy attributes of the purch bean so that all of them show up in the screen
		if ( holder != null )
		{
			// Steps run in a fixed order: holder fields, then submitted form fields, then the
			// saved record. When a saved record exists, its values overwrite the form attributes
			// copied before it.
			request.setAttribute(StringDecoder.decode(""), holder.billingTerm );
			request.setAttribute(StringDecoder.decode(""), holder.supportTerm );
			request.setAttribute(StringDecoder.decode(""), holder.costText );
			request.setAttribute(StringDecoder.decode(""), holder.description);
			if ( holder.perUserCostText != null )
				request.setAttribute(StringDecoder.decode(""), holder.perUserCostText);
			if ( holder.hasUpgrade )
			{
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute(StringDecoder.decode(""), holder.fullCostText );
			}
			// An expiry time of zero or less is treated as not set, so no date is shown.
			if ( holder.expiryTime > 0 )
				request.setAttribute(StringDecoder.decode(""),  FileUtil.formatDate( holder.expiryTime ) );

			if ( LoggingFW.isDebugEnabled("BuyingSynaMan") )
				LoggingFW.log( 10000, "BuyingSynaMan", holder.describe() );
		}
		else
		{
			// A decoded attribute is set only when no holder is given, as in showPrices and the
			// error paths of submitPayment.
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		// Company name has to have Utf8 to ASCII conversion performed
		String companyName;
		try {
			companyName = readCompanyName();
			if ( LoggingFW.isDebugEnabled("BuyingSynaMan") && companyName.equals( request.getParameter("company") ) == false )
				LoggingFW.log( 10000, "BuyingSynaMan", StringDecoder.decode("") + request.getParameter("company") );
		}
		catch ( VelroniaException e )
		{
			// If the ASCII conversion fails, the raw parameter is shown so the user sees what they
			// typed.
			companyName = request.getParameter("company");
		}
		if ( request.getParameter("address1") != null )
			request.setAttribute("address1", request.getParameter("address1") );
		if ( request.getParameter("address2") != null )
			request.setAttribute("address2", request.getParameter("address2") );
		if ( request.getParameter("bemail") != null )
			request.setAttribute("bemail", request.getParameter("bemail") );
		if ( request.getParameter("ccName") != null )
			request.setAttribute("ccName", request.getParameter("ccName") );
		if ( request.getParameter("ccNumber") != null )
			request.setAttribute("ccNumber", request.getParameter("ccNumber") );
		// The card number parameter is copied to a second, decoded attribute as well as to
		// ccNumber.
		if ( request.getParameter("ccNumber") != null )
			request.setAttribute(StringDecoder.decode(""), request.getParameter("ccNumber") );
		if ( request.getParameter("ccType") != null )
			request.setAttribute("ccType", request.getParameter("ccType") );
		if ( request.getParameter(StringDecoder.decode("")) != null )
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")) );
		if ( request.getParameter("city") != null )
			request.setAttribute("city", request.getParameter("city") );
		// The company attribute holds the converted name, but it is set only when the raw
		// parameter is present.
		if ( request.getParameter("company") != null )
			request.setAttribute("company", companyName );
		if ( request.getParameter("contactFN") != null )
			request.setAttribute("contactFN", request.getParameter("contactFN") );
		if ( request.getParameter("contactLN") != null )
			request.setAttribute("contactLN", request.getParameter("contactLN") );
		if ( request.getParameter("contactMI") != null )
			request.setAttribute("contactMI", request.getParameter("contactMI") );
		if ( request.getParameter("country") != null )
			request.setAttribute("country", request.getParameter("country") );
		if ( request.getParameter("email") != null )
			request.setAttribute("email", request.getParameter("email") );
		if ( request.getParameter("expMonth") != null )
			request.setAttribute("expMonth", request.getParameter("expMonth") );
		if ( request.getParameter("expYear") != null )
			request.setAttribute("expYear", request.getParameter("expYear") );
		if ( request.getParameter("jTitle") != null )
			request.setAttribute("jTitle", request.getParameter("jTitle") );
		if ( request.getParameter("learnedHow") != null )
			request.setAttribute("learnedHow", request.getParameter("learnedHow") );
		if ( request.getParameter("phone") != null )
			request.setAttribute("phone", request.getParameter("phone") );
		if ( request.getParameter("secCode") != null )
			request.setAttribute("secCode", request.getParameter("secCode") );
		if ( request.getParameter("state") != null )
			request.setAttribute("state", request.getParameter("state") );
		if ( request.getParameter("zip") != null )
			request.setAttribute("zip", request.getParameter("zip") );

		// Without a saved record, the submitted form values stay as the final attributes.
		LicenseRecord reseller = SpgSettings.getInstance().getRecord();
		if ( reseller == null )
			return;

		// Fill the form from the saved record
		request.setAttribute("address1", reseller.getOwner());
		request.setAttribute("address2", reseller.getUserName());
		request.setAttribute("bemail", reseller.getEmail());
		// A null holder, or a holder with cardMasked true, gets the masked card number. Only a
		// holder whose number was entered unmasked in buildPaymentRecord shows the stored number
		// in full.
		request.setAttribute("ccName", reseller.getProtocol() );
		request.setAttribute("ccNumber", reseller.getHost() );
		// Mask, unless the holder says the number was entered unmasked
		if ( holder == null || holder.cardMasked )
			request.setAttribute(StringDecoder.decode(""), this.maskCardNumber( reseller.getHost() ) );
		else
			request.setAttribute(StringDecoder.decode(""), reseller.getHost() );
		request.setAttribute("ccType", reseller.getLevel()+"" );
		request.setAttribute(StringDecoder.decode(""), reseller.describeLevel() );
		request.setAttribute("city", reseller.getSignature() );
		request.setAttribute("company", reseller.getCompany() );
		request.setAttribute("contactFN", reseller.getVersion() );
		request.setAttribute("contactLN", reseller.getEdition() );
		request.setAttribute("contactMI", reseller.getProduct() );
		request.setAttribute("country", reseller.getMode() );
		request.setAttribute("email", reseller.getExpiry() );
		request.setAttribute(StringDecoder.decode(""), reseller.getSerialCode() );
		request.setAttribute("expMonth", reseller.getCount() +"" );
		request.setAttribute("expYear", reseller.getSequence() +"" );
		request.setAttribute("jTitle", reseller.getResponse() );
		// The learnedHow field shows getMessage, but buildPaymentRecord stores a fixed decoded
		// string there, not the submitted learnedHow parameter.
		request.setAttribute("learnedHow", reseller.getMessage() );
		request.setAttribute("phone", reseller.getNote() );
		request.setAttribute("secCode", reseller.getReason() );
		request.setAttribute("state", reseller.getToken() );
		request.setAttribute("zip", reseller.getKey() );
	}

	/**
	 * Details have been filled and the quotation has to be confirmed.
	 */
	private void confirmPurchase() {
		// Retrieve the purchBean from session
		RenewalRequest purchHolder = (RenewalRequest) request.getSession().getAttribute( purchHolderAttr );
		// Needs a holder left in the session by prepareQuote or prepareLicenseOption. Without one,
		// the error page is shown and nothing is submitted.
		if ( purchHolder == null )
		{
			LoggingFW.log( 30000, this, StringDecoder.decode("") );
			showErrorPage();
			return;
		}

		RenewalManager manager = new RenewalManager();
		// The license is saved before the request is submitted, so it stays saved even if
		// submission fails or returns no status.
		manager.saveLicense( purchHolder );

		if ( LoggingFW.isDebugEnabled("BuyingSynaMan") )
			LoggingFW.log( 10000, "BuyingSynaMan", StringDecoder.decode("") + purchHolder.describe() );

		LicenseStatus status = manager.submitLicenseRequest( purchHolder );
		if ( status == null )
		{
			LoggingFW.log( 40000, this, StringDecoder.decode("") );
			request.setAttribute("errorMsg", StringDecoder.decode("") );
			showBlankForm();
			return;
		}

		// Only an attempts count of exactly 1 is treated as success and redirects home. Any other
		// count shows the server message on the blank form.
		if (status.getAttempts() == 1) {
			LoggingFW.log( 10000, "BuyingSynaMan", StringDecoder.decode("") );
			redirectHome();
		}
		else
		{
			LoggingFW.log( 30000, "BuyingSynaMan", StringDecoder.decode("") + status.getServerMessage() );
			request.setAttribute("errorMsg", StringDecoder.decode("") + status.getServerMessage() );
			showBlankForm();
		}
	}

	// Show the default purchase page with current prices
	private void showBlankForm() {
		// upgradeCosted is the price argument for the perpetual license. It is chosen from the
		// session flag that handleUpgradeRequest sets.
		String upgradeCosted = "";
		if ( request.getSession().getAttribute( useUpgradeCostAttr ) != null &&
				request.getSession().getAttribute( useUpgradeCostAttr ).equals(StringDecoder.decode("")) )
			upgradeCosted = "";

		float renewCost = SpgSettings.getInstance().lookupPrice( 0, upgradeCosted, 0, "");			// For perpetual license
		// The blank form shows the perpetual price for a count of zero and the per-user price for
		// a count of one.
		float pgoCost = SpgSettings.getInstance().lookupPrice( 1, "", 0, "");

		String renewalFormatted = FileUtil.format( renewCost );
		String pgoFormatted = FileUtil.format( pgoCost );

		request.setAttribute(StringDecoder.decode(""), renewalFormatted );
		request.setAttribute(StringDecoder.decode(""), pgoFormatted );

		LoggingFW.log( 10000, "BuyingSynaMan", StringDecoder.decode("") );
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Masks all but the last four characters of a card number.
	 * 
	 * @param cardNumber
	 * @return the masked number, or an empty string for no number
	 */
	private String maskCardNumber(String cardNumber)
	{
		// Null and empty both return an empty string. Numbers of up to four characters come back
		// unchanged, because nothing would be hidden.
		if ( cardNumber == null || cardNumber.isEmpty() )
			return "";
		if ( cardNumber.length() < 5 )
			return cardNumber;
		int visAllowed = 4;
		// For example, a 16-character number gives toMask 12. The last 4 characters come from
		// substring(12), after a prefix built by FileUtil.pad from 12 and 'X'.
		int toMask = cardNumber.length() - visAllowed;	// We show last 4 digits at least
		return FileUtil.pad("", toMask, 'X' ) + cardNumber.substring( toMask );
	}

	/**
	 * Validate the serial number and company from present configuration
	 * settings.
	 */
	boolean validateLicense() {
		// Uses the company and serial already saved in the configuration, not request values.
		// applySerialNumber writes both settings.
		return SpgSettings.getInstance().validate( AppConfig.getInstance().getStringValue("company"), AppConfig.getInstance().getStringValue("") );
	}

	/**
	 * Show the form with the standard details.
	 */
	private void showPrices() {
		// Passing no holder leaves out quote fields, so the page shows only form and saved-record
		// details.
		populateRequestAttributes( (RenewalRequest) null );
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Called when the user enters a serial number and corporate name.
	 * <ul>
	 * <li>Check the serial number
	 * <li>Store corp. name and serial number
	 * <li>Reload the license
	 * </ul>
	 */
	private void applySerialNumber() {
		// checkLicense must return a positive value before anything is saved. Zero or less shows
		// the error and leaves the configuration unchanged.
		String serialNumber = request.getParameter("");
		String corporateName = request.getParameter(StringDecoder.decode(""));

		int i = new LicenseChecker().checkLicense( serialNumber, corporateName, 0 );
		if ( i <= 0 ) {
			displayError(StringDecoder.decode(""), errorMessage );
			return;
		}

		try {
			// Both values are set before a single saveConfig, and LicBean is updated only after
			// the save succeeds, so the reloaded license reads the new settings.
			AppConfig.getInstance().setConfigValue("company", corporateName, (short) 1 );
			AppConfig.getInstance().setConfigValue("", serialNumber, (short) 1 );
			AppConfig.getInstance().saveConfig();
			// Update and reload the license object
			LicBean.getInstance().update();
			worker.forward(StringDecoder.decode(""), request, response);
		}
		catch (InvalidInputException e) {
			displayError(StringDecoder.decode(""), errorMessage );
		}
	}

	/**
	 * Takes the saved record, or a new one, and updates it with the
	 * submitted form fields.
	 *  
	 * @param quote - the purchase holder to update, may be null
	 * @return the updated record
	 */
	private LicenseRecord buildPaymentRecord( RenewalRequest quote )
	{
		// Updates the stored record in place when one exists. A new record is created only when
		// SpgSettings holds none, so fields not set here keep their earlier values.
		LicenseRecord reseller = SpgSettings.getInstance().getRecord();
		if ( reseller == null )
		{
			reseller = new LicenseRecord();
		}
		reseller.setOwner( request.getParameter("address1") );
		reseller.setUserName( request.getParameter("address2") );
		reseller.setEmail( request.getParameter("bemail") );
		reseller.setProtocol( request.getParameter("ccName") );
		// Keep the stored card number when the submitted one is masked
		if ( request.getParameter("ccNumber") != null && !request.getParameter("ccNumber").startsWith(StringDecoder.decode("")) )
		{
			if ( quote != null )
				quote.cardMasked = false;
			reseller.setHost( request.getParameter("ccNumber") );
		}
		else if ( quote != null )
			quote.cardMasked = true;

		// ccType, expMonth and expYear must be numeric. parseInt throws NumberFormatException
		// otherwise, and no caller here catches it.
		reseller.setLevel( Integer.parseInt( request.getParameter("ccType") ) );
		reseller.setSignature( request.getParameter("city") );
		String companyName;
		try {
			// If the ASCII conversion fails, the raw company parameter is stored. completePurchase
			// checks the name first, so in that path the conversion has already succeeded once.
			companyName = readCompanyName();
		}
		catch ( VelroniaException e3 ) {
			companyName = request.getParameter("company");
		}
		reseller.setCompany( companyName );

		reseller.setVersion( request.getParameter("contactFN") );
		reseller.setEdition( request.getParameter("contactLN") );
		reseller.setProduct( request.getParameter("contactMI") );
		reseller.setMode( request.getParameter("country") );
		reseller.setExpiry( request.getParameter("email") );
		reseller.setCount( Integer.parseInt( request.getParameter("expMonth") ) );
		reseller.setSequence( Integer.parseInt( request.getParameter("expYear") ) );
		reseller.setResponse( request.getParameter("jTitle") );
		reseller.setMessage(StringDecoder.decode(""));
		// The user count is recorded only when a quote is given, so submitPayment leaves the
		// stored port unchanged.
		if ( quote != null )
			reseller.setPort( quote.userCount );
		reseller.setNote( request.getParameter("phone") );
		reseller.setReason( request.getParameter("secCode") );
		reseller.setToken( request.getParameter("state") );
		reseller.setKey( request.getParameter("zip") );

		return reseller;
	}

	private void loadPriceSettings()
	{
		// Each of three table entries is looked up and copied into its static price only when it
		// is positive. A zero or negative result keeps the earlier value, or -1.
		VendorXmlLookup lookup = new VendorXmlLookup();
		double d = lookup.lookupMatrixValue( 28, 1 );
		if ( d > 0 )
			upgradeCost = d;
		d = lookup.lookupMatrixValue( 33, 1 );
		if ( d > 0 )
			renewalCost = d;
		d = lookup.lookupMatrixValue( 34, 1 );
		if ( d > 0 )
			supportCost = d;

		LoggingFW.log(10000, "BuyingSynaMan", StringDecoder.decode("") + upgradeCost + StringDecoder.decode("") + renewalCost + StringDecoder.decode("") + supportCost );
	}

	/**
	 * The order has been confirmed by user. Save the payment details and
	 * show the completed quote.
	 */
	private void completePurchase() {
		// Retrieve the purch bean from session
		RenewalRequest purchHolder = (RenewalRequest) request.getSession().getAttribute( purchHolderAttr );
		// Needs the session holder from a quote step. Without it, the error page is shown before
		// any payment data is read.
		if ( purchHolder == null )
		{
			showErrorPage();
			return;
		}

		// Validate the company name
		try {
			// Only checks the company name, and the result is thrown away. buildPaymentRecord
			// converts it again. On failure, the non-merge quote path runs again and rewrites the
			// holder's edition, count and price fields.
			readCompanyName();
		}
		catch ( VelroniaException e ) {
			request.setAttribute("errorMsg", StringDecoder.decode("") );
			prepareLicenseOption( false, purchHolder );
			return;
		}

		LicenseRecord reseller = buildPaymentRecord( purchHolder );
		try 
		{
			// Any save or refresh error goes back to the option page with the same holder. The
			// quote page is reached only after both calls succeed.
			SpgSettings.getInstance().saveRecord( reseller );
			SpgSettings.getInstance().refresh();
		}
		catch (InvalidInputException e1) {
			request.setAttribute("errorMsg", e1.getMessage() );
			prepareLicenseOption( false, purchHolder );
			return;
		}
		catch (VelroniaException e1) {
			request.setAttribute("errorMsg", StringDecoder.decode("") + e1.getMessage() );
			prepareLicenseOption( false, purchHolder );
			return;
		}
	 
		dispatchQuote( purchHolder );
	}
	
}
