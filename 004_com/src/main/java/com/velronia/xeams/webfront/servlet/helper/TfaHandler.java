/*
 * Manages a user's two-factor authentication settings. handle picks one operation from a request
 * parameter, and each operation reads form fields, then creates or updates the user's TFARecord
 * held by the TwoFactorAuthManager singleton. Changes are persisted with saveRecords, and every
 * path returns a TfaPageResponse. Email and TOTP setup follow the same pattern: unchecking the
 * option deactivates a record of the other type, while enabling creates and adds a fresh record
 * before saving. When the config marks TFA mandatory, the email, TOTP and toggle paths force the
 * enable flag to true.
 */
package com.velronia.xeams.webfront.servlet.helper;

import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.tfa.TFARecord;
import com.velronia.commons.tfa.TwoFactorAuthManager;
import com.velronia.commons.util.Base64FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.tfa.TotpTfaValidator;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserRepository;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class TfaHandler extends RequestHandlerBase {

	/**
	 * Keys the record lookups in TwoFactorAuthManager and becomes the owner of any new record.
	 */
	String userId;
	/**
	 * The values 50 and 20 choose an attribute in handle; 50 and 10 choose the default email
	 * source in buildResponse.
	 */
	int userType;

	private HandlerResponse saveEmailTfa(TFARecord t) {
		String email;
		email = request.getParameter("");
		boolean emailTfa = request.getParameter(StringDecoder.decode("")) != null;
		if (AppConfig.getInstance().isTFAMandatory()) {
			emailTfa = true;
		}

		// The address is checked only when enabling, so a disable request with a blank address
		// gets past these checks.
		if (emailTfa && (email == null || email.isEmpty())) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			return showTfaPage();
		} else if (emailTfa && !EmailAddressUtil.isValidEmailAddress(email)) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			return showTfaPage();
		}

		boolean newRecord = false;
		// A missing record, or one of the other type, is replaced only when enabling. When
		// disabling, an existing record is deactivated and the handler returns without creating
		// anything. An existing email record is updated in place.
		if (t == null || t.getTfaType() != TFARecord.TFAType.tfaEmail) {
			if (!emailTfa) {
				if (t != null) {
					t.setActive(false);
					TwoFactorAuthManager.getInstance().saveRecords();
				}
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				return showTfaPage();
			} else {
				t = new TFARecord();
				t.setUserId(userId);
				newRecord = true;
			}
		}
		t.setActive(emailTfa);
		t.setTfaData(email);
		t.setTfaType(TFARecord.TFAType.tfaEmail);
		// Only new records are added to the manager; saveRecords persists both added and mutated
		// records.
		if (newRecord) {
			TwoFactorAuthManager.getInstance().addRecord(t);
		}

		TwoFactorAuthManager.getInstance().saveRecords();
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		return showTfaPage();
	}

	private HandlerResponse showTfaDetails(TFARecord t) {
		// A missing record is logged at level 40000 and the main page is shown instead of details.
		if (t == null) {
			LoggingFW.log(40000, this,
					StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			return showTfaPage();
		}
		// The OTP URL is rebuilt from the stored secret each time, so the details page works for
		// both fresh and existing records.
		String url = TotpTfaValidator.buildOtpUrl(t.getUserId(), t.getTfaData());
		request.setAttribute("uid", t.getUserId());
		request.setAttribute(StringDecoder.decode(""), t.getTfaData());
		request.setAttribute(StringDecoder.decode(""), url);
		TfaPageResponse r = new TfaPageResponse(request);
		r.setPage(StringDecoder.decode(""));
		r.setFinished(true);
		return r;
	}

	private HandlerResponse showCurrentTfa() {
		TFARecord t =  TwoFactorAuthManager.getInstance().getRecord(userId);
		return showTfaDetails(t);
	}

	private HandlerResponse saveTotpSetup(TFARecord t) {
		boolean totpTfa = request.getParameter(StringDecoder.decode("")) != null;
		if (AppConfig.getInstance().isTFAMandatory()) {
			totpTfa = true;
		}

		boolean newRecord = false;
		// A new secret is generated only when no TOTP record exists, so re-enabling an existing
		// TOTP record keeps its secret.
		if (t == null || t.getTfaType() != TFARecord.TFAType.tfaTotp) {
			if (!totpTfa) {
				if (t != null) {
					// totpTfa is false on this branch, so this deactivates the record of the other
					// type.
					t.setActive(totpTfa);
					TwoFactorAuthManager.getInstance().saveRecords();
				}
				setMessage(StringDecoder.decode(""));
				return showTfaPage();
			} else {
				TotpTfaValidator totp = new TotpTfaValidator();
				StringBuffer url = new StringBuffer();
				String secret = totp.generateSecret(request, userId, url);
				t = new TFARecord();
				t.setUserId(userId);
				t.setTfaData(secret);
				newRecord = true;
			}
		}
		t.setActive(totpTfa);
		t.setTfaType(TFARecord.TFAType.tfaTotp);
		if (newRecord) {
			TwoFactorAuthManager.getInstance().addRecord(t);
		}

		TwoFactorAuthManager.getInstance().saveRecords();
		return showTfaDetails(t);
	}

	private HandlerResponse showTfaPage() {
		return buildResponse(true, null);
	}

	private HandlerResponse disableTfaTemporarily() {
		String emailOfUserChecked = request.getParameter(StringDecoder.decode(""));
		// The email comes from one parameter or, failing that, from a second parameter decoded
		// from Base64.
		if (emailOfUserChecked == null) {
			String e2 = request.getParameter(StringDecoder.decode(""));
			emailOfUserChecked = new String(Base64FileUtils.decode(e2.toCharArray()));
		}

		// Suspend the check for ten minutes
		TFARecord t = TwoFactorAuthManager.getInstance().getRecord(emailOfUserChecked);
		if (t != null) {
			// The expiry is an absolute epoch time, 600000 ms after now. With no record nothing is
			// suspended, but the redirect response is still returned.
			t.setDisabledUntil(System.currentTimeMillis() + 10 * 60L * 1000L);
		}

		TfaPageResponse r = new TfaPageResponse(request);
		// The handler answers with a hand-off to another operation rather than a rendered page.
		r.responseType = HandlerResponse.HandlerResponseType.ANOTHER_OPERATION;
		r.target = request.getParameter("") != null && request.getParameter("").equals(StringDecoder.decode("")) ? StringDecoder.decode(""): "";
		r.setFinished(true);
		return r;
	}

	@Override
	public HandlerResponse handle() {
		if (userType != 50 && userType != 20) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			request.setAttribute(StringDecoder.decode(""), "");
		}

		// A null or unmatched op falls through to the plain settings page.
		String op = request.getParameter("");
		if (op != null && op.equals(StringDecoder.decode(""))) {
			return processTfaRequest();
		} else if (op != null && op.equals(StringDecoder.decode(""))) {
			return showCurrentTfa();
		} else if (op != null && op.equals(StringDecoder.decode(""))) {
			return disableTfaTemporarily();
		} else if (op != null && op.equals(StringDecoder.decode(""))) {
			return verifyEmailCode();
		}
		return showTfaPage();
	}

	public TfaHandler(HttpServletRequest request, int userType, String userId) {
		super(request);
		this.userType = userType;
		this.userId = userId;
	}

	private HandlerResponse verifyEmailCode() {
		String code = request.getParameter(StringDecoder.decode(""));
		// On failure, the details of the current record are shown again so the user can retry.
		if (TwoFactorAuthManager.getInstance().validate(request, userId, code)) {
			setMessage(StringDecoder.decode(""));
			return showTfaPage();
		} else {
			// code didn't match
			setErrorMessage(StringDecoder.decode(""));
			return showCurrentTfa();
		}
	}

	/**
	 * Builds an unsaved record used only to refill the form after a validation error; it is never
	 * added to the manager.
	 */
	private TFARecord createRecord(boolean onlyCreate) {
		TFARecord tfa = new TFARecord();
		tfa.setActive(request.getParameter(StringDecoder.decode("")) != null);
		if (onlyCreate) {
			tfa.setTfaType(TFARecord.TFAType.tfaTotp);
			return tfa;
		}
		// The type defaults to TOTP unless the parameter is present and matches.
		tfa.setTfaType(request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals("") ? TFARecord.TFAType.tfaEmail : TFARecord.TFAType.tfaTotp);
		return tfa;
	}

	private HandlerResponse buildResponse(boolean finished, TFARecord t) {
		if (t == null) {
			// Callers pass null to show the stored record.
			t = TwoFactorAuthManager.getInstance().getRecord(userId);
		}

		// For a missing or inactive record, the type and data attributes are cleared and an email
		// is prefilled. Admins (type 50) get the first admin email from config, users (type 10)
		// get their repository address, and other types get no prefill.
		if (t == null || !t.isActive()) {
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute(StringDecoder.decode(""), "");
			if (userType == 50) {
				String email2 = AppConfig.getInstance().getAdminEmailFirst();
				request.setAttribute(StringDecoder.decode(""), email2);
			} else if (userType == 10) {
				User u = UserRepository.getInstance().getUser(userId);
				if (u != null) {
					String email2 = u.getFirstAvailableEmailAddress();
					request.setAttribute(StringDecoder.decode(""), email2);
				}
			}
		} else {
			request.setAttribute(StringDecoder.decode(""), t.getTfaTypeAsString());
			request.setAttribute(StringDecoder.decode(""), t.getTfaData());
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		if (AppConfig.getInstance().isTFAMandatory()) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		TfaPageResponse r = new TfaPageResponse(request);
		r.setPage(StringDecoder.decode(""));
		r.setFinished(finished);
		return r;
	}

	private HandlerResponse processTfaRequest() {
		String tfaType = request.getParameter(StringDecoder.decode(""));
		if (tfaType == null) {
			setErrorMessage(StringDecoder.decode(""));
			return buildResponse(false, createRecord(false));
		} else {
			TFARecord t = TwoFactorAuthManager.getInstance().getRecord(userId);
			if (t != null) {
				boolean b = request.getParameter(StringDecoder.decode("")) != null;
				if (AppConfig.getInstance().isTFAMandatory()) {
					b = true;
				}
				// This is true only when an active record is being disabled. The record is turned
				// off and the type dispatch below is skipped.
				if (t.isActive() != b && !b) {
					t.setActive(b);
					TwoFactorAuthManager.getInstance().saveRecords();
					setMessage(StringDecoder.decode(""));
					return showTfaPage();
				}
			}
			// An unrecognised type shows the page without saving anything.
			if (tfaType.equals("")) {
				return saveEmailTfa(t);
			} else if (tfaType.equals(StringDecoder.decode(""))) {
				return saveTotpSetup(t);
			} else {
				return showTfaPage();
			}
		}
	}
}
