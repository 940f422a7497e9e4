/*
 * Serves public-link requests: handle() reads an action parameter and routes it to a login step, a
 * chunked upload, a copy of a stored file or folder, or the creation of a link package, and each
 * path sends a status answer. Login stores pbUser in the session, and the later steps need it
 * because readOrCreateConfig throws without it, so a client has to log in before the other
 * actions. readOrCreateConfig creates one folder per session and caches it there: uploads and
 * copies write into it, and link creation uses its name for a PackageRequest that is registered
 * with TempDownloadRegistry. Link creation may also send the link by e-mail, using the text of one
 * of two config-folder files picked by a request flag; each file is created with default content
 * when it is missing. Every answer goes through displayAnswer, which writes a short block of
 * CRLF-separated lines holding a status number, a message and an extra field.
 */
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
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.StreamReader;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.ZipArchiver;
import com.velronia.commons.util.fileio.FileInfoTool;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.util.SyncManagerFactory;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Uses the request and response objects and helpers such as getPackageFile, replaceTemplateParams,
 * extractSubjectFromBody and sendEmailNotification, none of which are declared here, so they come
 * from PublicLink4Browser. State that must last across calls is kept only in the HTTP session.
 */
public class PublicLink extends PublicLink4Browser {

	/**
	 * Generates a Public Link package for a given request. It also calls
	 * <tt>sendLinkEmail()</tt> to send an e-mail.
	 */
	private void loadOrCreateTemplate() {
		PackageRequest packageRequest;
		File packageFile;
		PublicLinkPackage publicLinkPackage;
		// packageName is filled from the session folder, and the other three locals are then
		// assigned in order: the request, the file derived from it, and the package built from
		// that file.
		String packageName;

		// This is the id that authenticate stores. Both parameters below are parsed before the id
		// is tested, so parsing happens even for a session without a login.
		String id = (String) request.getSession().getAttribute("pbUser");
		// sourceId is parsed with Long.parseLong, so the parameter must hold a decimal long value
		// such as 42.
		long sourceId = Long.parseLong(request.getParameter(StringDecoder.decode("")));
		// replaceExisting is true only when the parameter equals the fixed literal. It goes into
		// the PackageRequest and is also passed through sendLinkEmail to openPublicHolder, where
		// it picks which of the two config-folder texts fills the e-mail body.
		boolean replaceExisting = request.getParameter(StringDecoder.decode("")).equals("");

		// Without a login no folder, request or package is created, and the client gets status -2.
		if (id == null) {
			displayAnswer(-2, "ERROR", "");
			return;
		}

		try {
			// The package is named after the session's public-link folder, so all links made in
			// one session get the same package name.
			packageName = readOrCreateConfig().getName();
		} catch (VelroniaException e) {
			// The exception message is logged and is also returned to the client as the extra
			// field of status -4.
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			displayAnswer(-4, "ERROR", e.getMessage());
			return;
		}

		// create a new Package Request object
		packageRequest = new PackageRequest(id, packageName, sourceId, replaceExisting);
		// initialize runs before registration, so the registry gets the request already
		// initialized.
		packageRequest.initialize();

		// Registration and persistHolders run before the package file is opened, so the request
		// stays registered and persisted even when the PublicLinkPackage constructor below fails.
		TempDownloadRegistry.getInstance().register(packageRequest);
		TempDownloadRegistry.getInstance().persistHolders();

		// create an instance of a package
		packageFile = getPackageFile(packageRequest);
		// getPackageFile maps the registered request to a file, and the package object is built
		// from that file; the constructor may throw IOException.
		try {
			publicLinkPackage = new PublicLinkPackage(packageFile);
		} catch (IOException e) {
			// On failure the file path and the exception message are logged, and the method
			// returns without sending an e-mail or a link answer.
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
		// This is the same login guard the handlers use: without pbUser no folder is made and a
		// VelroniaException is thrown, which each caller turns into its own error status.
		String id = (String) request.getSession().getAttribute("pbUser");
		if (id == null) {
			throw new VelroniaException(StringDecoder.decode(""));
		}

		// loadOrCreateTemplate, authenticate, receiveUploadChunk and copyFileToPbFolder all call
		// this method, so they all see the same folder within one session. Uploads and copies
		// therefore land in the folder that link creation takes its package name from.
		if (request.getSession().getAttribute("publicLinkFolder") == null) {
			// createTimestampedFolder receives the user id. The File it returns is stored under
			// publicLinkFolder before it is returned, so a second call in the same session skips
			// this branch.
			File x = TempDownloadRegistry.getInstance().createTimestampedFolder(id);
			request.getSession().setAttribute("publicLinkFolder", x);
			return x;
		}
		// The cast relies on File values being the only thing stored under publicLinkFolder; in
		// this class that attribute is set only in the branch above.
		return (File) request.getSession().getAttribute("publicLinkFolder");
	}

	/**
	 * Receives an upload and reports its result.
	 */
	private void loadEmailTemplate() {
		// receiveUploadChunk returns 0, 1 or 2, which become status 1 with the extra field "0",
		// status -5 and status -4. Any other value would also give -4.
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
		// The capacity of 2048 is only a starting size; StringBuffer grows when text or more are
		// longer.
		StringBuffer ans = new StringBuffer(2048);
		// Lines end in CRLF. The first line gets two line ends, which leaves an empty line between
		// it and the lines that follow.
		String eol = "\r\n";

		ans.append(StringDecoder.decode("")).append(eol).append(eol);

		ans.append(StringDecoder.decode("")).append(eol);
		// status, text and more are written on three consecutive lines, each wrapped in fixed
		// strings. One fixed line comes before them and two come after. For displayAnswer(2, url,
		// "") the url ends up on the text line.
		ans.append(StringDecoder.decode("")).append(status).append(StringDecoder.decode("")).append(eol);
		ans.append(StringDecoder.decode("")).append(text).append(StringDecoder.decode("")).append(eol);
		ans.append(StringDecoder.decode("")).append(more).append(StringDecoder.decode("")).append(eol);
		ans.append(StringDecoder.decode("")).append(eol);
		ans.append(StringDecoder.decode("")).append(eol);

		// The whole answer is encoded as UTF-8 and written with a single call; the stream is
		// neither flushed nor closed here.
		stream.write(ans.toString().getBytes("UTF-8"));
	}

	private void authenticate() {

		// The credentials come from two request parameters. Both must be present, or status -1 is
		// sent before any user lookup.
		String userId = request.getParameter(StringDecoder.decode(""));
		String password = request.getParameter("");

		if (userId == null || password == null) {
			displayAnswer(-1, "ERROR", "");
			return;
		}

		// A null holder means the credentials were not accepted. The session then gets no pbUser,
		// and status -2 is sent.
		if (UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userId, password) == null) {
			displayAnswer(-2, "ERROR", "");
			return;
		}

		// Storing pbUser is what the other actions depend on, because readOrCreateConfig and
		// loadOrCreateTemplate both check it.
		request.getSession().setAttribute("pbUser", userId);

		try {
			// The folder is created right after login, so its name can go back to the client as
			// the extra field of status 1.
			File p = readOrCreateConfig();
			displayAnswer(1, "", p.getName());
		} catch (VelroniaException e) {
			// A VelroniaException while getting the folder gives status -1, but pbUser stays set
			// in the session.
			displayAnswer(-1, "ERROR", "");
			return;
		}
	}


