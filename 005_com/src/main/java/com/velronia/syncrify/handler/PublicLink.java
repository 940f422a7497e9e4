/*
 * Serves the browser side of a public-link feature: it logs a user into the HTTP session, takes
 * file uploads in chunks, copies a user's existing files or zipped folders into a per-session
 * holder folder, and finally registers a PbHolder for that folder and answers with a link. The
 * inherited request and response carry all traffic, and the session is the shared state. It holds
 * the user name set by loginSession, the holder folder that getSessionHolderFolder creates once
 * per session, and an upload-size counter. A client is expected to log in first, then upload or
 * copy files, then ask for the package. Every branch ends by writing one numeric result code
 * through displayAnswer.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.DataStreams;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.ZipUtil;
import com.velronia.commons.util.fileio.FileInfoTool;
import com.velronia.commons.util.fileio.FileOperations2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.PbHolder;
import com.velronia.syncrify.util.PbHolderRegistry;
import com.velronia.syncrify.util.PublicLinkPackage;
import com.velronia.syncrify.util.SyncManagerFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.StringDecoder;

/**
 * Request handler built on PublicLink4Browser. It overrides handle and relies on the inherited
 * request, response, getPackageFile, replaceTemplateParams, extractSubjectFromBody and
 * sendEmailNotification. Result codes written by this class are 1 for login or chunk success, 2
 * for a created package, 3 for a finished copy, -1 for a general failure, -2 when the user is
 * missing or unknown, -4 for an I/O or holder-folder error, and -5 when an old upload could not be
 * removed.
 */
public class PublicLink extends PublicLink4Browser {

	/**
	 * Returns the template used when the package is downloaded immediately. A copy in the config folder wins; otherwise the built-in template is written
	 * there and returned.
	 */
	private String loadMainTemplate() {
		// The template file lives in the folder named by StaticConfig, so an administrator can
		// replace the built-in text without rebuilding.
		File tempFile = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
		if (tempFile.exists()) {
			try {
				// If reading fails, the exception is only logged and control falls through to the
				// built-in template below. That template then replaces the unreadable file on
				// disk.
				return CommonUtil.readFileToString(tempFile, "");
			} catch (IOException e) {
				LoggingFW.log(40000, this, new StringBuilder().append(StringDecoder.decode("")).append(tempFile).append(StringDecoder.decode("")).append(e.getMessage()).toString());
			}
		}

		// The capacity is preset close to the final length so the buffer does not have to grow
		// while the many lines are appended.
		StringBuffer template = new StringBuffer(11056);
		// Every template line is terminated with CRLF, so the returned text uses Windows line ends
		// whatever platform the server runs on.
		template.append(StringDecoder.decode("")).append("\r\n");
		// Appending an empty literal followed by CRLF produces a blank line in the template.
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append("").append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");
		template.append(StringDecoder.decode("")).append("\r\n");

		// The built-in text is written to the config folder, so later calls take the file branch
		// above. Any edits made to that file from then on win over the built-in lines.
		CommonUtil.writeStringToFile(tempFile, template.toString(), "");
		// Calling toString again builds a second String with the same content as the one just
		// written to disk.
		return template.toString();
	}

