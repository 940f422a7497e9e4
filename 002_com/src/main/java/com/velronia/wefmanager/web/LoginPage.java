package com.velronia.wefmanager.web;

import com.velronia.wefmanager.auth.DfdHolder;
import com.velronia.wefmanager.auth.DfdHolderStore;

import unnamed.StringDecoder;

public class LoginPage extends BaseActionHandler {

	@Override
	public boolean process() {
		String tokenId = null;
		// Look for the token parameter
		if ((tokenId = request.getParameter("")) == null) {
			showMessage(StringDecoder.decode(""),
					StringDecoder.decode(""));
			return false;
		}

		// Lets see if a DfdHolder exists for the token. If not, show an error
		// message.
		DfdHolder dfdHolder = null;
		DfdHolderStore dfdhStore = new DfdHolderStore(tokenId);

		if ((dfdHolder = dfdhStore.findHolder()) == null) {
			showMessage(StringDecoder.decode(""),
					StringDecoder.decode(""));
			return false;
		}

		// The token must belong to the current user.
		if (!dfdHolder.getUserName().equalsIgnoreCase(
				pageRenderer.getTarget())) {
			showMessage(StringDecoder.decode(""), StringDecoder
					.decode(""));
			return false;
		}

		// Put the shared folder into the session and the file path into the
		// request.
		request.getSession().setAttribute("",
				dfdHolder.getSharedFolderName());
		request.setAttribute("",
				dfdHolder.getSharedFilePath());
		pageRenderer.forward(StringDecoder
				.decode(""), request, response);
		return true;
	}
}