	private String verifyPassword() {
		// The file lives in the StaticConfig config folder and is read again on every call, so an
		// edit to it shows up on the next e-mail without a restart.
		File file = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
		if( file.exists() ) {
			try {
				// An existing, readable file is returned as it is, and the default text below is
				// not built.
				return FileUtil.readFile(file, "");
			} catch (IOException e) {
				// A read failure is only logged. Control then falls through to building the
				// default text, which is written over the unreadable file.
				LoggingFW.log(40000, this, StringDecoder.decode("") + file + 
						StringDecoder.decode("") + e.getMessage() );
			}
		}

		// File missing or unreadable: build the default content and save it to the config folder
		StringBuffer sb = new StringBuffer (11047);
		// Each piece is appended with a trailing CRLF, so the default text is a series of
		// CRLF-terminated lines in the order written here. The capacity of 11047 only sets the
		// starting size of the buffer.
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");

		// The default text is written to the config file and the same string is returned. If the
		// write succeeds, later calls read back exactly what this first call returned.
		FileUtil.writeFile(file, sb.toString(), "");
		return sb.toString();
	}

	
	
	/**
	 * All handlers use this overload. It sets the content type and character encoding on the
	 * response and then writes to its output stream. A null errorText is replaced first, so the
	 * word null never appears in the extra field.
	 */
	protected void displayAnswer (int statusCode, String message, final String errorText) {
		// The headers are set before the output stream is requested and written, so they are in
		// place before any body bytes go out.
		response.setContentType(StringDecoder.decode("")); 
		response.setCharacterEncoding(""); 
		try {
			displayAnswer(response.getOutputStream(), statusCode, message, errorText == null ? "" : errorText);
		} catch (IOException e) {
			// An IOException while writing is logged and not rethrown, so the calling handler
			// cannot tell that its answer failed.
			LoggingFW.log(40000, this, e.getMessage() );
		}
	}

	
	/**
	 * Returns the text of a file in the config folder. When the file is missing
	 * or cannot be read, the default text is written to it and returned.
	 */
	private String prepareUploadEnvironment() {
		// Uses the same read-or-create pattern as verifyPassword, for this method's own file in
		// the config folder. The file is read again on every call.
		File f = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
		if (f.exists()) {
			try {
				// A readable existing file is returned directly and the default text is not built.
				return FileUtil.readFile(f, "");
			} catch (IOException e) {
				// A read failure is logged, and the default text below then replaces the file's
				// content.
				LoggingFW.log(40000, this, StringDecoder.decode("") + f + StringDecoder.decode("") + e.getMessage());
			}
		}
		
		// Build the default text and save it
		StringBuffer sb = new StringBuffer(11056);
		// Pieces are appended in order, each ending in CRLF. The blank source lines between groups
		// only lay out the code and add nothing to the text. The capacity of 11056 only sets the
		// starting size.
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		
		// The default text is saved so that the next call finds the file and returns its content
		// instead of building the text again.
		FileUtil.writeFile(f, sb.toString(), "");
		return sb.toString();
	}


