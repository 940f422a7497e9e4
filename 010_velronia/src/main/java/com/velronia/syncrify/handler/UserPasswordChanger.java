/*
 * Lets a signed-in user change their own password. dealWithIt shows the form unless the action
 * parameter selects changePassword. changePassword checks in turn that all three fields are
 * present and non-blank, that new and confirm match, and that the policy accepts the new password.
 * Each failure sets a message attribute and re-shows the form.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.PasswordPolicy;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.IOException;

import unnamed.StringDecoder;

/**
 * <p>
 * This class handles the request for regular Syncrify users who literally come
 * to the admin console and change their own password.
 * </p>
 * 
 */
public class UserPasswordChanger extends SyncrifyHandler {

	private void showPasswordForm() {
		dispatchToJsp(StringDecoder.decode(""));
	}

	private void changePassword() {

		String currentPassword = request.getParameter(StringDecoder.decode(""));
		String newPassword = request.getParameter(StringDecoder.decode(""));
		String confirmPassword = request.getParameter(StringDecoder.decode(""));

		// The trim check rejects whitespace-only fields, but the untrimmed value is what gets
		// stored.
		if (currentPassword == null || newPassword == null || confirmPassword == null //
				|| currentPassword.trim().length() == 0 //
				|| newPassword.trim().length() == 0 //
				|| confirmPassword.trim().length() == 0) {

			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showPasswordForm();
			return;
		} else if (!newPassword.equals(confirmPassword)) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showPasswordForm();
			return;
		}

		// check with the password policy and see if the password is okay
		PasswordPolicy passwordPolicy = new PasswordPolicy();
		// validate returns null when the password passes; otherwise its text is appended to the
		// error message.
		String isPasswordOk = passwordPolicy.validate(newPassword);
		if (isPasswordOk != null) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + isPasswordOk);
			showPasswordForm();
			return;
		}

		String userId = worker.getUserId();
		UserManager userManager = UserManagerFactory.getInstance().createUserManager();
		// The lookup is passed the current password, and a null holder is treated as a wrong old
		// password, so nothing is changed or saved.
		DefaultUserHolder userHolder = userManager.fetchUserHolder(userId, currentPassword);
		if (userHolder != null) {
			userHolder.setPassword(newPassword);
			userManager.modifyUser(userHolder);
			userManager.save();
		} else {
			// old password is wrong
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showPasswordForm();
			return;
		}

		// The redirect is sent only after a successful save; an IOException from it is just
		// logged.
		try {
			response.sendRedirect(StringDecoder.decode(""));
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	@Override
	protected void dealWithIt() {
		String action = request.getParameter(StringDecoder.decode(""));
		if (action != null && action.equals(StringDecoder.decode(""))) {
			changePassword();
		} else {
			showPasswordForm();
		}
	}
}
