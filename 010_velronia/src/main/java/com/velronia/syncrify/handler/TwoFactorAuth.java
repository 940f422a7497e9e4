/*
 * Serves the signed-in worker's two-factor settings page and saves an email or TOTP second factor
 * for them. dealWithIt routes on an action parameter. One value goes to handleTfaAction, which
 * picks saveEmailTfa or saveTotpTfa by a type parameter, another to showTfaRecord, and anything
 * else to the settings page. The save paths read the one TFARecord that TFAManager holds per user
 * id, then change it or create it and call save. They then set a message attribute and render
 * through showTfaSettings or showTfaDetails, both of which end in dispatchToJsp.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.tfa.TFAManager;
import com.velronia.commons.tfa.TFARecord;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.BreadcrumbHolder;
import com.velronia.syncrify.tfa.GoogleAuthenticatorTfa;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import unnamed.StringDecoder;

public class TwoFactorAuth extends SyncrifyHandler {
	/**
	 * The enable flag is the mere presence of a request parameter, so an unchecked box reads as
	 * disabled. Validation failures re-render the settings page without touching the stored
	 * record.
	 */
	private void saveEmailTfa() {
		String recipient = request.getParameter(StringDecoder.decode(""));
		boolean isEnabled = request.getParameter(StringDecoder.decode("")) != null;
		// A config boolean forces the flag on, so the checkbox cannot switch email two-factor off
		// while that setting is true.
		if (AppConfig.getInstance().getBooleanValue("")) {
			isEnabled = true;
		}
		// The address is only required and checked when enabling; a disable request passes with an
		// empty or invalid recipient.
		if (isEnabled && (recipient == null || recipient.isEmpty())) {
			request.setAttribute("", StringDecoder.decode(""));
			showTfaSettings();
			return;
		}

		if (isEnabled && !Mailer.isValidEmail(recipient)) {
			request.setAttribute("", StringDecoder.decode(""));
			showTfaSettings();
			return;
		}

		boolean isNew = false;
		TFARecord tfaRecord = TFAManager.getInstance().getRecord(worker.getUserId());
		// A missing record, or one of another type, is replaced by a new email record. When
		// disabling, an existing record of another type is only deactivated and kept, and no new
		// record is made.
		if (tfaRecord == null || tfaRecord.getTfaType() != TFARecord.TFAType.tfaEmail) {
			if (!isEnabled) {
				if (tfaRecord != null) {
					tfaRecord.setActive(false);
					TFAManager.getInstance().save();
				}
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				showTfaSettings();
				return;
			}

			// isNew decides whether addRecord is needed; an existing record is changed in place
			// and only needs save.
			isNew = true;
			tfaRecord = new TFARecord();
			tfaRecord.setUserId(worker.getUserId());
		}

		tfaRecord.setActive(isEnabled);
		// The submitted address is written even when disabling, so it replaces whatever was
		// stored.
		tfaRecord.setTfaData(recipient);
		tfaRecord.setTfaType(TFARecord.TFAType.tfaEmail);

		if (isNew) {
			TFAManager.getInstance().addRecord(tfaRecord);
		}
		TFAManager.getInstance().save();
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		showTfaSettings();
	}

	@Override
	protected void dealWithIt() {
		String action = request.getParameter(StringDecoder.decode(""));
		if (action != null && action.equals(StringDecoder.decode(""))) {
			handleTfaAction();
		} else if (action != null && action.equals(StringDecoder.decode(""))) {
			showTfaRecord();
		} else {
			showTfaSettings();
		}
	}

	private void showTfaDetails(TFARecord tfaRecord) {
		// A null record is logged and the user lands back on the settings page instead of the
		// details page.
		if (tfaRecord == null) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			request.setAttribute("", StringDecoder.decode(""));
			showTfaSettings();
			return;
		}

		addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")),
				new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")),
				StringDecoder.decode(""));

		// The QR code is built from the record's user id and its stored TFA data, whatever type
		// the record has.
		String qrCode = GoogleAuthenticatorTfa.generateCode(tfaRecord.getUserId(), tfaRecord.getTfaData());

		request.setAttribute("uid", tfaRecord.getUserId());
		request.setAttribute(StringDecoder.decode(""), tfaRecord.getTfaData());
		request.setAttribute(StringDecoder.decode(""), qrCode);

		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * A secret is created only when the user has no record at all. An existing record of any type
	 * keeps its stored data and is just retyped to TOTP and set active or inactive.
	 */
	private void saveTotpTfa() {
		boolean isEnabled = request.getParameter(StringDecoder.decode("")) != null;
		boolean isNew = false;

		TFARecord tfaRecord = TFAManager.getInstance().getRecord(worker.getUserId());
		if (tfaRecord == null) {
			isNew = true;
			GoogleAuthenticatorTfa tfa = new GoogleAuthenticatorTfa();
			StringBuffer warning = new StringBuffer();
			String secret = tfa.createSecret(request, worker.getUserId(), warning);
			tfaRecord = new TFARecord();
			tfaRecord.setUserId(worker.getUserId());
			tfaRecord.setTfaData(secret);
		}
		tfaRecord.setActive(isEnabled);
		tfaRecord.setTfaType(TFARecord.TFAType.tfaTotp);

		if (isNew) {
			TFAManager.getInstance().addRecord(tfaRecord);
		}
		// Saving happens before the enabled check, so a disable request is persisted too.
		TFAManager.getInstance().save();

		if (!isEnabled) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showTfaSettings();
			return;
		}
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		// Enabling shows the details page, so the user can scan the QR code for the secret just
		// stored.
		showTfaDetails(tfaRecord);
	}

	private void showTfaSettings() {
		addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")),
				StringDecoder.decode(""));

		// With no active record, the email field is prefilled. User type 2 gets a configured
		// address. A user id that is itself a valid email is used as is. Otherwise the email
		// recipient of the user's holder is used, if one is found.
		TFARecord tfaRecord = TFAManager.getInstance().getRecord(worker.getUserId());
		if (tfaRecord == null || !tfaRecord.isActive()) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), "");

			if (worker.getUserType() == 2) {
				request.setAttribute(StringDecoder.decode(""),
						AppConfig.getInstance().getStringValue(""));
			} else if (Mailer.isValidEmail(worker.getUserId())) {
				request.setAttribute(StringDecoder.decode(""), worker.getUserId());
			} else {
				UserManager userManager = UserManagerFactory.getInstance().createUserManager();
				DefaultUserHolder holder = userManager.fetchUserHolder(worker.getUserId(), null);
				if (holder != null) {
					request.setAttribute(StringDecoder.decode(""), holder.getEmailRecipient());
				}
			}
		} else {
			// An active record shows its type and data instead of a suggested address.
			request.setAttribute(StringDecoder.decode(""), tfaRecord.getTfaTypeAsString());
			request.setAttribute(StringDecoder.decode(""), tfaRecord.getTfaData());
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		// A config flag adds two more fixed attributes to the page.
		if (AppConfig.getInstance().getBooleanValue("")) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		dispatchToJsp(StringDecoder.decode(""));
	}

	private void showTfaRecord() {
		showTfaDetails(TFAManager.getInstance().getRecord(worker.getUserId()));
	}

	private void handleTfaAction() {
		// A missing type re-shows the settings page. An unrecognised type matches neither branch
		// and renders nothing.
		String tfaType = request.getParameter(StringDecoder.decode(""));
		if (tfaType == null) {
			showTfaSettings();
			return;
		}

		if (tfaType.equals(StringDecoder.decode(""))) {
			saveEmailTfa();
		} else if (tfaType.equals(StringDecoder.decode(""))) {
			saveTotpTfa();
		}
	}
}
