/*
 * Drives a license purchase and renewal web flow: handleRequest reads one dispatch parameter and
 * routes to a step that fills a PurchaseActionState with the JSP page to forward to or with an
 * error response. State kept between requests lives in the HTTP session: a RenewalRequest holder
 * under PurchHolder or ForcedRenewalHolder, a support-contract marker, and an info message for
 * after a redirect. Prices come from PaymentService and RenewalManager. Card and contact details
 * are built into a ScanReport, stored and committed through PaymentService, and copied back into
 * request attributes so the forms can be pre-filled.
 */
package com.velronia.xeams.webfront.servlet.helper;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AsciiNormalizer;
import com.velronia.commons.util.BitUtils;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.spamcheck.LicenseInfo;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.renewal.RenewalManager;
import com.velronia.xeams.renewal.RenewalRequest;
import com.velronia.xeams.util.LicenseManager2;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * One helper is built per request, and handleRequest is its entry point; every other method is
 * private or package-level and works on the same request.
 */
public class PurchaseFlowHelper {
	private static final String loggerName = "BuyingXeams";
	private static final String emptyValue = "";
	/**
	 * Every method reads parameters and writes attributes, including session attributes, through
	 * this field.
	 */
	HttpServletRequest request;
	private static final String purchHolderAttr = "PurchHolder";
	private static final String forcedRenewalHolderAttr = "ForcedRenewalHolder";

	/**
	 * Marks the current session for Support Contract purchase and shows the support contract page
	 * 
	 * @param state
	 */
	private void showSupportContractPage(PurchaseActionState state) {
		// The session marker is read by showPurchaseOptions, showPurchaseReview, preparePurchase
		// and buildPaymentInfo. Once set, it sends later option requests to this page until
		// checkRenewalStatus removes it after a successful renewal.
		request.getSession().setAttribute("PurchasingSupportContract", StringDecoder.decode(""));
		state.page = "PurchaseYearlySupportForCE.jsp";
		state.forward = true;
	}

	/**
	 * Only a non-blank rule name, which buildPaymentInfo fills from the promoCode parameter,
	 * triggers a check. The resulting client stays on h.paymentInfo so formatAmountMessage can
	 * later read its result code, flag and score. A blank or null code leaves any earlier
	 * paymentInfo in place.
	 */
	private void applyPromoCode(com.velronia.spamcheck.ScanReport p, RenewalRequest h) {
		if (p.getRuleName() != null && p.getRuleName().trim().length() != 0) {
			String promoCode = p.getRuleName();
			h.paymentInfo = new com.velronia.spamcheck.SpamCheckClient(39);
			h.paymentInfo.check(promoCode);
		}
	}

	/**
	 * Handles the submitted purchase form
	 * 
	 * @param state
	 */
	private void submitPurchase(PurchaseActionState state) {
		// Without the holder that preparePurchase stores in the session, there is no user count or
		// cost to submit, so the user is sent back to the options page.
		RenewalRequest h = (RenewalRequest) request.getSession().getAttribute(purchHolderAttr);
		if (h == null) {
			redirectWithoutHolder(state);
			return;
		}
		try {
			// sanitizeCompany is used here only as a check; its result is discarded and
			// buildPaymentInfo sanitizes again. On failure the payment page is rebuilt from the
			// same holder with an error attribute set.
			sanitizeCompany(request.getParameter("company"));
		} catch (VelroniaException ex) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			preparePurchase(state, h);
			return;
		}
		// buildPaymentInfo also sets h.enabled depending on whether a new card number was typed,
		// which decides masking when the review page is rendered.
		com.velronia.spamcheck.ScanReport p = buildPaymentInfo(h);

		// apply promo code
		applyPromoCode(p, h);

		// store and then commit must both succeed before the flow moves on. On either failure the
		// payment page is shown again with the holder unchanged, so the user can correct the
		// input.
		try {
			com.velronia.spamcheck.PaymentService.getInstance().store(p);

			// commit data to the store
			com.velronia.spamcheck.PaymentService.getInstance().commit();
		} catch (InvalidInputException ex) {
			request.setAttribute(StringDecoder.decode(""), ex.getMessage());
			preparePurchase(state, h);
			return;
		} catch (VelroniaException ex) {
			// Other VelroniaException messages get a decoded prefix, while the
			// InvalidInputException branch shows its message alone.
			request.setAttribute(StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(ex.getMessage()).toString());
			preparePurchase(state, h);
			return;
		}