	/**
	 * Creates and registers a PbHolder for the session's holder folder, reads the package file
	 * that belongs to it, optionally mails a notification, and answers with code 2 and the link.
	 * The files must already be in the holder folder, through receiveFileChunk or
	 * copyFileToPbFolder.
	 */
	private void handlePackageRequest() {
		// The user name is the one loginSession stored in the session, not a request parameter, so
		// a request without a prior login gets -2.
		String userName = (String) request.getSession().getAttribute("");
		// The size parameter must be a decimal long. It is parsed before the user check, so a
		// missing or malformed value throws NumberFormatException out of this method.
		long fileSize = Long.parseLong(request.getParameter(StringDecoder.decode("")));
		// The async flag is true only when the parameter equals one fixed value. The parameter
		// must be present, because equals is called on it directly.
		boolean async = request.getParameter(StringDecoder.decode("")).equals("");
		if (userName == null) {
			displayAnswer(-2, "", "");
			return;
		}
		File holderFolder = null;
		try {
			// This is the same folder the chunks and copies of this session went into, because
			// getSessionHolderFolder keeps it in the session after the first call.
			holderFolder = getSessionHolderFolder();
		} catch (VelroniaException e) {
			// getSessionHolderFolder throws only when the session has no user; that case answers
			// -4 and carries the exception message as the error text.
			LoggingFW.log(40000, this, new StringBuilder().append(StringDecoder.decode("")).append(e.getMessage()).toString());
			displayAnswer(-4, "", e.getMessage());
			return;
		}

		// The holder keeps only the folder's name, not its path, together with the owner, the
		// reported size and the async flag.
		PbHolder pbHolder = new PbHolder(userName, holderFolder.getName(), fileSize, async);
		// initialize runs before the holder is added to the registry, so the registry never
		// receives an uninitialized holder.
		pbHolder.initialize();

		// Registering and saving happen before the package file is read, so the holder stays
		// registered and persisted even if the package cannot be parsed below.
		PbHolderRegistry.getInstance().addHolder(pbHolder);
		PbHolderRegistry.getInstance().saveHolders();

		// getPackageFile is inherited and decides where the package file for this holder is found.
		File packageFile = getPackageFile(pbHolder); // Now, we need to read the package file
		PublicLinkPackage tempPackage = null;
		try {
			// The PublicLinkPackage constructor reads and parses the file and throws IOException
			// when it cannot.
			tempPackage = new PublicLinkPackage(packageFile);
		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder().append(StringDecoder.decode("")).append(packageFile).append(StringDecoder.decode("")).append(e.getMessage()).toString());
			return;
		}

		// The e-mail goes out before the answer is written. sendPackageEmail returns at once when
		// the package does not ask for mail.
		sendPackageEmail(pbHolder, tempPackage, async);

