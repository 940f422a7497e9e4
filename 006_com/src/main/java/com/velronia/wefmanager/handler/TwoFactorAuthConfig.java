/*
 * Lets the signed-in user view and change their own second factor, either an e-mail address or a
 * TOTP secret. Users of level 2 or higher can also write a boolean configuration value. handle
 * sets common attributes, then picks one action from a form parameter. Most paths end in
 * showTfaStatus or showTfaRecord, which read the user's record from TwoFactorAuthManager and
 * dispatch a view. Changes follow one pattern: fetch the record, build and add a new one only when
 * enabling, set its fields, then call saveRecords to persist. When a boolean configuration flag is
 * true, both save actions force the factor active.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.tfa.TwoFactorAuthManager;
import com.velronia.commons.tfa.TFARecord;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.auth.TotpTfaValidator;
import com.velronia.wefmanager.bean.LicBean;

import unnamed.StringDecoder;

/**
 * Backend to manage MFA configuration such as TOTP settings, e-mail based MFA settings, and global MFA enforcement.
 */
public class TwoFactorAuthConfig extends SynaManHandler {

	private void saveEmailTfa() {
		String email = request.getParameter("");
		boolean active = request.getParameter(StringDecoder.decode("")) != null;
		// A true flag overrides the checkbox, so the factor cannot be switched off here while the
		// flag is set.
		if (AppConfig.getInstance().getBooleanValue("")) {
			active = true;
		}
		// The address checks apply only when enabling. Disabling an existing e-mail record accepts
		// a missing or invalid address and stores it as the record's data.
		if (active && (email == null || email.isEmpty())) {
			request.setAttribute("", StringDecoder.decode(""));
			showTfaStatus();
			return;
		}
		if (active && !Mailer.isValidEmail(email)) {
			request.setAttribute("", StringDecoder.decode(""));
			showTfaStatus();
			return;
		}
		TFARecord tfaRecord = TwoFactorAuthManager.getInstance().getRecord(worker.getUserId());
		boolean rcrd_fAdd = false;
		// An existing e-mail record is updated in place. Otherwise, disabling only deactivates any
		// record of another type, and enabling builds a new e-mail record and passes it to
		// addRecord.
		if (tfaRecord != null && tfaRecord.getTfaType() == TFARecord.TFAType.tfaEmail) {
			// we only update existing email tfa record. otherwise we create new record if tfa is being enabled
		} else {
			if (!active) {
				// Disabling when no record exists saves nothing and only shows the status.
				if (tfaRecord != null) {
					tfaRecord.setActive(active);
					TwoFactorAuthManager.getInstance().saveRecords();
				}
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				showTfaStatus();
				return;
			}
			tfaRecord = new TFARecord();
			tfaRecord.setUserId(worker.getUserId());
			rcrd_fAdd = true;
		}
		tfaRecord.setActive(active);
		tfaRecord.setTfaData(email);
		tfaRecord.setTfaType(TFARecord.TFAType.tfaEmail);
		// Only a newly built record is added. A record obtained from getRecord is persisted by
		// saveRecords alone.
		if (rcrd_fAdd) {
			TwoFactorAuthManager.getInstance().addRecord(tfaRecord);
		}
		TwoFactorAuthManager.getInstance().saveRecords();
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		showTfaStatus();
	}