		// When this parameter equals "1", the purchase ends here. The holder leaves the session,
		// so a repeated submit goes back to the options page, and only an info message is stored;
		// no page is set on state.
		if (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals("1")) {
			request.getSession().removeAttribute(purchHolderAttr);
			setInfoMessage(state, StringDecoder.decode(""));
			return;
		}
		showPurchaseReview(state, h);
	}

	/**
	 * Reuses the payment record already held by PaymentService, so fields not set below keep their
	 * stored values; a new record is made only when none exists. Integer.parseInt on ccType,
	 * expMonth and expYear throws NumberFormatException when those parameters are missing or not
	 * numeric, and nothing here catches it.
	 */
	private com.velronia.spamcheck.ScanReport buildPaymentInfo(RenewalRequest h) {
		com.velronia.spamcheck.ScanReport p = com.velronia.spamcheck.PaymentService.getInstance().getPaymentInfo();
		if (p == null) {
			p = new com.velronia.spamcheck.ScanReport();
		}
		p.setDateText(request.getParameter("address1"));
		p.setOrigin(request.getParameter("address2"));
		p.setCategory(request.getParameter("bemail"));
		p.setMailbox(request.getParameter("ccName"));
		// A card number that does not start with the decoded prefix is taken as newly entered: it
		// replaces the stored one and h.enabled becomes false, so copyHolderToRequest shows it
		// unmasked. Otherwise the stored number stays and h.enabled becomes true, which makes the
		// display masked. h is null when called from completePurchase, so the flag is skipped
		// there.
		if (request.getParameter("ccNumber") != null && !request.getParameter("ccNumber").startsWith(StringDecoder.decode(""))) {
			if (h != null) {
				h.enabled = false;
			}
			p.setSender(request.getParameter("ccNumber"));
		} else {
			if (h != null) {
				h.enabled = true;
			}
		}
		p.setKind(Integer.parseInt(request.getParameter("ccType")));// Credit card type
		p.setRecipient(request.getParameter("city"));
		// A sanitize failure is not an error here; the raw parameter is used instead, unlike
		// submitPurchase, which rejects it.
		String company = null;
		try {
			company = sanitizeCompany(request.getParameter("company"));
		} catch (VelroniaException ex) {
			company = request.getParameter("company");
		}
		// Support-contract purchases are recorded by appending "-SuppCont" to the company, so a
		// name X is stored as X-SuppCont.
		if (request.getSession().getAttribute("PurchasingSupportContract") != null) {
			// This is for support contract
			company = new StringBuilder(String.valueOf(company)).append("-SuppCont").toString();
		}
		p.setNote(company);
		p.setLabel(request.getParameter("contactFN"));
		p.setSignature(request.getParameter("contactLN"));
		p.setExtra(request.getParameter("contactMI"));

		p.setSummary(request.getParameter("country"));
		p.setLanguage(request.getParameter("email"));
		p.setSequence(Integer.parseInt(request.getParameter("expMonth")));
		p.setRevision(Integer.parseInt(request.getParameter("expYear")));
		p.setSubject(request.getParameter("jTitle"));
		p.setAuthor(StringDecoder.decode(""));
		p.setRuleName(request.getParameter("promoCode"));
		// The user count comes from the holder, not from the form; with a null holder the stored
		// priority is left as it was.
		if (h != null) {
			p.setPriority(h.userCount);
		}
		p.setDomain(request.getParameter("phone"));
		p.setHash(request.getParameter("secCode"));
		p.setMessageId(request.getParameter("state"));
		p.setBucket(request.getParameter("zip"));
		return p;
	}

	/**
	 * Saves the renewal flags and submits the renewal
	 * 
	 * @param state
	 */
	private void checkRenewalStatus(PurchaseActionState state) {
		// The holder built by preparePurchase carries the renewal choices; without it nothing can
		// be submitted.
		RenewalRequest h = (RenewalRequest) request.getSession().getAttribute(purchHolderAttr);
		if (h == null) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			redirectWithoutHolder(state);
			return;
		}

		// Flags are saved before submitRenewal runs, so they persist even when the submission
		// returns null or a failure.
		RenewalManager m = new RenewalManager();
		m.saveRenewalFlags(h);

		if (LoggingFW.isDebugEnabled(loggerName)) {
			LoggingFW.log(10000, loggerName, new StringBuilder(StringDecoder.decode("")).append(h.describe()).toString());
		}

		LicenseInfo lic = null;
		// A null license means no answer was obtained, and the user is returned to the options
		// page with an error attribute.
		lic = m.submitRenewal(h);
		if (lic == null) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showPurchaseOptions(state);
			return;
		}

		// Type 1 is the success case. On success the support-contract marker is cleared, so later
		// option requests show the regular menu again, and the message is kept in the session for
		// after a redirect. Any other type shows the license description as the error.
		if (lic.getType() == 1) {
			// Renewal successful
			request.getSession().removeAttribute("PurchasingSupportContract");
			LoggingFW.log(10000, loggerName, StringDecoder.decode(""));
			setInfoMessage(state, StringDecoder.decode(""));
		} else {
			// Renewal failed
			LoggingFW.log(30000, loggerName, new StringBuilder(StringDecoder.decode("")).append(lic.getDescription())
					.toString());
			request.setAttribute(StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(lic
					.getDescription()).toString());
			showPurchaseOptions(state);
		}
	}

	/**
	 * Removes HTML encoding from the company name and converts it to ASCII
	 * 
	 * @param com
	 * @return the converted company name
	 */
	private String sanitizeCompany(String com) throws VelroniaException {
		// Callers treat a thrown VelroniaException as an invalid company: submitPurchase re-shows
		// the payment page, while buildPaymentInfo and copyHolderToRequest fall back to the raw
		// parameter.
		String company = TGlob.unencodeForHtml(com);

		company = new AsciiNormalizer().toAscii(company);
		LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(company).toString());
		return company;
	}

	PurchaseFlowHelper(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * Copies values from h and saved credit card information to the current request object, so that values can be pre-populated on the HTML form
	 * 
	 * @param h
	 */
	void copyHolderToRequest(RenewalRequest h) {
		// Attributes are written in three passes, and later passes overwrite earlier ones for the
		// same keys: first the holder's prices and labels, then any submitted form parameters,
		// then the payment record held by PaymentService. When a stored record exists, its values
		// replace what was just typed. A null holder only sets one marker attribute in the first
		// pass.
		String company = null;
		if (h != null) {
			// formatAmountMessage may call h.applyPayment, so it runs first and the copies below
			// see the holder after any change that call makes.
			formatAmountMessage(h);

			request.setAttribute(StringDecoder.decode(""), h.email);
			request.setAttribute(StringDecoder.decode(""), h.message);

			request.setAttribute(StringDecoder.decode(""), h.productCode);
			request.setAttribute(StringDecoder.decode(""), h.region);

			if (h.note != null) {
				request.setAttribute(StringDecoder.decode(""), h.note);
			}

			// renewed is set only by the prorated branches of preparePurchase; the label then
			// holds the formatted full cost for the user count.
			if (h.renewed) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute(StringDecoder.decode(""), h.label);
			}

			// With no expiry stored, which is the case for a holder that was never priced, no date
			// attribute is set.
			if (h.expiryDate > 0) {
				request.setAttribute(StringDecoder.decode(""), TGlob.formatDateOnly(h.expiryDate));
			}

			if (LoggingFW.isDebugEnabled(loggerName)) {
				LoggingFW.log(10000, loggerName, h.describe());
			}
		} else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		try {
			// The sanitized name is what gets displayed; the debug log records the raw value only
			// when sanitizing changed it.
			company = sanitizeCompany(request.getParameter("company"));
			if (LoggingFW.isDebugEnabled(loggerName)) {
				if (!company.equals(request.getParameter("company"))) {
					LoggingFW.log(10000, loggerName, new StringBuilder(StringDecoder.decode("")).append(request.getParameter("company")).toString());
				}
			}
		} catch (VelroniaException ex) {
			company = request.getParameter("company");
		}

		if (request.getParameter("address1") != null) {
			request.setAttribute("address1", request.getParameter("address1"));
		}
		if (request.getParameter("address2") != null) {
			request.setAttribute("address2", request.getParameter("address2"));
		}
		if (request.getParameter("bemail") != null) {
			request.setAttribute("bemail", request.getParameter("bemail"));
		}
		if (request.getParameter("ccName") != null) {
			request.setAttribute("ccName", request.getParameter("ccName"));
		}
		if (request.getParameter("ccNumber") != null) {
			request.setAttribute("ccNumber", request.getParameter("ccNumber"));
		}
		if (request.getParameter("ccNumber") != null) {
			request.setAttribute(StringDecoder.decode(""), request.getParameter("ccNumber"));
		}
		if (request.getParameter("ccType") != null) {
			request.setAttribute("ccType", request.getParameter("ccType"));
		}
		if (request.getParameter(StringDecoder.decode("")) != null) {
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
		}
		if (request.getParameter("city") != null) {
			request.setAttribute("city", request.getParameter("city"));
		}
		// The company attribute shows the sanitized name passed through formatForDisplay, not the
		// raw parameter that the null check looks at.
		if (request.getParameter("company") != null) {
			request.setAttribute("company", LicenseManager2.getInstance().formatForDisplay(company));
		}
		if (request.getParameter("contactFN") != null) {
			request.setAttribute("contactFN", request.getParameter("contactFN"));
		}
		if (request.getParameter("contactLN") != null) {
			request.setAttribute("contactLN", request.getParameter("contactLN"));
		}
		if (request.getParameter("contactMI") != null) {
			request.setAttribute("contactMI", request.getParameter("contactMI"));
		}
		if (request.getParameter("country") != null) {
			request.setAttribute("country", request.getParameter("country"));
		}
		if (request.getParameter("email") != null) {
			request.setAttribute("email", request.getParameter("email"));
		}
		if (request.getParameter("expMonth") != null) {
			request.setAttribute("expMonth", request.getParameter("expMonth"));
		}
		if (request.getParameter("expYear") != null) {
			request.setAttribute("expYear", request.getParameter("expYear"));
		}

		if (request.getParameter("jTitle") != null) {
			request.setAttribute("jTitle", request.getParameter("jTitle"));
		}
		if (request.getParameter("learnedHow") != null) {
			request.setAttribute("learnedHow", request.getParameter("learnedHow"));
		}
		if (request.getParameter("phone") != null) {
			request.setAttribute("phone", request.getParameter("phone"));
		}
		if (request.getParameter("secCode") != null) {
			request.setAttribute("secCode", request.getParameter("secCode"));
		}
		if (request.getParameter("state") != null) {
			request.setAttribute("state", request.getParameter("state"));
		}
		if (request.getParameter("zip") != null) {
			request.setAttribute("zip", request.getParameter("zip"));
		}

		// Without a stored payment record, the form keeps the submitted values from the pass
		// above.
		com.velronia.spamcheck.ScanReport p = com.velronia.spamcheck.PaymentService.getInstance().getPaymentInfo();
		if (p == null) {
			return;
		}

		request.setAttribute("address1", p.getDateText());
		request.setAttribute("address2", p.getOrigin());

		request.setAttribute("bemail", p.getCategory());

		request.setAttribute("ccName", p.getMailbox());
		request.setAttribute("ccNumber", p.getSender());
		// Masking applies when there is no holder or when the stored number was kept (h.enabled
		// true); a number just typed in this flow is shown as entered.
		if (h == null || h.enabled) {
			request.setAttribute(StringDecoder.decode(""), maskCardNumber(p.getSender()));
		} else {
			request.setAttribute(StringDecoder.decode(""), p.getSender());
		}

		// Numeric fields become strings, matching the string values copied from parameters above.
		request.setAttribute("ccType", new StringBuilder().append(p.getKind()).toString());
		request.setAttribute(StringDecoder.decode(""), p.getCardField());

		request.setAttribute("city", p.getRecipient());
		request.setAttribute("company", LicenseManager2.getInstance().formatForDisplay(p.getNote()));

		request.setAttribute("contactFN", p.getLabel());
		request.setAttribute("contactLN", p.getSignature());
		request.setAttribute("contactMI", p.getExtra());
		request.setAttribute("country", p.getSummary());

		request.setAttribute("email", p.getLanguage());
		request.setAttribute(StringDecoder.decode(""), p.formatSequenceKey());
		request.setAttribute("expMonth", new StringBuilder().append(p.getSequence()).toString());
		request.setAttribute("expYear", new StringBuilder().append(p.getRevision()).toString());

		request.setAttribute("jTitle", p.getSubject());
		request.setAttribute("learnedHow", p.getAuthor());
		request.setAttribute("phone", p.getDomain());
		// promoCode is the only field whose stored null does not overwrite a submitted value.
		if (p.getRuleName() != null) {
			request.setAttribute("promoCode", p.getRuleName());
		}
		request.setAttribute("secCode", p.getHash());

		request.setAttribute("state", p.getMessageId());
		request.setAttribute("zip", p.getBucket());
	}

	/**
	 * Sets an error message and shows the purchase options page when no purchase holder is in the session
	 * 
	 * @param state
	 */
	private void redirectWithoutHolder(PurchaseActionState state) {
		// Shared by submitPurchase and checkRenewalStatus when the session holds no
		// RenewalRequest.
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		showPurchaseOptions(state);
	}

	/**
	 * Displays Purchase Review page
	 * 
	 * @param state
	 * @param h
	 */
	private void showPurchaseReview(PurchaseActionState state, RenewalRequest h) {

		copyHolderToRequest(h);

		// A further decoded attribute is added only for support-contract purchases, so the review
		// page can tell them apart.
		if (request.getSession().getAttribute("PurchasingSupportContract") != null) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		state.page = "PurchaseReview.jsp";
		state.forward = true;
	}

	/**
	 * Stores the info message in the session so that it can be displayed after a redirect
	 * 
	 * @param state
	 * @param msg
	 */
	private void setInfoMessage(PurchaseActionState state, String msg) {
		// Null or empty messages leave any earlier message in the session untouched; state is not
		// used.
		if (msg != null && msg.length() > 0) {
			request.getSession().setAttribute("infoMsgAfterRedirect", msg);
		}
	}

	/**
	 * Only the first branch whose decoded token equals the dispatch parameter runs. A null
	 * parameter or an unknown value falls through to the purchase options page. Every branch
	 * returns the same state object, filled in by the chosen step.
	 */
	HandlerResponse handleRequest() {
		String sendback = request.getParameter(emptyValue);

		PurchaseActionState state = new PurchaseActionState(request);

		if (sendback != null && sendback.equals(StringDecoder.decode(""))) {
			// Purchase options
			preparePurchase(state, null);
			return state;
		}

		// The forced-renewal holder is whatever preparePurchase saved under ForcedRenewalHolder;
		// if there is none, preparePurchase receives null and creates a new holder.
		if (sendback != null && sendback.equals(StringDecoder.decode(""))) {
			// Purchase options for the holder of a forced renewal
			preparePurchase(state, (RenewalRequest) request.getSession().getAttribute(forcedRenewalHolderAttr));
			return state;
		}

		if (sendback != null && sendback.equals(StringDecoder.decode(""))) {
			// Submit purchase
			submitPurchase(state);
			return state;
		}

		if (sendback != null && sendback.equals(StringDecoder.decode(""))) {
			// Complete purchase
			completePurchase(state);
			return state;
		}

		if (sendback != null && sendback.equals(StringDecoder.decode(""))) {
			// Submit renewal
			checkRenewalStatus(state);
			return state;
		}

		if (sendback != null && sendback.equals(StringDecoder.decode(""))) {
			// Execute auto-renew
			handleAutoRenew(state);
			return state;
		}

		if (sendback != null && sendback.equals(StringDecoder.decode(""))) {
			// Support contract page
			showSupportContractPage(state);
			return state;
		}

		showPurchaseOptions(state);
		return state;
	}

	/**
	 * Prepares the holder with the license type, user count and cost, and displays the payment page
	 * 
	 * @param state
	 * @param h
	 * @see #sanitizeCompany(String)
	 */
	private void preparePurchase(PurchaseActionState state, RenewalRequest h) {

		// A negative price for a single user is taken as a failed price lookup. The error text
		// then depends on a system property parsed as a number and compared with 1.8, and the flow
		// returns to the options page without touching the holder.
		if (com.velronia.spamcheck.PaymentService.getInstance().getCost(1, emptyValue, 0L, emptyValue) < 0) {
			String errorText = StringDecoder.decode("");
			float version = Float.parseFloat(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
			if (version < 1.8F) {
				errorText = StringDecoder.decode("");
			}
			request.setAttribute(StringDecoder.decode(""), errorText);
			showPurchaseOptions(state);
			return;
		}

		// A holder is created and stored in the session only when none is passed in, so a
		// forced-renewal holder is updated in place.
		if (h == null) {
			h = new RenewalRequest();
			request.getSession().setAttribute(purchHolderAttr, h);
		}
		h.active = true;

		h.autoRenew = request.getParameter(StringDecoder.decode("")) != null;

		if (request.getParameter(StringDecoder.decode("")) != null) {
			h.licenseType = request.getParameter(StringDecoder.decode(""));
		}
		// The user count keeps its previous value when the parameter is absent; a non-numeric
		// value throws NumberFormatException.
		if (request.getParameter(emptyValue) != null) {
			h.userCount = Integer.parseInt(request.getParameter(emptyValue));
		}
		// Counts below 1 are not priced, and the options page is shown instead.
		if (h.userCount < 1) {
			showPurchaseOptions(state);
			return;
		}

		boolean specialLicense = LicenseManager2.getInstance().isSpecialLicense();
		int currentUserCount = 0; // Number of licenses already enabled
		long expiry = 0;
		boolean prorateLicenses = false;
		RenewalManager m = new RenewalManager();
		currentUserCount = LicenseManager2.getInstance().getUserCount();
		// A new term with a new expiry is priced in four cases: the form asks for it with "1", the
		// renewal window is open, license text differs from emptyValue, or the license is special.
		// Otherwise the current license is being extended in users: the existing expiry is kept
		// and later used to prorate.
		if ((request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode(""))
				.equals("1")) || m.isRenewalWindowOpen(true) || !LicenseManager2.getInstance().getLicenseText(false).equals(emptyValue)
				|| specialLicense) {
			h.expiryDate = m.computeNewExpiry(h.licenseType);
		} else {
			h.expiryDate = m.getExpiryTime(false);

			expiry = h.expiryDate;

			// Reducing below the number of users already licensed is refused with an error.
			if (currentUserCount > h.userCount) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				showPurchaseOptions(state);
				return;
			}

			prorateLicenses = true;
			// Equal counts mean there is nothing to buy. A request rebuilt from the saved renewal
			// state replaces both session holders, and its auto-renew flag is saved only if it
			// changed. A note with the expiry date, plus the new flag when it changed, is shown on
			// the options page.
			if (LicenseManager2.getInstance().getUserCount() == h.userCount) {
				// User count is unchanged; only the auto-renew flag may need updating
				m = new RenewalManager();
				RenewalRequest reqReset = m.buildRequest();
				String currentNote = StringDecoder.decode("");
				String noteWithDate = new StringBuilder(StringDecoder.decode("")).append(TGlob.formatDateOnly(expiry)).append(StringDecoder.decode(""))
						.toString();
				currentNote = new StringBuilder(String.valueOf(currentNote)).append(StringDecoder.decode("")).toString();
				if (reqReset.autoRenew != h.autoRenew) {
					reqReset.autoRenew = h.autoRenew;
					m.saveRenewalFlags(reqReset);
					currentNote = new StringBuilder(String.valueOf(noteWithDate)).append(StringDecoder.decode("")).append(
							reqReset.autoRenew ? StringDecoder.decode("") : StringDecoder.decode("")).append(
							StringDecoder.decode("")).append(currentNote).toString();
				} else {
					currentNote = new StringBuilder(String.valueOf(noteWithDate)).append(currentNote).toString();
				}
				request.setAttribute(StringDecoder.decode(""), currentNote);

				request.getSession().setAttribute(forcedRenewalHolderAttr, reqReset);

				request.getSession().setAttribute(purchHolderAttr, reqReset);
				showPurchaseOptions(state);
				return;
			}
		}
		if (prorateLicenses && !m.isMonthlyBilling() && h.licenseType.equals(emptyValue)) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			h.licenseType = emptyValue;
		}

		// The two pricing branches differ in their term labels and in the proration divisor: this
		// one divides by 30, the other by 365.
		if (h.licenseType.equals(emptyValue)) {
			h.cost = com.velronia.spamcheck.PaymentService.getInstance().getCost(h.userCount, emptyValue, expiry, emptyValue);
			h.productCode = new StringBuilder(String.valueOf(TGlob.formatCurrency(h.cost))).append(StringDecoder.decode("")).toString();

			if (prorateLicenses && expiry > 0) {
				// Charge only the additional users for the days remaining until expiry
				long daysLeft = TGlob.daysLeftFromToday(new Date(expiry));

				float yearlyCost = com.velronia.spamcheck.PaymentService.getInstance().getCost(h.userCount, emptyValue, 0L, emptyValue);
				// The full cost for all users is spread per user per day and charged only for the
				// added users over the days left. Example: cost 30 for 10 users, 15 days left and
				// 8 users today gives 30/30/10 = 0.1, times 15 = 1.5, times 2 = 3.0.
				h.cost = (yearlyCost / 30.0F / h.userCount) * daysLeft * (h.userCount - currentUserCount);
				h.renewed = true;

				h.label = new StringBuilder(String.valueOf(TGlob.formatCurrency(com.velronia.spamcheck.PaymentService.getInstance().getCost(h.userCount,
						emptyValue, 0L, emptyValue)))).append(StringDecoder.decode("")).toString();
				h.productCode = new StringBuilder(String.valueOf(TGlob.formatCurrency(yearlyCost))).toString();

				h.expiryDate = TGlob.getNoonAtGmt(expiry);
				// This last assignment is what the page shows: the prorated charge, replacing the
				// yearly figure set just above.
				h.productCode = new StringBuilder(String.valueOf(TGlob.formatCurrency(h.cost))).toString();
			}

			h.email = "Monthly";
			h.message = "Free";
			h.region = new StringBuilder(String.valueOf(h.userCount)).append(StringDecoder.decode("")).toString();
			// The per-user price divides the possibly prorated cost by userCount, which the
			// earlier check keeps at 1 or more, so there is no division by zero.
			h.note = new StringBuilder(String.valueOf(TGlob.formatCurrency(h.cost / h.userCount))).append(StringDecoder.decode("")).toString();
		} else {

			h.cost = com.velronia.spamcheck.PaymentService.getInstance().getCost(h.userCount, emptyValue, expiry, emptyValue);
			h.productCode = new StringBuilder(String.valueOf(TGlob.formatCurrency(h.cost))).append(StringDecoder.decode("")).toString();
			if (prorateLicenses && expiry > 0) {
				// Charge only the additional users for the days remaining until expiry
				long daysLeft = TGlob.daysLeftFromToday(new Date(expiry));

				float yearlyCost = com.velronia.spamcheck.PaymentService.getInstance().getCost(h.userCount, emptyValue, 0L, emptyValue);
				// Same proration on a 365-day basis. Example: cost 1200 for 10 users, 73 days left
				// and 8 current users gives 1200/365/10 ≈ 0.3288, times 73 = 24, times 2 = 48.
				h.cost = (yearlyCost / 365.0F / h.userCount) * daysLeft * (h.userCount - currentUserCount);
				h.renewed = true;

				h.label = new StringBuilder(String.valueOf(TGlob.formatCurrency(com.velronia.spamcheck.PaymentService.getInstance().getCost(h.userCount,
						emptyValue, 0L, emptyValue)))).append(StringDecoder.decode("")).toString();
				h.productCode = new StringBuilder(String.valueOf(TGlob.formatCurrency(yearlyCost))).toString();

				h.expiryDate = TGlob.getNoonAtGmt(expiry);
				h.productCode = new StringBuilder(String.valueOf(TGlob.formatCurrency(h.cost))).toString();
			}

			h.email = "Yearly";
			h.message = "Free";
			h.region = new StringBuilder(String.valueOf(h.userCount)).append(StringDecoder.decode("")).toString();

			// Unlike the other branch, the per-user figure recomputes the cost at the kept expiry
			// instead of using h.cost, so a prorated h.cost does not change it.
			float yearlyCost = com.velronia.spamcheck.PaymentService.getInstance().getCost(h.userCount, emptyValue, expiry, emptyValue);
			h.note = new StringBuilder(String.valueOf(TGlob.formatCurrency(yearlyCost / h.userCount))).append(StringDecoder.decode("")).toString();
		}
		h.customerId = emptyValue;

		// Support-contract mode can also be entered from this form; the session marker then stays
		// until a successful renewal clears it.
		if (request.getParameter(StringDecoder.decode("")) != null) {
			request.getSession().setAttribute("PurchasingSupportContract", StringDecoder.decode(""));
		}

		if (request.getSession().getAttribute("PurchasingSupportContract") != null) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		// The cost fields are set above so copyHolderToRequest can copy them into the payment
		// form.
		copyHolderToRequest(h);

		state.page = "PurchaseContCC.jsp";
		state.forward = true;
	}

	/**
	 * Saves the payment details entered by the user
	 * 
	 * @param state
	 */
	private void completePurchase(PurchaseActionState state) {
		// Stores payment details without a holder. On success only an info message is set and
		// state gets no page. On failure the form is refilled through copyHolderToRequest(null),
		// which masks any stored card number.
		com.velronia.spamcheck.ScanReport p = buildPaymentInfo(null);

		try {
			com.velronia.spamcheck.PaymentService.getInstance().store(p);
			com.velronia.spamcheck.PaymentService.getInstance().commit(); // commit data to the store
			setInfoMessage(state, StringDecoder.decode(""));
			return;
		} catch (InvalidInputException ex) {
			request.setAttribute(StringDecoder.decode(""), ex.getMessage());
			copyHolderToRequest(null);
			return;
		} catch (VelroniaException ex) {
			request.setAttribute(StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(ex.getMessage()).toString());
			copyHolderToRequest(null);
			return;
		}
	}

	/**
	 * Runs the auto-renewal and maps its status to the response
	 */
	private void handleAutoRenew(PurchaseActionState state) {
		// Status codes map as follows: -1 means disabled, 1 forwards to the about screen, 2
		// reports the manager's last message, and 3 means the renewal date is too far. Any other
		// value is reported as unexpected, and only status 1 sets forward.
		RenewalManager m = new RenewalManager();
		int status = m.getRenewalStatus();
		if (status == -1) {
			state.responseType = HandlerResponse.HandlerResponseType.ERROR_MSG;
			state.errorMessage = "Auto-Renew is disabled";
			return;
		}
		if (status == 1) {
			state.forward = true;
			state.responseType = HandlerResponse.HandlerResponseType.ABOUT_SCREEN;
			return;
		}
		if (status == 2) {
			state.responseType = HandlerResponse.HandlerResponseType.ERROR_MSG;
			state.errorMessage = m.getLastMessage();
			return;
		}
		if (status == 3) {
			state.responseType = HandlerResponse.HandlerResponseType.ERROR_MSG;
			state.errorMessage = "Renewal date is too far";
			return;
		}
		state.responseType = HandlerResponse.HandlerResponseType.ERROR_MSG;
		state.errorMessage = "Unexpected value returned from XeamsPay.autoRenewIfNecessary()";
	}

	/**
	 * Return the credit card number masked except last four digits. For example, if input is 49183262310981, then this method will mask it to
	 * XXXXXXXXXX0981.
	 * 
	 * @param card
	 * @return
	 */
	private String maskCardNumber(String card) {
		// Values shorter than 5 characters are returned unmasked, so a 4-character input comes
		// back whole; from 5 characters on, all but the last four are replaced.
		if (card == null || card.isEmpty()) {
			return emptyValue;
		}
		if (card.length() < 5) {
			return card;
		}
		int index = card.length() - 4;
		return new StringBuilder(TGlob.padString(emptyValue, index, 'X')).append(card.substring(index)).toString();
	}

	/**
	 * Displays the purchase menu page
	 * 
	 * @param state
	 */
	private void showPurchaseOptions(PurchaseActionState state) {
		// The support-contract marker takes priority over the regular menu.
		if (request.getSession().getAttribute("PurchasingSupportContract") != null) {
			showSupportContractPage(state);
			return;
		}
		// The currently licensed user count is exposed only when positive; a stored payment record
		// then overrides that same attribute with its saved priority.
		int nDoors = LicenseManager2.getInstance().getUserCount();
		if (nDoors > 0) {
			request.setAttribute(emptyValue, new StringBuilder().append(nDoors).toString());
		}

		if (request.getParameter(emptyValue) != null && request.getParameter(emptyValue).equals("1")) {
			request.getSession().setAttribute(emptyValue, "1");
		}

		// Bits 128 and 256 of the configuration flags select which decoded attributes are set. Bit
		// 256 is tested twice, once only when a payment record exists.
		long flags = AppConfig.getInstance().getConfigFlags();
		com.velronia.spamcheck.ScanReport p = com.velronia.spamcheck.PaymentService.getInstance().getPaymentInfo();
		if (p != null) {
			int userCount = p.getPriority();
			request.setAttribute(emptyValue, new StringBuilder().append(userCount).toString());
			if (BitUtils.hasBits(flags, 256L)) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}
		} else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		if (BitUtils.hasBits(flags, 128L)) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		if (BitUtils.hasBits(flags, 256L)) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		state.page = "PurchaseMonthYearAutoRenew.jsp";
		state.forward = true;
	}

	/**
	 * Formats the payment result of the holder and copies it, together with the cost, to request attributes
	 */
	private void formatAmountMessage(RenewalRequest h) {
		// Nothing is set until applyPromoCode has stored a client on the holder.
		if (h.paymentInfo == null) {
			return;
		}
		String email = null;
		// Result code 1 applies the result to the holder through applyPayment in both
		// sub-branches. They differ only in whether the formatted score comes before or after the
		// decoded text, as chosen by isFlagged. Any other code leaves the holder unchanged.
		if (h.paymentInfo.getResultCode() == 1) {
			// Payment successful
			String hpid = StringDecoder.decode("");
			if (h.paymentInfo.isFlagged()) {
				email = hpid + TGlob.formatCurrencyWithoutSymbol(h.paymentInfo.getScore()) + StringDecoder.decode("");
				h.applyPayment();
			} else {
				email = hpid + StringDecoder.decode("") + TGlob.formatCurrencyWithoutSymbol(h.paymentInfo.getScore());
				h.applyPayment();
			}
			// The cost is read after applyPayment, so the attribute shows the holder's cost after
			// any change that call makes.
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("")
					+ TGlob.formatCurrencyWithoutSymbol(h.cost));
		} else {
			// Payment not successful
			email = StringDecoder.decode("");
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("")
					+ TGlob.formatCurrencyWithoutSymbol(h.cost));
		}
		request.setAttribute(StringDecoder.decode(""), email);
	}
}
