/*
 * Runs a license checkout workflow behind one request handler. process() reads an action parameter
 * and dispatches to one private step, defaulting to routeToStep. Cart steps (prepareCart,
 * updateLicenseOrder) price a ServerSettings object through the payment gateway singleton, keep it
 * in the HTTP session and copy it into request attributes via populateSession before forwarding to
 * a page. Later steps (submitPayment, verifyProduct) read that session object back, so a cart step
 * must have run earlier in the same session, or they fall back to sendError. Payment details flow
 * from form parameters into the gateway's PaymentHolder through copyFrom, and back out to pages,
 * with the card number masked, through populateSession.
 */
package com.velronia.wefmanager.web;

import com.velronia.crypto.AppCheckedException;
import com.velronia.crypto.ErrorCodeException;
import com.velronia.util.BitMath;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.TextNormalizer;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.spg.PaymentHolder;
import com.velronia.spg.ProductInfo;
import com.velronia.spg.VelroniaPaymentGateway;
import com.velronia.wefmanager.files.LicenseCatalog;
import com.velronia.wefmanager.auth.LicenseChecker;
import com.velronia.wefmanager.auth.RateTable;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.renewal.LicenseRenewal;
import com.velronia.wefmanager.renewal.ServerSettings;

/**
 * Handles license purchase, checkout and payment requests.
 */

public class CheckoutServlet extends BaseActionHandler {
	
	// Prices cached from the rate table by loadPrices()
	private static double cachedPrice1 = -1;
	/**
	 * Like cachedPrice1, this starts at -1, which showConfirmation treats as missing because it
	 * only shows prices above zero; the fields are static, so every handler instance shares them.
	 */
	private static double cachedPrice2 = -1;
	private static double cachedPrice3 = -1;

	/**
	 * Reprices a change to an existing license. It loads the saved state and overwrites host, port
	 * and debug from the request. It then either shows a priced cart or, when nothing changed and
	 * no grace period applies, saves the state and goes home. The cart path stores the state in
	 * the session so verifyProduct can later save and purchase it.
	 */
	private void updateLicenseOrder() {
		
		// 1. Get new
	
		LicenseRenewal licRenewal = new LicenseRenewal();
		ServerSettings licState = licRenewal.loadState();
		
		// The old values are read before the request overwrites the same fields, and the change
		// test compares against them; reading them after the assignments would make old and new
		// always equal, so only the grace period could open the cart.
		int oldNumUsers  = licState.port;
		String oldHost = licState.host;
		
		// Apply defaults
		
		if (licState.path == null || !licState.path.equals("")) {
			licState.path = "";
			LoggingFW.log(30000, this, unnamed.StringDecoder.decode(""));
		}
		
		// User entered fields.... 
		
		licState.debug 		= request.getParameter( unnamed.StringDecoder.decode("")) != null;
		licState.host 		= request.getParameter(unnamed.StringDecoder.decode(""));
		// Integer.parseInt throws NumberFormatException on a missing or non-numeric parameter, and
		// nothing in this method catches it.
		licState.port 		= Integer.parseInt(request.getParameter(""));
		
		// Check if there are any changes 
		
		if (licRenewal.isInGracePeriod() 
				|| (!oldHost.equals(licState.host) || oldNumUsers != licState.port)) {
		
			// The cart is shown when the license is in its grace period, or when host or port
			// differ from the saved values. Example: saved port 10, requested 10, same host,
			// outside grace goes to the final else branch and is saved directly.
			final float ticketPrice;
			float licensePrice;
			
			// Expiration date
			
			LicenseChecker lc = new LicenseChecker();
			String licenseId =  SettingsRegistry.getInstance().getString("");
			// This expiry is parsed from the stored license id, and only the add-diff cases use
			// it, as their timeout.
			long sladesignExpiry = lc.parseExpiry(licenseId, true);
			
			// Both mode branches check three cases in the same order. The grace period comes first
			// and gets the full price for the new port. An increase in port comes next and is
			// priced on the difference only. Everything else gets the full price.
			if (licState.host.equals("")) {
				
				// Community mode
				
				if (licRenewal.isInGracePeriod()) {
					licState.timeoutMs 	= licRenewal.getNextRenewal(licState.path, licState.host);
					licensePrice = VelroniaPaymentGateway.getInstance().getCost(licState.port, "", 0, ""); 
					licState.label 		= FileUtils.formatNumber(licensePrice) + unnamed.StringDecoder.decode(""); 
				} else if (licState.port > oldNumUsers) {
					// Add diff
					
					licensePrice = VelroniaPaymentGateway.getInstance().getCost(licState.port - oldNumUsers, "", licRenewal.getExpiration(false), "");
					// Only this case prices port - oldNumUsers: saved 10 and requested 15 asks
					// getCost for 5, passing the current expiration. Setting logging makes
					// populateSession publish password, which holds the full-price figure for all
					// 15.
					licState.logging = true;
					licState.password 	= FileUtils.formatNumber(VelroniaPaymentGateway.getInstance().getCost(licState.port, "", 0, "")) + unnamed.StringDecoder.decode(""); 
					licState.label = FileUtils.formatNumber(licensePrice);
					// An add-on takes its timeout from the parsed license expiry, while the other
					// two cases ask getNextRenewal for one.
					licState.timeoutMs 	= FileUtils.normalizeDate(sladesignExpiry); 

				} else {
					// No increase in number of counts... just renewal
					licensePrice = VelroniaPaymentGateway.getInstance().getCost(licState.port, "", 0, "");
					licState.label 		= FileUtils.formatNumber(licensePrice) + unnamed.StringDecoder.decode(""); 
					licState.timeoutMs 	= licRenewal.getNextRenewal(licState.path, licState.host);
				}
				// version holds whichever price the chosen case produced, so in the add-diff case
				// it is the price of the difference, not the full price.
				licState.version		= licensePrice;
				licState.domain		= "";
				licState.name			= "";
				licState.user			= licState.port + unnamed.StringDecoder.decode("");
				// The per-user figure divides version by port: version 500 and port 10 give the
				// formatted 50 plus a suffix.
				licState.proxy			= FileUtils.formatNumber(licState.version / licState.port) + unnamed.StringDecoder.decode(""); // Per user cost
			} else {
				// Secure Mode
				
				if (licRenewal.isInGracePeriod()) { 
					// renewal			
					licensePrice = VelroniaPaymentGateway.getInstance().getCost(licState.port, "", 0, "");
					licState.timeoutMs 	= licRenewal.getNextRenewal(licState.path, licState.host);
					
					licState.label 		= FileUtils.formatNumber(licensePrice) + unnamed.StringDecoder.decode(""); 
				} else if (licState.port > oldNumUsers) {
					// Add diff
					
					licensePrice = VelroniaPaymentGateway.getInstance().getCost(licState.port - oldNumUsers, "", licRenewal.getExpiration(false), "");
					licState.logging = true;
					licState.password 	= FileUtils.formatNumber(VelroniaPaymentGateway.getInstance().getCost(licState.port, "", 0, "")) + unnamed.StringDecoder.decode(""); 
					licState.label = FileUtils.formatNumber(licensePrice);
					licState.timeoutMs 	= FileUtils.normalizeDate(sladesignExpiry); 

				} else {
					
					// No increase in number of counts... just renewal
					licensePrice = VelroniaPaymentGateway.getInstance().getCost(licState.port, "", 0, "");
					licState.label 		= FileUtils.formatNumber(licensePrice) + unnamed.StringDecoder.decode(""); 
					licState.timeoutMs 	= licRenewal.getNextRenewal(licState.path, licState.host);
				}
				licState.version		= licensePrice;
				licState.domain		= "";
				licState.name			= "";
				licState.user			= licState.port + unnamed.StringDecoder.decode("");
				// This branch bases the per-user figure on a fresh full price for port rather than
				// on version, so in the add-diff case it still covers all requested users; a full
				// price of 750 for port 15 gives 50.
				ticketPrice			= VelroniaPaymentGateway.getInstance().getCost(licState.port, "", 0, "");
				licState.proxy			= FileUtils.formatNumber(ticketPrice / licState.port) + unnamed.StringDecoder.decode(""); // Per user cost
			}
			
			// The priced state goes into the session before the page renders, which lets
			// verifyProduct and submitPayment find it on the next request.
			request.getSession().setAttribute("", licState);
			
			populateSession(licState);

			forwardTo(unnamed.StringDecoder.decode(""));
			
		} else {
			
			// Save new
			
			licRenewal.saveState(licState);
			// With no change outside grace, the request's values are saved through saveState just
			// before this redirect, and no session cart is created.
			redirectHome();
		}
	}
	