		// On success the data slot of the answer carries the link built from the holder's key; the
		// error-text slot is left empty.
		displayAnswer(2, tempPackage.buildLink(pbHolder.getHolderKey(), false), "");
	}

	/**
	 * Receives one chunk of an upload from the browser and answers with the outcome.
	 */
	private void handleChunkUpload() {
		// Codes from receiveFileChunk are mapped to answer codes here: 0 becomes 1, 1 becomes -5,
		// and anything else becomes -4.
		int result = receiveFileChunk();
		if (result == 0) {
			// The success answer carries the raw result as text, which is always "0" in this
			// branch.
			displayAnswer(1, "", "" + result);
		} else if (result == 1) {
			displayAnswer(-5, "", "");
		} else {
			displayAnswer(-4, "", "");
		}
	}

	/**
	 * Reads one part of a file from the request body and appends it to the file in the session's holder folder.
	 * 
	 * @return 0 on success, 1 if an existing file could not be removed, 2 on any other error
	 */
	private int receiveFileChunk() {
		try {
			// replace is true only when the parameter is present and Boolean.parseBoolean accepts
			// it, which means "true" in any letter case. Any other value, including a missing one,
			// gives false.
			boolean replace = request.getParameter(StringDecoder.decode("")) != null && Boolean.parseBoolean(request.getParameter(StringDecoder.decode(""))) ? true : false;
			// The request body is read as a raw stream: first the header, then exactly partLength
			// data bytes.
			InputStream is = request.getInputStream();

			// Header: four integers followed by the file name
			int fileContentLength = DataStreams.readInt(is);
			int partNumber = DataStreams.readInt(is);
			int partCount = DataStreams.readInt(is);
			int partLength = DataStreams.readInt(is); // bytes that follow for this part
			// The name may contain folder parts; it is resolved relative to the holder folder on
			// the next lines.
			String fileName = DataStreams.readString(is);

			// This throws VelroniaException when no user is logged into the session; the catch
			// below turns that into result 2.
			File holderFolder = getSessionHolderFolder();
			File fileOnServer = new File(holderFolder, fileName); // This is the file on the server
			// Reject names that resolve outside the holder folder
			if (!fileOnServer.getCanonicalPath().startsWith(holderFolder.getCanonicalPath() + File.separator)) {
				return 2;
			}
			// Names with folder parts need their parent folders inside the holder folder; mkdirs
			// creates every missing level.
			if (!fileOnServer.getParentFile().exists()) {
				fileOnServer.getParentFile().mkdirs();
			}
			// The guard keeps the debug message from being built when debug logging is off.
			if (LoggingFW.isDebugEnabled(this)) {
				LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(fileContentLength).append(StringDecoder.decode("")).append(partNumber).append(StringDecoder.decode("")).append(partCount).toString());
			}

			// Only the first part decides about an existing file; later parts always append.
			// Without replace the old file is deleted so the upload starts empty. With replace the
			// existing file is kept and the new bytes go after its content.
			if (partNumber == 1) {
				if (fileOnServer.exists()) {
					if (!replace) {
						if (!fileOnServer.delete()) {
							LoggingFW.log(40000, this, new StringBuilder().append(StringDecoder.decode("")).append(fileOnServer).append((StringDecoder.decode(""))).toString());
							// A file that cannot be deleted stops the upload before any byte is
							// written, and handleChunkUpload answers -5.
							return 1;
						}
					}
				}
			}

			// Now, store data in the file
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileOnServer, true));

			// Copies exactly partLength bytes, one read at a time. The BufferedOutputStream
			// collects the single-byte writes before they reach the disk.
			for (int i = 0; i < partLength; i++) {
				bos.write(is.read());
			}
			bos.close();

			// The last part is recognised by its number matching partCount. At that point the
			// whole file is on disk and its full length is known.
			if (partNumber == partCount) {
				request.getSession().getAttribute(StringDecoder.decode(""));
				// The running upload total is kept in the session as a Long and is only updated
				// when it already exists; this method never creates it.
				Long uploadedSize = (Long) request.getSession().getAttribute(StringDecoder.decode(""));
				if (uploadedSize != null) {
					// The total grows by the whole file's length on disk, not by this part. For
					// example, a total of 1000 and a finished file of 250 bytes give 1250.
					request.getSession().setAttribute(StringDecoder.decode(""), new Long(uploadedSize.longValue() + fileOnServer.length()));
				}
				// This session attribute is dropped once the file is complete, so it lives only
				// while a file's parts are arriving.
				request.getSession().removeAttribute(StringDecoder.decode(""));
			}

			// This log call has no debug guard, so its message is built on every successful part.
			LoggingFW.log(10000, this, new StringBuilder().append(StringDecoder.decode("")).append(partLength).append(StringDecoder.decode("")).append(fileOnServer.getName()).toString());
			return 0;
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
		return 2;
	}

	/**
	 * Chooses between the two templates: the asynchronous-package template when async is true, the
	 * main one otherwise.
	 */
	private String loadTemplate(boolean async) {
		if (async) {
			return loadAltTemplate();
		} else {
			return loadMainTemplate();
		}
	}

	/**
	 * Returns the template used for asynchronous packages. A copy in the config folder wins; otherwise the built-in template is written there and
	 * returned.
	 */
	private String loadAltTemplate() {
		// The alternative template has its own file in the config folder, so the two templates can
		// be edited separately.
		File tempFile = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
		if (tempFile.exists()) {
			try {
				// As in loadMainTemplate, a read failure is only logged, and the built-in text
				// below then replaces the file.
				return CommonUtil.readFileToString(tempFile, "");
			} catch (IOException e) {
				LoggingFW.log(40000, this, new StringBuilder().append(StringDecoder.decode("")).append(tempFile).append(StringDecoder.decode("")).append(e.getMessage()).toString());
			}
		}
		// The capacity is preset close to the final length of the built-in text so the buffer does
		// not have to grow.
		StringBuffer t = new StringBuffer(11047);
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append("").append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");
		t.append(StringDecoder.decode("")).append("\r\n");

		// Writing the built-in text back makes the file branch above apply on the next call.
		CommonUtil.writeStringToFile(tempFile, t.toString(), "");
		return t.toString();
	}

	/**
	 * Entry point for each request. It picks one action from a single request parameter, and every
	 * branch writes its own answer through displayAnswer.
	 */
	@Override
	public boolean handle() {
		// A fixed request attribute is set before dispatch, so it is present whichever branch
		// runs.
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		// The action parameter selects the branch. The checks run in order and the first match
		// wins.
		String actionParam = request.getParameter(StringDecoder.decode(""));

		// The null checks come first so that a request without the parameter reaches the login
		// branch instead of throwing.
		if (actionParam != null && actionParam.equals(StringDecoder.decode(""))) {
			handleChunkUpload();
		} else if (actionParam != null && actionParam.equals(StringDecoder.decode(""))) {
			handlePackageRequest();
		} else if (actionParam != null && actionParam.equals(StringDecoder.decode(""))) {
			copyFileToPbFolder();
		} else {
			// Any request without a recognised action is treated as a login attempt. loginSession
			// answers -1 when the credentials are missing.
			loginSession();
		}

		// The method always returns false once the chosen branch has written its answer.
		return false;
	}

	/**
	 * Sends the notification e-mail for the package, but only when the package asks for it.
	 * 
	 * @param pbHolder
	 * @param tempPackage
	 * @param async
	 */
	private void sendPackageEmail(PbHolder pbHolder, PublicLinkPackage tempPackage, boolean async) {
		// Packages that do not ask for mail leave here without loading a template or looking up
		// the user.
		if (!tempPackage.getSendEmail()) {
			return;
		}

		String template;
		// The template text is chosen by async. replaceTemplateParams, which is inherited, fills
		// in the holder and package values before the subject is taken from it.
		template = replaceTemplateParams(null, pbHolder, loadTemplate(async), tempPackage, false);
		// The subject comes out of the filled-in template, so placeholders in the subject are
		// already replaced.
		String emailSubject = extractSubjectFromBody(template); // Extract subject from the template
		// The sender is the session user; the recipient address comes from the package.
		String userName = (String) request.getSession().getAttribute("");
		if (userName == null) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}

		// The user is looked up with a null second argument, the same form copyFileToPbFolder
		// uses, and no password is needed here.
		DefaultUserHolder userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userName, null);
		if (userHolder == null) {
			// An unknown user answers -2 and sends no mail. The caller handlePackageRequest goes
			// on after this method returns.
			displayAnswer(-2, "", "");
			return;
		}
		// The recipient address comes from the package; the sender's full name and address come
		// from the user holder. The arguments follow the order of the inherited
		// sendEmailNotification.
		sendEmailNotification(template, emailSubject, tempPackage.getRecipientEmail(), userHolder.getFullName(), userHolder.getEmailRecipient());
	}

	/**
	 * Copies a file or folder of the logged-in user into the session's holder folder. A regular file is copied only when its length matches the size sent
	 * by the browser; a folder is zipped first.
	 */
	protected void copyFileToPbFolder() {
		// The session must hold a logged-in user, and that user must still be found by the user
		// manager; either failure answers -2.
		String userName = (String) request.getSession().getAttribute("");
		if (userName == null) {
			displayAnswer(-2, "", "");
			return;
		}
		if (UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userName, null) == null) {
			displayAnswer(-2, "", "");
			return;
		}

		// These four parameters say where the source file lives in the user's sync data. The
		// cipher-length parameter is optional.
		String userFolderValue = request.getParameter(StringDecoder.decode(""));
		String subFolder = request.getParameter(StringDecoder.decode(""));
		String filename = request.getParameter(StringDecoder.decode(""));
		String cipherLengthStr = request.getParameter(StringDecoder.decode(""));

		// Size of the file as reported by the browser
		long length = -1;
		try {
			// Long.parseLong throws NumberFormatException for a missing parameter as well as a
			// malformed one, so both cases leave length at -1.
			length = Long.parseLong(request.getParameter(StringDecoder.decode("")));
		} catch (NumberFormatException e) {
			// keeps -1, which will not match any file
		}
		try {
			// The target is the session's holder folder, the same one chunk uploads use. With no
			// session user this throws VelroniaException, which the outer catch turns into -1.
			File uploadFolder = getSessionHolderFolder(); // Target

			// The sync manager maps user, folder, subfolder and file name to a file on disk. It
			// may return null, which the next check handles.
			File file = SyncManagerFactory.createSyncManager().getAbsoluteFile(userName, userFolderValue, subFolder, filename, SyncManager.SMFileType.regular);

			if (file == null || !file.isFile()) { // Perhaps it is a folder?
				// A path that is neither a regular file nor a folder, including a null result, is
				// logged with all four path parts and answered with -1.
				if (file == null || !file.isDirectory()) {
					LoggingFW.log(40000, this, new StringBuilder().append(StringDecoder.decode("")).append(userName).append(StringDecoder.decode("")).append(userFolderValue).append(StringDecoder.decode("")).append(subFolder).append(StringDecoder.decode("")).append(filename).toString());
					displayAnswer(-1, "", "");
					return;
				}
				// A folder is stored under the name of the file that
				// PublicLinkPackage.getSidecarFile gives for it, not under the folder's own name.
				File targetFile = new File(uploadFolder, PublicLinkPackage.getSidecarFile(file).getName());
				try {
					// The zip goes to a temporary file first and is then copied, so the holder
					// folder only ever receives the finished archive.
					File tempFile = TempFileManager.getInstance().createTempFileWithInfix(StringDecoder.decode(""));
					// The whole folder is zipped, with both optional arguments passed as null. The
					// browser's size is not compared for folders.
					ZipUtil.zipDirectory(file.getAbsolutePath(), tempFile.getAbsolutePath(), null, null);
					FileOperations2 fileIO = FileInfoTool.createDefault();
					// Success answers 3. A false result or any exception in this block falls
					// through to the final -1 answer.
					if (fileIO.copyFile(tempFile, targetFile, true)) {
						displayAnswer(3, "", "");
						return;
					}
				} catch (Exception e) {
					// answered below
				}
			} else {
				// A regular file keeps its own name in the holder folder, so copying two files
				// with the same name overwrites the first copy.
				File targetFile = new File(uploadFolder, file.getName());
				// The size on disk is the default for the comparison. For an encrypted file it is
				// replaced by the length that AesFileCipher reads from the file.
				long originalLength = file.length();
				if (cipherLengthStr != null && cipherLengthStr.length() > 0) { // Encrypted file, need to extract the length
					AesFileCipher cipher = new AesFileCipher();
					// The cipher-length text must parse as an int. A NumberFormatException here
					// reaches the Throwable catch below and answers -1.
					originalLength = cipher.readOriginalLength(file, Integer.parseInt(cipherLengthStr));
				}
				// The copy only happens when the browser's size matches. For example, a browser
				// size of 5000 and an unencrypted file of 5032 bytes fail; with the cipher
				// parameter the copy proceeds only if readOriginalLength returns 5000.
				if (originalLength == length) {
					try {
						// A completed copy answers 3. An IOException answers -4, which is the only
						// code here that separates a failed copy from a size mismatch.
						CommonUtil.copyFile(file, targetFile);
						displayAnswer(3, "", "");
						return;
					} catch (IOException e) {
						displayAnswer(-4, "", "");
						return;
					}
				} else {
					// A mismatch is logged as a warning, then control falls through to the final
					// -1 answer. The logged actual size is the on-disk length, even when the
					// compared length came from the cipher.
					LoggingFW.log(20000, this, new StringBuilder().append(StringDecoder.decode("")).append(file).append(StringDecoder.decode("")).append(length).append(StringDecoder.decode("")).append(file.length()).toString());
				}
			}
		} catch (VelroniaException e) {
			// A missing session user surfaces here, because getSessionHolderFolder throws
			// VelroniaException.
			LoggingFW.log(40000, this, new StringBuilder().append(StringDecoder.decode("")).append(e.getMessage()).toString());
		} catch (Throwable e) {
			// Throwable catches everything else, including runtime errors from parsing and the
			// sync manager, so every failure path ends in the single -1 answer below.
			LoggingFW.log(40000, this, new StringBuilder().append(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
		// Every path that has not already answered and returned ends here with -1.
		displayAnswer(-1, "", "");
		return;

	}

	/**
	 * Writes the result of a request back to the browser.
	 * 
	 * @param errCode
	 * @param xml
	 * @param errParam
	 */
	protected void displayAnswer(int errCode, String xml, String errParam) {
		// The content type and character encoding are set before the output stream is fetched, so
		// they apply to the whole answer.
		response.setContentType(StringDecoder.decode(""));
		response.setCharacterEncoding("");

		// A null message becomes empty text; otherwise StringBuffer.append would write the word
		// null into the answer.
		if (errParam == null) {
			errParam = "";
		}
		try {
			// A failure to get or write the output stream is only logged. The browser then
			// receives whatever the container sends for an empty body.
			displayAnswer(response.getOutputStream(), errCode, xml, errParam);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}

	/**
	 * Logs a user in from request parameters. On success it stores the user name in the session
	 * and answers 1 with the name of the session's holder folder.
	 */
	private void loginSession() {
		String userName = request.getParameter(StringDecoder.decode(""));
		String userPassword = request.getParameter("");
		// Both parameters must be present; if either is missing nothing is looked up and the
		// answer is -1.
		if (userName != null && userPassword != null) {
			// Unlike the other lookups in this class, this one passes the password, and a null
			// result means the name or password was not accepted.
			if (UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userName, userPassword) == null) {
				displayAnswer(-2, "", "");
				return;
			}
			// The session user must be set before getSessionHolderFolder is called, because that
			// method throws when no user is stored.
			request.getSession().setAttribute("", userName);
			try {
				// This call creates the holder folder on the first login of a session. The client
				// receives the folder's name, the same name handlePackageRequest later gives to
				// PbHolder.
				displayAnswer(1, "", getSessionHolderFolder().getName());
			} catch (VelroniaException e) {
				displayAnswer(-1, "", "");
			}
			return;
		}
		// Reached only when the user name or password parameter is missing.
		displayAnswer(-1, "", "");
	}

	/**
	 * Writes the answer body with the error code, the data and the message to the given stream.
	 * 
	 * @param os
	 * @param errCode
	 * @param xml
	 * @param errMessage
	 * @throws IOException
	 */
	protected void displayAnswer(OutputStream os, int errCode, String xml, String errMessage) throws IOException {
		// Builds the whole answer in memory and writes it in one call; the 2048 capacity only
		// avoids regrowth for short answers.
		StringBuffer sb = new StringBuffer(2048);
		String lineEnd = "\r\n";
		// The answer starts with one line followed by an empty line, and every later line ends in
		// CRLF as well.
		sb.append("").append(lineEnd).append(lineEnd);
		sb.append(StringDecoder.decode("")).append(lineEnd);

		// The code, the data and the message each sit between a fixed opening and closing text on
		// their own line, in this order.
		sb.append(StringDecoder.decode("")).append(errCode).append(StringDecoder.decode("")).append(lineEnd);
		// The data text is appended as given; handlePackageRequest puts the link here.
		sb.append(StringDecoder.decode("")).append(xml).append(StringDecoder.decode("")).append(lineEnd);
		sb.append(StringDecoder.decode("")).append(errMessage).append(StringDecoder.decode("")).append(lineEnd);
		sb.append(StringDecoder.decode("")).append(lineEnd);
		sb.append(StringDecoder.decode("")).append(lineEnd);

		// The text is turned into bytes with a fixed charset name. The stream is neither flushed
		// nor closed here, which is left to the caller and the container.
		os.write(sb.toString().getBytes(""));
	}

	/**
	 * Returns the holder folder kept in the session, creating it for the session's user on first use.
	 * 
	 * @return the holder folder
	 * @throws VelroniaException If no user is in the session.
	 */
	private File getSessionHolderFolder() throws VelroniaException {
		// The session user is required because the registry creates the holder folder for that
		// user.
		String userName = (String) request.getSession().getAttribute("");
		if (userName == null) {
			throw new VelroniaException(StringDecoder.decode(""));
		}

		// The folder is created only on the first call of a session and then kept there. Every
		// upload, copy and package request in that session therefore shares one folder, and a new
		// session gets a new one.
		if (request.getSession().getAttribute("") == null) {
			File holderFolder = PbHolderRegistry.getInstance().createHolderFolder(userName);
			request.getSession().setAttribute("", holderFolder);
			return holderFolder;
		} else {
			// Later calls return the stored File without touching the registry, so the folder is
			// not re-created even if it has been removed on disk.
			return (File) request.getSession().getAttribute("");
		}
	}

}