	/***
	 * Dispatches the request according to its action parameter.
	 * 
	 * @return always false at this point.
	 */
	@Override
	public boolean handle() {
		// A fixed attribute is set on the request before dispatching, so it is present whichever
		// action runs.
		request.setAttribute(StringDecoder.L(""), StringDecoder.L(""));

		String action;
		// action is assigned inside the first condition. A missing parameter makes every
		// comparison false, and like any unknown value it sends the request to authenticate.
		if ((action = request.getParameter(StringDecoder.L(""))) != null && action.equals(StringDecoder.L(""))) {
			// Upload path: loadEmailTemplate answers with its mapping of the result of
			// receiveUploadChunk.
			this.loadEmailTemplate();
		} else if (action != null && action.equals(StringDecoder.L(""))) {
			// Link-creation path, which needs pbUser from an earlier login.
			this.loadOrCreateTemplate();
		} else if (action != null && action.equals(StringDecoder.L(""))) {
			// Copy path, which needs a session user id and uses the session folder as its target.
			this.copyFileToPbFolder();
		} else {
			// Default path: a login using the credentials passed as request parameters.
			this.authenticate();
		}

		// The result is false on every path, whatever the action or its outcome.
		return false;
	}


	/*
	 * Appends one uploaded chunk to its target file. Returns 0 on success, 1
	 * if an existing file could not be deleted and 2 on an error.
	 */
	private int receiveUploadChunk() {
		InputStream inputStream;
		// overwriteFlag stays 0 unless the parameter is present and FileUtil.toBoolean reports
		// true, in which case it is 1.
		int overwriteFlag = 0;
		if (request.getParameter(StringDecoder.L("")) != null) {
			overwriteFlag = FileUtil.toBoolean(request.getParameter(StringDecoder.L(""))) ? 1 : 0;
		}

		try {
			// ---------------------------------------------------------------
			// First we will read the header information
			// ---------------------------------------------------------------
			inputStream = request.getInputStream();

			// The request body starts with a header read in this order: four ints (the file id,
			// the chunk number, the chunk count and the byte count), then the file name. The chunk
			// bytes follow in the same stream. Chunk numbers run from 1 to totalChunks.
			int fileUniqueId = StreamReader.readInt(inputStream);
			int chunkId = StreamReader.readInt(inputStream);
			int totalChunks = StreamReader.readInt(inputStream);
			int chunkBytes = StreamReader.readInt(inputStream);
			// fileName comes from the client and may contain path parts. It is resolved against
			// the session folder and checked below before anything is written.
			String fileName = StreamReader.readString(inputStream);

			// Without a login readOrCreateConfig throws VelroniaException, which the catch below
			// turns into result 2.
			File parentDir = readOrCreateConfig();

			File f = new File(parentDir, fileName);
			// With the folder /tmp/pl/x, the name ../y resolves to /tmp/pl/y and is rejected with
			// 2, while sub/a.txt resolves inside the folder and is accepted.
			if (!isInsideFolder(parentDir, f)) {
				return 2;
			}
			// A nested name such as sub/a.txt needs its parent folders first. The result of mkdirs
			// is not checked; a failure appears as an IOException when the file is opened.
			if (!f.getParentFile().exists()) {
				f.getParentFile().mkdirs();
			}

			// The message is built only when isDebugEnabled reports true, so the StringBuilder
			// work is skipped otherwise.
			if (LoggingFW.isDebugEnabled(this)) {
				LoggingFW.log(10000, this,
						new StringBuilder(StringDecoder.L("")).append(fileUniqueId).append(StringDecoder.L("")).append(chunkId)
								.append(StringDecoder.L("")).append(totalChunks).toString());
			}

			// ---------------------------------------------------------------
			// Now read the right part of the file
			// ---------------------------------------------------------------
			if (chunkId == 1 && f.exists() && overwriteFlag == 0) {
				// there is no need to delete file if overWriteFlag is
				// true.
				if (!f.delete()) {
					// Only the first chunk clears an old file. A failed delete is logged and
					// returns 1, which loadEmailTemplate answers with -5.
					LoggingFW.log(40000, this, new StringBuilder(StringDecoder.L("")).append(f)
							.append(StringDecoder.L("")).toString());
					return 1;
				}
			}

			BufferedOutputStream bos = null;

			// The file is opened in append mode, so the chunks must arrive in order: chunk 2 of 3
			// is added after the bytes of chunk 1. With overwriteFlag at 1, an existing file is
			// kept and chunk 1 is appended to its content.
			bos = new BufferedOutputStream(new FileOutputStream(f, true));
			int i;
			// Exactly chunkBytes bytes are copied one at a time from the request stream. The
			// BufferedOutputStream collects them, so each byte does not become its own write to
			// the file.
			for (i = 0; i < chunkBytes; i++) {
				byte b = (byte) inputStream.read();
				bos.write(b);
			}
			// close flushes the buffered bytes to disk before f.length() is read below.
			bos.close();

			// This runs only on the last chunk, for example chunkId 3 of totalChunks 3. A running
			// total in the session is then raised by the length of the finished file: 1000 already
			// stored plus a 500-byte file gives 1500.
			if (totalChunks == chunkId) {
				Long totalSize = (Long) request.getSession().getAttribute(StringDecoder.L(""));
				// The total is updated only when a Long is already stored; this method never
				// creates it.
				if (totalSize != null) {
					request.getSession().setAttribute(StringDecoder.L(""),
							new Long(totalSize.longValue() + f.length()));
				}
				// A session attribute is removed once the last chunk has been written.
				request.getSession().removeAttribute(StringDecoder.L(""));
			}

			// This is logged for every successful chunk, with its byte count and the file name.
			LoggingFW.log(10000, this, new StringBuilder(StringDecoder.L("")).append(chunkBytes).append(StringDecoder.L(""))
					.append(f.getName()).toString());
			return 0;
		} catch (IOException e) {
			// I/O failures, including a failed canonical path lookup in isInsideFolder, are logged
			// and end in result 2, which the caller answers with -4.
			LoggingFW.log(40000, this, e.getMessage());
		} catch (VelroniaException e) {
			// A missing login while getting the folder also ends in result 2.
			LoggingFW.log(40000, this, e.getMessage());
		}

		return 2;
	}