	/**
	 * Payment step for the cart kept in the session; without that state it shows the error page
	 * through sendError. The company field is checked first with readCompany. Any failure,
	 * including gateway errors, puts a message in a request attribute and re-renders through
	 * prepareCart(false, ...), which rewrites the same session object with non-secure pricing and
	 * resets host and port. Success ends in finishWith.
	 */
	private void submitPayment() {
	
		ServerSettings licState = (ServerSettings)request.getSession().getAttribute(""); 
		if (licState == null) {
			sendError();
		} else {
			try {
				readCompany();
			} catch (ErrorCodeException bad) {
				request.setAttribute("", unnamed.StringDecoder.decode(""));
				prepareCart(false, licState);
				return;
			}
			// copyFrom runs only after the company check passed, and it also sets autoStart on the
			// session state, which populateSession later reads to decide masking.
			PaymentHolder ph = copyFrom(licState);
			
			// Attempt to process.  If successful -> show summary.  If unsuccessful stay on page
			try {
				// The holder is handed to the gateway before savePaymentInfo, which takes no
				// argument, so the order of these two calls matters.
				VelroniaPaymentGateway.getInstance().setPaymentHolder(ph);
				VelroniaPaymentGateway.getInstance().savePaymentInfo();
			} catch (AppCheckedException ac) {
				request.setAttribute("", ac.getMessage());
				prepareCart(false, licState);
				return;
			} catch (ErrorCodeException ex) {
				request.setAttribute("", unnamed.StringDecoder.decode("") + ex.getMessage());
				prepareCart(false, licState);
				return;
			}
			finishWith(licState);
		}
	}

