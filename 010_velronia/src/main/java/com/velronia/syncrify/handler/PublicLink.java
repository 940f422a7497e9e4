package com.velronia.syncrify.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.PackageRequest;
import com.velronia.syncrify.util.PublicLinkPackage;
import com.velronia.syncrify.util.TempDownloadRegistry;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import unnamed.StringDecoder;

public class PublicLink extends PublicLink4Browser {

	/**
	 * Generates a Public Link package for a given request. It also calls
	 * <tt>sendLinkEmail()</tt> to send an e-mail.
	 */
	private void loadOrCreateTemplate() {
		PackageRequest packageRequest;
		File packageFile;
		PublicLinkPackage publicLinkPackage;
		String packageName;

		String id = (String) request.getSession().getAttribute("pbUser");
		long sourceId = Long.parseLong(request.getParameter(StringDecoder.decode("")));
		boolean replaceExisting = request.getParameter(StringDecoder.decode("")).equals("");

		if (id == null) {
			displayAnswer(-2, "ERROR", "");
			return;
		}

		try {
			packageName = readOrCreateConfig().getName();
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			displayAnswer(-4, "ERROR", e.getMessage());
			return;
		}

		// create a new Package Request object
		packageRequest = new PackageRequest(id, packageName, sourceId, replaceExisting);
		packageRequest.initialize();

		TempDownloadRegistry.getInstance().register(packageRequest);
		TempDownloadRegistry.getInstance().persistHolders();

		// create an instance of a package
		packageFile = getPackageFile(packageRequest);
		try {
			publicLinkPackage = new PublicLinkPackage(packageFile);
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + packageFile + StringDecoder.decode("") + e.getMessage());
			return;
		}

		// Send the link in an e-mail
		sendLinkEmail(packageRequest, publicLinkPackage, replaceExisting);

		// Generate and return the Public Link
		displayAnswer(2, publicLinkPackage.buildUrl(packageRequest.getRecipient(), false), "");
	}

	// The folder is created once per session and cached there.
	private File readOrCreateConfig() throws VelroniaException {
		String id = (String) request.getSession().getAttribute("pbUser");
		if (id == null) {
			throw new VelroniaException(StringDecoder.decode(""));
		}

		if (request.getSession().getAttribute("publicLinkFolder") == null) {
			File x = TempDownloadRegistry.getInstance().createTimestampedFolder(id);
			request.getSession().setAttribute("publicLinkFolder", x);
			return x;
		}
		return (File) request.getSession().getAttribute("publicLinkFolder");
	}

	/**
	 * Receives an upload and reports its result.
	 */
	private void loadEmailTemplate() {
		int status = receiveUploadChunk();

		if (status == 0) {
			displayAnswer(1, "", status + "");
		} else if (status == 1) {
			displayAnswer(-5, "ERROR", "");
		} else {
			displayAnswer(-4, "ERROR", "");
		}
	}

	/**
	 * Displays / writes response to <tt>stream</tt>.
	 * 
	 */
	protected void displayAnswer(OutputStream stream, int status, String text, String more) throws IOException {
		StringBuffer ans = new StringBuffer(2048);
		String eol = "\r\n";

		ans.append(StringDecoder.decode("")).append(eol).append(eol);

		ans.append(StringDecoder.decode("")).append(eol);
		ans.append(StringDecoder.decode("")).append(status).append(StringDecoder.decode("")).append(eol);
		ans.append(StringDecoder.decode("")).append(text).append(StringDecoder.decode("")).append(eol);
		ans.append(StringDecoder.decode("")).append(more).append(StringDecoder.decode("")).append(eol);
		ans.append(StringDecoder.decode("")).append(eol);
		ans.append(StringDecoder.decode("")).append(eol);

		stream.write(ans.toString().getBytes("UTF-8"));
	}

	private void authenticate() {

		String userId = request.getParameter(StringDecoder.decode(""));
		String password = request.getParameter("");

		if (userId == null || password == null) {
			displayAnswer(-1, "ERROR", "");
			return;
		}

		if (UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userId, password) == null) {
			displayAnswer(-2, "ERROR", "");
			return;
		}

		request.getSession().setAttribute("pbUser", userId);

		try {
			File p = readOrCreateConfig();
			displayAnswer(1, "", p.getName());
		} catch (VelroniaException e) {
			displayAnswer(-1, "ERROR", "");
			return;
		}
	}

}