	/**
	 * Compose an email including the direct link to file, if configured to do
	 * so.
	 */
	private void sendLinkEmail(PackageRequest packageRequest, PublicLinkPackage pbp, boolean toHomeDir) {

		// Nothing is composed or sent unless the package asks for e-mail; the caller still answers
		// with the link either way.
		if (!pbp.isSendEmail()) {
			return;
		}

		// -------------------------------------------------------------------
		// Create Email Template
		// -------------------------------------------------------------------
		String body = replaceTemplateParams(null, packageRequest, openPublicHolder(toHomeDir), pbp, false);
		// The subject comes from the filled body through extractSubjectFromBody, so the chosen
		// config text controls both the subject and the body.
		String subject = extractSubjectFromBody(body);

		String userId;
		// The sender's id is read from the session. A null id is only logged here and is then
		// passed to fetchUserHolder as it is.
		if ((userId = (String) request.getSession().getAttribute("")) == null) {
			LoggingFW.log(40000, this, StringDecoder.L(""));
		}

		DefaultUserHolder userHolder;
		// The holder is fetched with a null password and supplies the sender's full name and
		// address. A null holder answers -2 and no mail is sent.
		if ((userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userId, null)) == null) {
			displayAnswer(-2, "", "");
			return;
		}

		// -------------------------------------------------------------------
		// Send Email Notification
		// -------------------------------------------------------------------
		sendEmailNotification(body, subject, pbp.getRecipientEmail(), userHolder.getFullName(),
				userHolder.getEmailRecipient());
	}


	/**
	 * Copies a stored file, or a zip of a stored folder, into the public link
	 * folder.
	 */
	protected void copyFileToPbFolder() {

		// -------------------------------------------------------------------
		// Verify Request came from the right place
		// -------------------------------------------------------------------
		String userId;
		// The session must hold a user id, or -2 is sent before any parameter is read.
		if ((userId = (String) request.getSession().getAttribute("")) == null) {
			displayAnswer(-2, "", "");
			return;
		}

		// A null holder also answers -2, so a copy needs both a session id and a user that
		// fetchUserHolder can find.
		if (UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userId,
				null) == null) {
			displayAnswer(-2, "", "");
			return;
		}

		// -------------------------------------------------------------------
		// Retrieve request parameters
		// -------------------------------------------------------------------
		String syncrifyDeviceId = request.getParameter(StringDecoder.L(""));
		// The device id, digest and source folder together identify the stored item that
		// SyncManager.getAbsoluteFile resolves below.
		String digest = request.getParameter(StringDecoder.L(""));
		String sourceFolder = request.getParameter(StringDecoder.L(""));
		// requestETag is optional. When it is present and not empty, the length check uses the
		// length from AesFileCipher instead of the size on disk.
		String requestETag = request.getParameter(StringDecoder.L(""));
		long requestFileLength = -1;
		try {
			requestFileLength = Long.parseLong(request.getParameter(StringDecoder.L("")));
		} catch (NumberFormatException e) {
			// the length stays -1 and fails the length check below
		}

		// Everything below runs inside this try. A VelroniaException or any other Throwable,
		// including a NumberFormatException from the ETag, is logged and ends in the shared -1 at
		// the end.
		try {
			// ---------------------------------------------------------------
			// Now figure out where we will copy the file
			// ---------------------------------------------------------------
			File configFolder = readOrCreateConfig();

			// ---------------------------------------------------------------
			// Figure out the absolute path where the file exists and if
			// it exists then we copy it to a new location
			// ---------------------------------------------------------------
			File selectedFile = SyncManagerFactory.createSyncManager().getAbsoluteFile(userId, syncrifyDeviceId, digest,
					sourceFolder, SyncManager.SMFileType.regular);
			// Three cases follow: a regular file is copied after a length check, a directory is
			// zipped, and null or anything else is reported as not found.
			if (selectedFile != null && selectedFile.isFile()) {

				// -----------------------------------------------------------
				// Obtain the length of the file. If ETag of the file is
				// provided, then use it to compute the original length,
				// otherwise use the original length of the file itself.
				// This length of the file must match with the requestLength.
				// -----------------------------------------------------------
				long targetFileLength = selectedFile.length();
				// With no ETag and a 1040-byte file, the length parameter must be 1040. With an
				// ETag, the value from getOriginalLength must match instead.
				if (requestETag != null && requestETag.length() > 0) {
					AesFileCipher fc = new AesFileCipher();
					// The ETag is parsed as an int, so it must be a decimal number. Anything else
					// throws NumberFormatException, which the Throwable handler catches.
					targetFileLength = fc.getOriginalLength(selectedFile, Integer.parseInt(requestETag));
				}

				// On any mismatch the copy is skipped. The log records the requested length and
				// the raw size on disk, and the method falls through to status -1.
				if (targetFileLength == requestFileLength) {
					// ---------------------------------------------------
					// The lengths match, so we can now copy the file
					// ---------------------------------------------------
					File newFile = new File(configFolder, selectedFile.getName());
					// The copy keeps the source file's name inside the session folder. Success
					// answers 3 and an IOException answers -4; either way the method ends here.
					try {
						FileUtil.copyFile(selectedFile, newFile);
						displayAnswer(3, "", "");
					} catch (IOException e) {
						displayAnswer(-4, "", "");
					}
					return;
				}

				// -----------------------------------------------------------
				// If we reached here, then there is a discrepancy in the
				// file length i.e., file length from request doesn't
				// match with the one on the server.
				// -----------------------------------------------------------
				LoggingFW.log(20000, this, new StringBuilder(StringDecoder.L("")).append(selectedFile)
						.append(StringDecoder.L("")).append(requestFileLength).append(StringDecoder.L(""))
						.append(selectedFile.length()).toString());
			} else if (selectedFile != null && selectedFile.isDirectory()) {
				// The zip goes into the session folder under the name that
				// PublicLinkPackage.suffixedFile gives for the directory.
				File newZipFile = new File(configFolder,
						PublicLinkPackage.suffixedFile(selectedFile).getName());
				try {
					// The archive is built in a temporary file from TempFileManager and only then
					// copied into place, so the target appears only after zipping has finished.
					File temporaryFile = TempFileManager.getInstance().createTempFileOnExit(StringDecoder.L(""));

					ZipArchiver.zipDirectoryExcludingEmpty(selectedFile.getAbsolutePath(),
							temporaryFile.getAbsolutePath());
					// A false result here, or any exception while zipping or copying, skips this
					// answer and leads to the final -1.
					if (FileInfoTool.createFileOperations().copy(temporaryFile, newZipFile, true)) {
						displayAnswer(3, "", "");
						return;
					}
				} catch (Exception e) {
					// this is handled below
				}
			} else {
				// The log names the user, device id, digest and source folder, so a failed lookup
				// can be matched to its request.
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.L("")).append(userId)
						.append(StringDecoder.L("")).append(syncrifyDeviceId)
						.append(StringDecoder.L("")).append(digest).append(StringDecoder.L("")).append(sourceFolder)
						.toString());
				// ---------------------------------------------------
				// The file could not be found
				// ---------------------------------------------------
				displayAnswer(-1, "", "");
				// The early return keeps the shared -1 below from being sent a second time.
				return;
			}

		} catch (VelroniaException e) {
			// The exception is logged, and the shared -1 below is then sent.
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.L(""))
					.append(e.getMessage()).toString());
		} catch (Throwable t) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.L(""))
					.append(t.getMessage()).toString());
		}
		// This is the shared failure answer for a length mismatch, a failed zip or copy of a
		// directory, and caught exceptions.
		displayAnswer(-1, "", "");
	}


	/*
	 * Tells whether file lies below the folder base.
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException {
		// Canonical paths resolve .. segments and symbolic links, so the test compares where both
		// paths actually point.
		String basePath = base.getCanonicalPath();
		// The added separator stops a sibling with a longer name from passing: with base /data/pl,
		// the path /data/pl2/f would otherwise pass because it starts with /data/pl.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		// The base folder itself fails this test, because its canonical path lacks the added
		// separator.
		return file.getCanonicalPath().startsWith(basePath);
	}


	/**
	 * Picks the value passed to the e-mail template, depending on toHomeDir.
	 */
	private String openPublicHolder(boolean toHomeDir) {
		// toHomeDir is the replaceExisting flag from loadOrCreateTemplate, passed on through
		// sendLinkEmail.
		String status;
		if (toHomeDir) {
			// In this branch the result is the text of the file that verifyPassword reads, or
			// creates with default content.
			status = verifyPassword();
		} else {
			// In this branch the result is the text of the file handled by
			// prepareUploadEnvironment, created with its default content if needed.
			status = prepareUploadEnvironment();
		}

		return status;
	}
}