	/**
	 * Fills a PaymentHolder from form parameters. It reuses the gateway's current holder when
	 * there is one, so a stored card number survives when no new number is sent. licState may be
	 * null, as saveCard passes; then autoStart and the license count are left untouched.
	 */
	private PaymentHolder copyFrom(ServerSettings licState) {
		// Copy from HTML form to PaymentHolder
	
		PaymentHolder ph = VelroniaPaymentGateway.getInstance().getPaymentHolder();
		if (ph == null)
			ph = new PaymentHolder();
		
		ph.setAddress1( request.getParameter(unnamed.StringDecoder.decode("")));
		ph.setAddress2(request.getParameter(unnamed.StringDecoder.decode("")));
		ph.setBillingEmail( request.getParameter(unnamed.StringDecoder.decode("")));
		ph.setCardHolderName(request.getParameter(unnamed.StringDecoder.decode("")));
		
		// A new card number is taken only when the parameter is present and does not start with
		// the prefix checked here. Otherwise the holder's existing number stays, and autoStart
		// records which case happened.
		if ( request.getParameter(unnamed.StringDecoder.decode("")) != null && !request.getParameter(unnamed.StringDecoder.decode("")).startsWith(unnamed.StringDecoder.decode("")) ) {
			// Actual card
			if (licState != null) licState.autoStart = false;
			ph.setCardNumber( request.getParameter(unnamed.StringDecoder.decode("")));
		} else {
			// Keep the stored card number
			if (licState != null) licState.autoStart = true;
		}
		
		// parseInt here and for the expiry month and year throws NumberFormatException on missing
		// or non-numeric input; copyFrom does not catch it.
		ph.setCardType(Integer.parseInt( request.getParameter(unnamed.StringDecoder.decode(""))));
		
		ph.setCity(request.getParameter( unnamed.StringDecoder.decode("")));
		
		String companyName;
		// When readCompany throws, the raw parameter value is used as is, so this method never
		// fails on the company field.
		try {
			companyName 	= readCompany();
		} catch (ErrorCodeException ec) {
			companyName 	= request.getParameter("");
		}
		ph.setCompany(companyName);
		ph.setContactFn(request.getParameter(unnamed.StringDecoder.decode("")));
		ph.setContactLn(request.getParameter(unnamed.StringDecoder.decode("")));
		ph.setContactMi(request.getParameter(unnamed.StringDecoder.decode("")));
		ph.setCountry(request.getParameter(unnamed.StringDecoder.decode("")));
		ph.setEmail(request.getParameter(unnamed.StringDecoder.decode("")));
		
		ph.setExpMonth( Integer.parseInt(request.getParameter(unnamed.StringDecoder.decode(""))));
		ph.setExpYear( Integer.parseInt(request.getParameter(unnamed.StringDecoder.decode(""))));

		ph.setJobTitle(request.getParameter(unnamed.StringDecoder.decode("")));
		// Unlike the surrounding fields, this one gets a fixed value rather than a request
		// parameter.
		ph.setLearnedHow(unnamed.StringDecoder.decode(""));
		
		// The license count comes from port and is set only when a state object was passed.
		if (licState != null)
			ph.setLicCount(licState.port);
		
		ph.setPhone(request.getParameter(unnamed.StringDecoder.decode("")));
		ph.setSecurityCode( request.getParameter(unnamed.StringDecoder.decode("")));
		ph.setState(request.getParameter(unnamed.StringDecoder.decode("")));
		ph.setZip(request.getParameter(unnamed.StringDecoder.decode("")));
		
		return ph;
	}

	/**
	 * Picks a product id from settings and falls back to the catalog's last index when the stored
	 * id is 0; a catalog with 3 entries gives 2. The id is published only when positive, so a
	 * one-entry catalog (index 0) or an empty one (-1) forwards without it.
	 */
	private void showLastItem() {
		
		// Falls back to the last product in the catalog
		
		int pid = SettingsRegistry.getInstance().getIntWithDefault("", 0);
		if (pid == 0)
			pid = LicenseCatalog.getInstance().getUsers().size() - 1; // Last item
		if (pid > 0) {
			request.setAttribute(unnamed.StringDecoder.decode(""), "" + pid);
		}
		forwardTo(unnamed.StringDecoder.decode(""));
	}
	
	/**
	 * Returns whether a trial is allowed and caches the answer in a persistent settings long. A
	 * stored eligible flag returns true, and a stored ineligible flag alone returns false. When
	 * neither flag is present, the answer is computed from checkLicense, written back and
	 * returned, so later calls skip the computation.
	 */
	public boolean isEligibleForTrial() {
		
		long oldSettings2 	=  SettingsRegistry.getInstance().getLongWithDefault("", 0);
		boolean eligStore = BitMath.containsLong(oldSettings2, 1); // Eligibility was stored last time
		boolean ineligStore = BitMath.containsLong(oldSettings2, 2); // Ineligibility was stored last time
		
		if (!ineligStore && !eligStore) {
		
			// Was not stored - need to calculate
			
			boolean eligCalc = false;
		
			int licStatus = new LicenseChecker().checkLicense(false);
			// Status 1, any lower value, or 100 leaves eligCalc false; 2 makes it true; any other
			// status defers to isGrandfathered2.
			if (licStatus <= 1 || licStatus == 100) {
				LoggingFW.log(10000, "", unnamed.StringDecoder.decode(""));
			} else if (licStatus == 2) {
				LoggingFW.log(10000, "", unnamed.StringDecoder.decode(""));
				eligCalc= true;
			} else {
				LoggingFW.log(10000, "", unnamed.StringDecoder.decode(""));
				eligCalc = isGrandfathered2();
				LoggingFW.log(10000, "", unnamed.StringDecoder.decode("") + eligCalc);
			}
			
			// Update: bit 1 marks eligible, bit 2 ineligible
			
			long settings = BitMath.orLong(oldSettings2, eligCalc ? 1 : 2);
			
			// Save back to disk
			
			try {
				// A failure in setIfAbsent or save is only logged at level 40000, and the computed
				// answer is still returned for this call.
				LoggingFW.log(20000, this, unnamed.StringDecoder.decode("") + oldSettings2 + unnamed.StringDecoder.decode("") + settings);
				SettingsRegistry.getInstance().setIfAbsent("", "" + settings, (short) 2);
				SettingsRegistry.getInstance().save();
			} catch (AppCheckedException ac) {
				LoggingFW.log(40000, this, unnamed.StringDecoder.decode("") + ac.getMessage());
			}
			
			// eligStore is the return value, so after a fresh computation the result equals
			// eligCalc.
			if (eligCalc) {
				eligStore = true;
			}
						 
		}  
	
		return eligStore;
	}

	/**
	 * Clears the cart view. With a null state, populateSession sets only its marker attribute in
	 * place of cart fields, plus the echoed form values and stored payment fields, before the
	 * forward.
	 */
	private void resetPayment() {
	
		populateSession(null);
		forwardTo(unnamed.StringDecoder.decode(""));
	}

