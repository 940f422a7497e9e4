/*
 * Changes a password once all four fields are present, the two new entries match and
 * SecurityManager accepts the existing password. Each failure shows ChangePassword.jsp again with
 * the user id and an error message. On success the new password is stored and saved. The user is
 * then redirected to a nextLink held in the session, or shown a success page if there is none.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.servlet.helper.WorkerHandler;

import java.io.IOException;

public class SimplePasswordChanger extends WorkerHandler {

	@Override
	public boolean handle() {
		String userid = request.getParameter("userid");
		String oldPass = request.getParameter("existingPwd");
		String newPass = request.getParameter("newPwd");
		String newPassAgain = request.getParameter("newPwd2");

		if (userid == null || oldPass == null || newPass == null
				|| newPassAgain == null) {
			request.setAttribute("errorMessage", "Missing arguments");
			request.setAttribute("userid", userid);
			dispatchToJsp("ChangePassword.jsp");
			return true;
		} else if (!newPass.equals(newPassAgain)) {
			request.setAttribute("userid", userid);
			request.setAttribute(
					"errorMessage",
					"The new passwords you typed does not match with each other.");
			dispatchToJsp("ChangePassword.jsp");
			return true;
		} else {
			// Verify old password
			if (SecurityManager.getInstance().checkUser(userid, oldPass) < 0) {
				request.setAttribute("userid", userid);
				request.setAttribute("errorMessage",
						"Your existing password is incorrect. Please try again.");
				dispatchToJsp("ChangePassword.jsp");
				return true;
			}
			SecurityManager.getInstance().alterPwd(userid, newPass);
			SecurityManager.getInstance().saveConfig();

			// Display message to user
			String redirTo = (String) request.getSession().getAttribute("nextLink");

			// nextLink is removed from the session after the redirect attempt, even when the
			// redirect failed.
			if (redirTo != null) {
				try {
					response.sendRedirect(redirTo);
				} catch (IOException e) {
					LoggingFW.log(40000, this, e.getMessage() );
					displayInternalServerError();
				}
				// Get rid of the next link from session
				request.getSession().removeAttribute("nextLink");
			} else {

				displayError("Success", "Password has been successfully updated");
			}
			return true;
		}
	}
}