	public boolean handle() {
		super.handle();
		// The first attribute is non-empty only when a configuration string equals a decoded value
		// and LicBean reports isEntOrHigher.
		boolean isProduction = AppConfig.getInstance().getStringValue("", "").equals(StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), isProduction && LicBean.getInstance().isEntOrHigher() ? StringDecoder.decode("") : "");
		request.setAttribute(StringDecoder.decode(""), worker.getUserId());
		String formToShow = request.getParameter(StringDecoder.decode(""));
		// A missing or unknown form value falls through to the status view.
		if (formToShow != null && formToShow.equals(StringDecoder.decode(""))) {
			routeEmailAction();
		} else if (formToShow != null && formToShow.equals(StringDecoder.decode(""))) {
			showCurrentTfa();
		} else if (formToShow != null && formToShow.equals(StringDecoder.decode(""))) {
			showTfaSettings();
		} else if (formToShow != null && formToShow.equals(StringDecoder.decode(""))) {
			enableTotp();
		} else {
			showTfaStatus();
		}
		return true;
	}

	private void showTfaRecord(TFARecord tfaRecord) {
		// With no record, the problem is logged, an error attribute is set, and the status view is
		// shown instead.
		if (tfaRecord == null) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			request.setAttribute("", StringDecoder.decode(""));
			showTfaStatus();
			return;
		}
		// The key URI is built from the user id and the stored data, and the view receives it
		// together with the raw data.
		String keyUri = TotpTfaValidator.buildKeyUri(tfaRecord.getUserId(), tfaRecord.getTfaData());
		request.setAttribute("uid", tfaRecord.getUserId());
		request.setAttribute(StringDecoder.decode(""), tfaRecord.getTfaData());
		request.setAttribute(StringDecoder.decode(""), keyUri);
		dispatchToJsp(StringDecoder.decode(""));
	}

	private void routeEmailAction() {
		String actionType = request.getParameter(StringDecoder.decode(""));
		// A missing action shows the status. An action that matches neither value below returns
		// without dispatching any view.
		if (actionType == null) {
			showTfaStatus();
			return;
		}
		if (actionType.equals("")) {
			saveEmailTfa();
			return;
		}
		if (actionType.equals(StringDecoder.decode(""))) {
			saveTotp();
			return;
		}
	}

	private void showCurrentTfa() {
		showTfaRecord(TwoFactorAuthManager.getInstance().getRecord(worker.getUserId()));
	}

	private void enableTotp() {
		boolean isEnabled = true;
		TFARecord tfaRecord = TwoFactorAuthManager.getInstance().getRecord(worker.getUserId());
		boolean newRecord = false;
		// Reuses any record the user already has and keeps its data. A fresh secret is generated
		// only when no record exists.
		if (tfaRecord == null) {
			TotpTfaValidator tfaValidator = new TotpTfaValidator();
			StringBuffer dataRef = new StringBuffer();
			String key = tfaValidator.generateSecret(request, worker.getUserId(), dataRef);
			tfaRecord = new TFARecord();
			tfaRecord.setUserId(worker.getUserId());
			tfaRecord.setTfaData(key);
			newRecord = true;
		}
		// Always activates the record and sets its type to TOTP before saving, then shows the
		// record.
		tfaRecord.setActive(isEnabled);
		tfaRecord.setTfaType(TFARecord.TFAType.tfaTotp);
		if (newRecord) {
			TwoFactorAuthManager.getInstance().addRecord(tfaRecord);
		}
		TwoFactorAuthManager.getInstance().saveRecords();
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		showTfaRecord(tfaRecord);
	}

	private void saveTwoFactorEnabled() {
		boolean active = request.getParameter(StringDecoder.decode("")) != null;
		try {
			// When setConfigValue returns false, the value is added with the short value 4. A
			// rejected value is only logged, and the settings view still shows whatever value is
			// stored.
			if (!AppConfig.getInstance().setConfigValue("", active + "")) {
				AppConfig.getInstance().addConfigValue("", active + "", (short) 4);
			}
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}

	private void saveTotp() {
		boolean isEnabled = request.getParameter(StringDecoder.decode("")) != null;
		if (AppConfig.getInstance().getBooleanValue("")) {
			isEnabled = true;
		}
		TFARecord tfaRecord = TwoFactorAuthManager.getInstance().getRecord(worker.getUserId());
		boolean newRecord = false;
		// A new secret is generated only when the user has no TOTP record. An existing TOTP record
		// keeps its secret, so saving again leaves the key shown unchanged.
		if (tfaRecord == null || tfaRecord.getTfaType() != TFARecord.TFAType.tfaTotp) {
			LoggingFW.log(20000, this, getAllRequestParametersWithValue());
			// Disabling when no TOTP record exists deactivates a record of another type, if there
			// is one, and shows the status.
			if (!isEnabled) {
				if (tfaRecord != null) {
					tfaRecord.setActive(isEnabled);
					TwoFactorAuthManager.getInstance().saveRecords();
				}
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				showTfaStatus();
				return;
			}
			TotpTfaValidator tfaValidator = new TotpTfaValidator();
			StringBuffer dataRef = new StringBuffer();
			String key = tfaValidator.generateSecret(request, worker.getUserId(), dataRef);
			tfaRecord = new TFARecord();
			tfaRecord.setUserId(worker.getUserId());
			tfaRecord.setTfaData(key);
			newRecord = true;
		}
		tfaRecord.setActive(isEnabled);
		tfaRecord.setTfaType(TFARecord.TFAType.tfaTotp);
		if (newRecord) {
			TwoFactorAuthManager.getInstance().addRecord(tfaRecord);
		}
		TwoFactorAuthManager.getInstance().saveRecords();
		showTfaRecord(tfaRecord);
	}

	private void showTfaSettings() {
		// Users below level 2 get the plain status view, and any settings action is ignored for
		// them.
		if (worker.getUserLevel() < 2) {
			showTfaStatus();
			return;
		}
		String actionType = request.getParameter(StringDecoder.decode(""));
		if (actionType != null && actionType.equals(StringDecoder.decode(""))) {
			saveTwoFactorEnabled();
		}
		// The value is read after any save, so the view shows the new setting.
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getBooleanValue("") + "");
		dispatchToJsp(StringDecoder.decode(""));
	}

	private void showTfaStatus() {
		TFARecord tfaRecord = TwoFactorAuthManager.getInstance().getRecord(worker.getUserId());
		// A missing or inactive record sets two attributes to empty strings. An active record
		// exposes its type and data, plus a third attribute.
		if (tfaRecord == null || !tfaRecord.isActive()) {
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute(StringDecoder.decode(""), "");
		} else {
			request.setAttribute(StringDecoder.decode(""), tfaRecord.getTfaTypeAsString());
			request.setAttribute(StringDecoder.decode(""), tfaRecord.getTfaData());
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		// A true flag adds two more attributes, whatever the user's record holds.
		if (AppConfig.getInstance().getBooleanValue("")) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		dispatchToJsp(StringDecoder.decode(""));
	}


}