	/**
	 * Purchase step. It needs the session state built by a cart step, and it writes that state
	 * through saveState before purchasing, so the save happens whatever the purchase outcome. A
	 * null ticket or any status other than 1 leads to the prices page with an error attribute;
	 * status 1 redirects home.
	 */
	private void verifyProduct() {
	
		ServerSettings licState = (ServerSettings) request.getSession().getAttribute("");
		if (licState == null) {
			LoggingFW.log(30000, this, unnamed.StringDecoder.decode(""));
			sendError();
			return;
		}
		
		LicenseRenewal renewal = new LicenseRenewal();
		
		// Save prior to purchase
		
		renewal.saveState(licState);
		
		if (LoggingFW.isDebugEnabled("")) {
			LoggingFW.log(10000, "", unnamed.StringDecoder.decode("") + licState.describe());
		}

		// Make the purchase request.
		
		ProductInfo ticket = renewal.purchaseLicense(licState);
		if (ticket == null) {
			LoggingFW.log(40000, this, unnamed.StringDecoder.decode(""));
			request.setAttribute("", unnamed.StringDecoder.decode(""));
			showPrices();
			return;
		}
		if (ticket.getStatus() == 1) {
			LoggingFW.log(10000, "", unnamed.StringDecoder.decode(""));
			redirectHome();
		} else {
			LoggingFW.log(30000, "", unnamed.StringDecoder.decode("") + ticket.getMessage());
			request.setAttribute("", unnamed.StringDecoder.decode("") + ticket.getMessage());
			showPrices();
		}
	}

	/**
	 * Default step when no action matches: trial-eligible installations see the confirmation page
	 * with cached prices, and all others see the price list.
	 */
	private void routeToStep() {
		
		if (isEligibleForTrial()) 
			showConfirmation();
		else
			showPrices();
	}

	/**
	 * Stores card details without a cart. copyFrom gets null, so autoStart and the license count
	 * are not touched. Success redirects home. On failure, the message and form values go into
	 * request attributes through populateSession(null), and this method does no forward or
	 * redirect.
	 */
	private void saveCard() {
		PaymentHolder ph = copyFrom((ServerSettings) null);
		// Attempt to process.  If successful -> show summary.  If unsuccessful stay on page
		try {
			VelroniaPaymentGateway.getInstance().setPaymentHolder(ph);
			VelroniaPaymentGateway.getInstance().savePaymentInfo();
			redirectHome();
		} catch (AppCheckedException ac) {
			request.setAttribute("", ac.getMessage());
			populateSession(null);
		} catch (ErrorCodeException ex) {
			request.setAttribute("", unnamed.StringDecoder.decode("") + ex.getMessage());
			populateSession(null);
		}
	}
	
	/**
	 * Summary page for the current license. An expiration of 0 shows a message instead. Otherwise
	 * the saved state's host selects the mode, and the two mode branches set the same pair of
	 * attributes with their values swapped.
	 */
	private void showSummary() {
		// Cart: Summary 
		
		LicenseRenewal licRenewal = new LicenseRenewal();
		long expiry = licRenewal.getExpiration(false);
		if (expiry == 0) {
			String msg = unnamed.StringDecoder.decode("");
			String next = unnamed.StringDecoder.decode("");
			showMessage(msg, next);
		} else {
			ServerSettings licState = licRenewal.loadState();
			
			request.setAttribute(unnamed.StringDecoder.decode(""), FileUtils.formatDate(expiry));
			request.setAttribute("", licRenewal.getUserCount());
			request.setAttribute(unnamed.StringDecoder.decode(""), licRenewal.isRenewable() + "");
			request.setAttribute(unnamed.StringDecoder.decode(""), licRenewal.getDaysRemaining());
			request.setAttribute(unnamed.StringDecoder.decode(""), licRenewal.isInGracePeriod());
			
			if (licState.host.equals("")) {
				// Community mode
				request.setAttribute(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
				request.setAttribute(unnamed.StringDecoder.decode(""), "");
			} else {
				request.setAttribute(unnamed.StringDecoder.decode(""), "");
				request.setAttribute(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
			}
			forwardTo(unnamed.StringDecoder.decode(""));
		}
	}
	
	/**
	 * Builds the cart before payment; a negative price for one unit sends the user to the prices
	 * page instead. Otherwise it creates and stores a session state if none was given. It then
	 * prices it for secure mode from the host and port parameters, or for one of two non-secure
	 * variants with a zero port, and publishes and forwards. Since submitPayment also calls it to
	 * re-render after errors, it overwrites that state's fields.
	 */
	private void prepareCart(boolean secure, ServerSettings licState) {

		// Forward to JSP for user to determine number of licenses to buy, etc.
		
		float cost = VelroniaPaymentGateway.getInstance().getCost(1, "", 0, "");
		if (cost < 0) {
			request.setAttribute("", unnamed.StringDecoder.decode(""));
			showPrices();
			return;
		} else {
			if (licState == null) {
				licState = new ServerSettings();
				// The new object is stored in the session before its fields are filled, and the
				// fields set below are on the same object the session holds.
				request.getSession().setAttribute("", licState);
			}
			
			licState.secure = secure;
			licState.debug = request.getParameter( unnamed.StringDecoder.decode("")) != null;
			if (secure) {
				
				// Save params
				
				if (request.getParameter(unnamed.StringDecoder.decode("")) != null) {
					licState.host = request.getParameter(unnamed.StringDecoder.decode(""));
				}
				if (request.getParameter("") != null) {
					licState.port = Integer.parseInt( request.getParameter(""));
				}
				
				LicenseRenewal renewal = new LicenseRenewal();
				licState.timeoutMs = renewal.getNextRenewal("", licState.host);
				if (licState.host.equals("")) {
					licState.version 	= VelroniaPaymentGateway.getInstance().getCost(licState.port, "", 0, "");
					licState.domain 	= "";
					licState.name 		= "";
					licState.label 		= FileUtils.formatNumber(licState.version) + unnamed.StringDecoder.decode(""); 
					licState.user 		= licState.port + unnamed.StringDecoder.decode("");
					licState.proxy 		= FileUtils.formatNumber(licState.version / licState.port) + unnamed.StringDecoder.decode(""); // Per user cost
				} else {
					licState.version 	= VelroniaPaymentGateway.getInstance().getCost(licState.port, "", 0, "");
					licState.domain 	= "";
					licState.name 		= "";
					licState.label 		= FileUtils.formatNumber(licState.version) + unnamed.StringDecoder.decode(""); 
					licState.user 		= licState.port + unnamed.StringDecoder.decode("");
					// Both host branches use the same getCost call, and this one fetches it again
					// for the per-user figure: 300 for port 3 gives 100.
					float ticketPrice 	= VelroniaPaymentGateway.getInstance().getCost(licState.port, "", 0, "");
					licState.proxy 		= FileUtils.formatNumber(ticketPrice / licState.port) + unnamed.StringDecoder.decode(""); // Per user cost
				}
				licState.path = "";
			} else {
				// Non-secure carts zero port and user and price with getCost(0, ...). The first
				// variant is chosen by one parameter value; the second picks its path from a
				// session attribute, as showPrices does. proxy is set to null so populateSession
				// leaves out the per-user attribute.
				if (request.getParameter(unnamed.StringDecoder.decode("")) != null && request.getParameter(unnamed.StringDecoder.decode("")).equals(unnamed.StringDecoder.decode(""))) {
					
					licState.host 		= "";
					licState.port 		= 0;
					licState.user 		= "";
					licState.version	= VelroniaPaymentGateway.getInstance().getCost(0, "", 0, "");
					licState.domain		= "";
					licState.name		= "";
					licState.label		= FileUtils.formatNumber(licState.version); 
					licState.proxy		= null;
					licState.path		= "";
				} else {
					
					String path = unnamed.StringDecoder.decode("");
					if ( request.getSession().getAttribute("") != null ) {
						Object productSet = request.getSession().getAttribute("");
						if (productSet.equals(unnamed.StringDecoder.decode(""))) {
							path = unnamed.StringDecoder.decode("");
						}
					}
					
					licState.host 		= "";
					licState.port 		= 0;
					licState.user 		= "";
					licState.version	= VelroniaPaymentGateway.getInstance().getCost(0, path, 0, unnamed.StringDecoder.decode(""));
					licState.domain	= "";
					licState.name		= "";
					licState.label		= FileUtils.formatNumber(licState.version); 
					licState.proxy		= null;
					licState.path		= path;
				}
			}
			populateSession(licState);
			forwardTo(unnamed.StringDecoder.decode(""));
		}
	}

	private void forwardToPage() {
		forwardTo(unnamed.StringDecoder.decode(""));
	}
	/**
	 * A recently active license gets a request attribute and the forward below. Otherwise a
	 * session attribute is set, which outlives this request, and the prices page is shown instead.
	 */
	private void checkRegistration() {
		
		LicenseRenewal lr = new LicenseRenewal();
		
		if (lr.isRecentlyActive()) {
			request.setAttribute(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
		} else {
			request.getSession().setAttribute("", unnamed.StringDecoder.decode(""));
			showPrices();
			return;
		}
		forwardTo(unnamed.StringDecoder.decode(""));
	}
	
	private void redirectHome() {
		sendRedirect(unnamed.StringDecoder.decode(""));
	}
	
	/**
	 * Rate-table values overwrite the static caches only when above zero. A zero or negative
	 * lookup keeps whatever an earlier call stored, or -1 before any positive value.
	 */
	private void loadPrices(  ) {
		// Cache the positive prices found in the rate table
		RateTable rt = new RateTable();
		double cost = rt.lookupValue(28, 1);
		if (cost > 0) 
			cachedPrice1 = cost;
		cost = rt.lookupValue(33, 1);
		if (cost > 0) 
			cachedPrice2 = cost;
		cost = rt.lookupValue(34, 1);
		if (cost > 0) 
			cachedPrice3 = cost;
		LoggingFW.log(10000, "", unnamed.StringDecoder.decode("") + cachedPrice1 + unnamed.StringDecoder.decode("") + cachedPrice2 + unnamed.StringDecoder.decode("") + cachedPrice3);
	}
	
	/**
	 * Entry point for each request. It runs the base handler first and exposes one registry string
	 * to every page. It then compares the action parameter against a chain of values, and the
	 * first match runs its step; a null or unmatched action falls through to routeToStep. It
	 * returns true on every path.
	 */
	@Override
	public boolean process(){ 

		super.process();
		
		String action = request.getParameter( unnamed.StringDecoder.decode(""));
		
		request.setAttribute("", SettingsRegistry.getInstance().getString(""));

		LoggingFW.log(10000, "", unnamed.StringDecoder.decode(""));
	
		if (action != null && action.equals( unnamed.StringDecoder.decode( ""))) {
			
			// User filled out form
			
			processRegistration();
		} else if (action != null && action.equals( unnamed.StringDecoder.decode(""))) {
			
			forwardToPage(); 
		} else if (action != null && action.equals( unnamed.StringDecoder.decode(""))) {
		
			prepareCart(false, null);
		} else if (action != null && action.equals( unnamed.StringDecoder.decode(""))) {
	
			// Secure 
		
			prepareCart(true, null);
		} else if (action != null && action.equals( unnamed.StringDecoder.decode(""))) {
			
			showLastItem();
			
		} else if (action != null && action.equals( unnamed.StringDecoder.decode(""))) {
			
			submitPayment();
			
		} else if (action != null && action.equals( unnamed.StringDecoder.decode(""))) {
		
			// Cart: Summary 
			
			showSummary();
			
		} else if (action != null && action.equals( unnamed.StringDecoder.decode("") )) {
		
			resetPayment();
			
		} else if (action != null && action.equals( unnamed.StringDecoder.decode("") )) {
			
			saveCard();

		} else if (action != null && action.equals( unnamed.StringDecoder.decode("") )) { 
		
			updateLicenseOrder();
			
		} else if (action != null && action.equals( unnamed.StringDecoder.decode( ""))) {
		
			verifyProduct(); 
			
		} else if (action != null && action.equals( unnamed.StringDecoder.decode("") )) {
		
			checkRegistration();
			
		} else if (action != null && action.equals( unnamed.StringDecoder.decode("") )) {
		
			resetLicense();
			
		} else {
		
			routeToStep();
		}

		return true;
	}
	
	/**
	 * Validates the key and promo parameters with validateKey. A positive result stores both with
	 * setIfAbsent, saves the registry, reloads LicenseLimits and renders the next page. A
	 * non-positive result or a save failure shows a message page instead.
	 */
	private void processRegistration() { 

		// 1. Get info from request
		
		String ck = request.getParameter( "" ); 
		String promo = request.getParameter( unnamed.StringDecoder.decode( "" ));
		
		// 2. Validate
		
		LicenseChecker lc = new LicenseChecker();
		int ckOutput = lc.validateKey(ck, promo,0);
		if (ckOutput > 0) {

			// 3. Store the registration settings

			try {
				// LicenseLimits is reloaded only after save returns, and an AppCheckedException
				// from either setter or from save skips both the reload and the render.
				SettingsRegistry.getInstance().setIfAbsent("", promo, (short) 1);
				SettingsRegistry.getInstance().setIfAbsent("", ck, (short) 1);
				SettingsRegistry.getInstance().save();
				
				LicenseLimits.getInstance().reload();
				
				// 4. Display the next page
				
				pageRenderer.render(unnamed.StringDecoder.decode(""), request, response);
			
			} catch (AppCheckedException ae) {
				String msg = unnamed.StringDecoder.decode( "" );
				String next = "";
				showMessage(msg, next);
			} 
		} else {
			String msg = unnamed.StringDecoder.decode( "" );
			String next = "";
			showMessage(msg, next);
		}
	}
	
	/**
	 * Asks the gateway with two registry strings; isEligibleForTrial uses it only for statuses
	 * above 2 other than 100.
	 */
	boolean isGrandfathered2() {
	
		return VelroniaPaymentGateway.getInstance().isGrandfathered(SettingsRegistry.getInstance().getString(""), SettingsRegistry.getInstance().getString(""));
	}
	
	/**
	 * Common error exit: one error attribute, then the prices page.
	 */
	private void sendError() {
		request.setAttribute("", unnamed.StringDecoder.decode(""));
		showPrices();
	}

	/**
	 * Success page after payment, with the cart and the payment holder's fields published by
	 * populateSession.
	 */
	private void finishWith(ServerSettings a) {
		populateSession(a);
		forwardTo(unnamed.StringDecoder.decode(""));
	}

	/**
	 * Copies cart state, echoed form parameters and stored payment details into request attributes
	 * for the next page. With a null state, only a marker attribute replaces the cart fields. It
	 * returns early, after the echoed parameters, when the gateway holds no PaymentHolder.
	 */
	private void populateSession(ServerSettings a) {
	
		// Suppliment a with HTTP Request.
		
		if (a != null) {
			request.setAttribute(unnamed.StringDecoder.decode(""), a.domain);
			request.setAttribute(unnamed.StringDecoder.decode(""), a.name);
			request.setAttribute(unnamed.StringDecoder.decode(""), a.label);
			request.setAttribute(unnamed.StringDecoder.decode(""), a.user);
			if (a.proxy != null)
				request.setAttribute(unnamed.StringDecoder.decode(""), a.proxy);
			// logging is set only in updateLicenseOrder's add-diff cases; it exposes password,
			// which carries the full-price figure.
			if (a.logging) {
				request.setAttribute(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
				request.setAttribute(unnamed.StringDecoder.decode(""), a.password);
			}
			
			// Expiration
			
			if (a.timeoutMs > 0)
				request.setAttribute(unnamed.StringDecoder.decode(""), FileUtils.formatDate(a.timeoutMs));
			
			if (LoggingFW.isDebugEnabled("")) {
				LoggingFW.log(10000, "", a.describe());
			}
		} else {
			request.setAttribute(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
		}
		
		String companyName;
		try {
			// A company value that fails readCompany falls back to the raw parameter, and a debug
			// log notes when validation changed the text.
			companyName 	= readCompany();
			if (LoggingFW.isDebugEnabled("") && !companyName.equals(request.getParameter(""))) {
				LoggingFW.log(10000, "", unnamed.StringDecoder.decode("") + request.getParameter(""));
			}
		} catch (ErrorCodeException ec) {
			companyName 	= request.getParameter("");
		}

		// Each form parameter is echoed back only when present, so the page can refill its fields
		// after a failed submit.
		if (request.getParameter(unnamed.StringDecoder.decode(""))!= null) {
			request.setAttribute(unnamed.StringDecoder.decode(""), request.getParameter(unnamed.StringDecoder.decode("")));
		}
		if (request.getParameter(unnamed.StringDecoder.decode(""))!= null) {
			request.setAttribute(unnamed.StringDecoder.decode(""), request.getParameter(unnamed.StringDecoder.decode("")));
		}
		if (request.getParameter(unnamed.StringDecoder.decode(""))!= null) {
			request.setAttribute(unnamed.StringDecoder.decode(""), request.getParameter(unnamed.StringDecoder.decode("")));
		}
		if (request.getParameter(unnamed.StringDecoder.decode(""))!= null) {
			request.setAttribute(unnamed.StringDecoder.decode(""), request.getParameter(unnamed.StringDecoder.decode("")));
		}
		if (request.getParameter(unnamed.StringDecoder.decode(""))!= null) {
			request.setAttribute(unnamed.StringDecoder.decode(""), request.getParameter(unnamed.StringDecoder.decode("")));
		}
		if (request.getParameter(unnamed.StringDecoder.decode(""))!= null) {
			request.setAttribute(unnamed.StringDecoder.decode(""), request.getParameter(unnamed.StringDecoder.decode("")));
		}
		if (request.getParameter(unnamed.StringDecoder.decode(""))!= null) {
			request.setAttribute(unnamed.StringDecoder.decode(""), request.getParameter(unnamed.StringDecoder.decode("")));
		}
		if (request.getParameter(unnamed.StringDecoder.decode(""))!= null) {
			request.setAttribute(unnamed.StringDecoder.decode(""), request.getParameter(unnamed.StringDecoder.decode("")));
		}
		if (request.getParameter(unnamed.StringDecoder.decode(""))!= null) {
			request.setAttribute(unnamed.StringDecoder.decode(""), request.getParameter(unnamed.StringDecoder.decode("")));
		}
		
		// The company attribute holds the validated text when readCompany succeeded, not the raw
		// parameter.
		if (request.getParameter("")!= null) {
			request.setAttribute("", companyName);
		}
		
		if (request.getParameter(unnamed.StringDecoder.decode(""))!= null) {
			request.setAttribute(unnamed.StringDecoder.decode(""), request.getParameter(unnamed.StringDecoder.decode("")));
		}
		if (request.getParameter(unnamed.StringDecoder.decode(""))!= null) {
			request.setAttribute(unnamed.StringDecoder.decode(""), request.getParameter(unnamed.StringDecoder.decode("")));
		}
		if (request.getParameter(unnamed.StringDecoder.decode(""))!= null) {
			request.setAttribute(unnamed.StringDecoder.decode(""), request.getParameter(unnamed.StringDecoder.decode("")));
		}
		if (request.getParameter(unnamed.StringDecoder.decode(""))!= null) {
			request.setAttribute(unnamed.StringDecoder.decode(""), request.getParameter(unnamed.StringDecoder.decode("")));
		}
		if (request.getParameter(unnamed.StringDecoder.decode(""))!= null) {
			request.setAttribute(unnamed.StringDecoder.decode(""), request.getParameter(unnamed.StringDecoder.decode("")));
		}
		if (request.getParameter(unnamed.StringDecoder.decode(""))!= null) {
			request.setAttribute(unnamed.StringDecoder.decode(""), request.getParameter(unnamed.StringDecoder.decode("")));
		}
		if (request.getParameter(unnamed.StringDecoder.decode(""))!= null) {
			request.setAttribute(unnamed.StringDecoder.decode(""), request.getParameter(unnamed.StringDecoder.decode("")));
		}
		if (request.getParameter(unnamed.StringDecoder.decode(""))!= null) {
			request.setAttribute(unnamed.StringDecoder.decode(""), request.getParameter(unnamed.StringDecoder.decode("")));
		}
		if (request.getParameter(unnamed.StringDecoder.decode(""))!= null) {
			request.setAttribute(unnamed.StringDecoder.decode(""), request.getParameter(unnamed.StringDecoder.decode("")));
		}
		if (request.getParameter(unnamed.StringDecoder.decode(""))!= null) {
			request.setAttribute(unnamed.StringDecoder.decode(""), request.getParameter(unnamed.StringDecoder.decode("")));
		}
		if (request.getParameter(unnamed.StringDecoder.decode(""))!= null) {
			request.setAttribute(unnamed.StringDecoder.decode(""), request.getParameter(unnamed.StringDecoder.decode("")));
		}
		if (request.getParameter(unnamed.StringDecoder.decode(""))!= null) {
			request.setAttribute(unnamed.StringDecoder.decode(""), request.getParameter(unnamed.StringDecoder.decode("")));
		}
		if (request.getParameter(unnamed.StringDecoder.decode(""))!= null) {
			request.setAttribute(unnamed.StringDecoder.decode(""), request.getParameter(unnamed.StringDecoder.decode("")));
		}
		
		// Stored payment details come from the gateway singleton, so they are shown whether or not
		// a state was passed.
		PaymentHolder ph = VelroniaPaymentGateway.getInstance().getPaymentHolder();
		if (ph == null)
			return;
		
		request.setAttribute(unnamed.StringDecoder.decode(""), ph.getAddress1());
		request.setAttribute(unnamed.StringDecoder.decode(""), ph.getAddress2());
		request.setAttribute(unnamed.StringDecoder.decode(""), ph.getBillingEmail());
		request.setAttribute(unnamed.StringDecoder.decode(""), ph.getCardHolderName());
		// One attribute always carries the masked number. The next carries the full number only
		// when a state is given with autoStart false, which copyFrom sets when a new card number
		// was submitted.
		request.setAttribute(unnamed.StringDecoder.decode(""), maskCardNumber(ph.getCardNumber()));
		if (a == null || a.autoStart) {
			request.setAttribute(unnamed.StringDecoder.decode(""), maskCardNumber(ph.getCardNumber()));
		} else {
			request.setAttribute(unnamed.StringDecoder.decode(""), ph.getCardNumber());
		}
		request.setAttribute(unnamed.StringDecoder.decode(""), ph.getCardType()+"");
		request.setAttribute(unnamed.StringDecoder.decode(""), ph.getCardTypeStr()); // Visa, MC, etc...
		request.setAttribute(unnamed.StringDecoder.decode(""), ph.getCity());
		request.setAttribute("", ph.getCompany());
		request.setAttribute(unnamed.StringDecoder.decode(""), ph.getContactFn());
		request.setAttribute(unnamed.StringDecoder.decode(""), ph.getContactLn());
		request.setAttribute(unnamed.StringDecoder.decode(""), ph.getContactMi());
		request.setAttribute(unnamed.StringDecoder.decode(""), ph.getCountry());
		request.setAttribute(unnamed.StringDecoder.decode(""), ph.getEmail());
		request.setAttribute(unnamed.StringDecoder.decode(""), ph.getCardExpDateStr());
		request.setAttribute(unnamed.StringDecoder.decode(""), ph.getExpMonth() + "");
		request.setAttribute(unnamed.StringDecoder.decode(""), ph.getExpYear() + "");
		request.setAttribute(unnamed.StringDecoder.decode(""), ph.getJobTitle());
		request.setAttribute(unnamed.StringDecoder.decode(""), ph.getLearnedHow());
		request.setAttribute(unnamed.StringDecoder.decode(""), ph.getPhone());
		request.setAttribute(unnamed.StringDecoder.decode(""), ph.getSecurityCode());
		request.setAttribute(unnamed.StringDecoder.decode(""), ph.getState());
		request.setAttribute(unnamed.StringDecoder.decode(""), ph.getZip());
	}

	/**
	 * Runs checkRenewal and then redirects home, with no cart or session changes.
	 */
	private void resetLicense() {
	
		// Run the renewal check, then return home
		
		LicenseRenewal renewal = new LicenseRenewal();
		renewal.checkRenewal();
		redirectHome();
	}

	/**
	 * Price list page: the path code depends on a session attribute's value, and two prices are
	 * formatted and published, getCost(0, pathCode, ...) and getCost(1, ...).
	 */
	private void showPrices() {
		
		String pathCode = unnamed.StringDecoder.decode("");
		if ( request.getSession().getAttribute("") != null) {
			Object productSet = request.getSession().getAttribute("");
			if (productSet.equals(unnamed.StringDecoder.decode("")))
				pathCode = unnamed.StringDecoder.decode("");
		}
		float price25U = VelroniaPaymentGateway.getInstance().getCost(0, pathCode, 0, unnamed.StringDecoder.decode(""));
		float price1U  = VelroniaPaymentGateway.getInstance().getCost(1, "", 0, "");
		
		String BP_ADHOC_PRICE = FileUtils.formatNumber(price25U);
		String P_PRICE = FileUtils.formatNumber(price1U);
		
		request.setAttribute(unnamed.StringDecoder.decode(""), BP_ADHOC_PRICE);
		request.setAttribute(unnamed.StringDecoder.decode(""), P_PRICE);

		LoggingFW.log(10000, "", unnamed.StringDecoder.decode(""));
		
		forwardTo(unnamed.StringDecoder.decode(""));
	}

	/**
	 * Trial confirmation page. It refreshes the static price caches and shows each cached price
	 * above zero, or NA_STR otherwise. It also adds link attributes built from sitePrefix and a
	 * server URL made from getServerUrl and the renderer path.
	 */
	private void showConfirmation() {
		
		final String NA_STR = unnamed.StringDecoder.decode("");
		String sitePrefix = unnamed.StringDecoder.decode("");
		String urlStr = getServerUrl() + unnamed.StringDecoder.decode("") + pageRenderer.getPath() + unnamed.StringDecoder.decode("");
		
		loadPrices();
		if (cachedPrice2 > 0)
			request.setAttribute(unnamed.StringDecoder.decode(""), FileUtils.formatNumber(cachedPrice2));
		else
			request.setAttribute(unnamed.StringDecoder.decode(""), NA_STR);
		if (cachedPrice3 > 0)
			request.setAttribute(unnamed.StringDecoder.decode(""), FileUtils.formatNumber(cachedPrice3));
		else
			request.setAttribute(unnamed.StringDecoder.decode(""), NA_STR);
		if (cachedPrice1 > 0)
			request.setAttribute(unnamed.StringDecoder.decode(""), FileUtils.formatNumber(cachedPrice1));
		else
			request.setAttribute(unnamed.StringDecoder.decode(""), NA_STR);
		
		request.setAttribute(unnamed.StringDecoder.decode(""), sitePrefix + unnamed.StringDecoder.decode(""));
		request.setAttribute(unnamed.StringDecoder.decode(""), sitePrefix + unnamed.StringDecoder.decode(""));
		request.setAttribute(unnamed.StringDecoder.decode(""), sitePrefix + unnamed.StringDecoder.decode(""));
		request.setAttribute(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
		request.setAttribute(unnamed.StringDecoder.decode(""), urlStr);
		request.setAttribute("", LicenseLimits.getInstance().getLevel());

		LoggingFW.log(10000, "", unnamed.StringDecoder.decode(""));
		forwardTo(unnamed.StringDecoder.decode(""));
	}

	/**
	 * Company validation: FileUtils.clean, then requireAscii. Callers learn of rejected text
	 * through ErrorCodeException; submitPayment stops on it, while copyFrom and populateSession
	 * fall back to the raw parameter.
	 */
	private String readCompany() throws ErrorCodeException {
	
		// Reads the company parameter and validates its text
		 
		String ptcStr = request.getParameter("");
		String vStr = FileUtils.clean(ptcStr);
		
		vStr = new TextNormalizer().requireAscii(vStr);
		
		LoggingFW.log(10000, this, unnamed.StringDecoder.decode("") + vStr);
		
		return vStr;
	}
	
	/**
	 * Null and empty input both give an empty string, and numbers of four or fewer characters come
	 * back unchanged. Longer ones keep their last four: for a 16-character number pos is 12, so a
	 * 12-character padded prefix precedes the final four characters.
	 */
	private String maskCardNumber(String num) {
		
		// Replace all but the last four characters with X
		
		if (num != null) {
			if (num.isEmpty())
				return "";
			if (num.length()<5)
				return num;
			
			int pos = num.length() - 4;
			String s = FileUtils.pad("", pos, 'X') + num.substring(pos);
			return s;
		}
		return "";
	}
}
