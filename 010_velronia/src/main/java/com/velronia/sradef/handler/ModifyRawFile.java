/*
 * Lets a user view and save a template file as plain text. handle first validates the name, then
 * resolves the path from the system parameter; paths under the web root must stay inside it. With
 * no submitted text it reads the file, swaps every pattern match for a numbered key, stores the
 * originals in a session Hashtable and shows the encoded text. With submitted text it puts the
 * originals back, checks the companion file in the config folder for required keys, and either
 * shows the missing entries or overwrites the file. A save therefore needs an earlier view in the
 * same session, because restoreTokens reads that stored table.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.SiteResolver;
import com.velronia.sradef.util.TemplateValidator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Manages template files user wants to modify as plain text.
 * 
 */
public class ModifyRawFile extends PageHandler {

	/**
	 * Reads the companion file of the given template from the config folder line
	 * by line and collects the entries whose key is not found in the submitted
	 * text. If any are found, they are placed in the request for the user to edit
	 * and false is returned; otherwise true is returned.
	 */
	private boolean readFileMatches(String filename, String text) {
		// The companion path is the config folder, then the template name, then a fixed suffix.
		filename = StaticConfig.getInstance().getConfigFolder() + filename + StringDecoder.decode("");

		File textFileRef;
		if (!(textFileRef = new File(filename)).exists()) { // If the file is not
																												// there then we can
																												// safely return
			return true;
		}

		try {
			String rawFileContent = FileUtil.readFileContent(textFileRef);
			LineNumberReader lnr = new LineNumberReader(new StringReader(rawFileContent));
			String line;
			StringBuffer modifiedContent = new StringBuffer(1042);

			// If there comes a difference in any line, return false
			while ((line = lnr.readLine()) != null) {
				CommandLine cmd = new CommandLine(line, StringDecoder.decode(""));
				// A line with fewer than two fields is ignored.
				if (cmd.getCount() < 2) {
					continue;
				}

				// When the first field matches the text (ignoring case), that line's requirement
				// is met.
				if (RegexUtils.containsMatchIgnoreCase(text, cmd.getArg(0))) {
					continue;
				}
				// The second field of each unmet line is encoded and added to the list that is
				// shown to the user.
				modifiedContent.append(StringDecoder.decode("") + FileUtil.encodeText(cmd.getArg(1)) + StringDecoder.decode("")); // new
																																											// content
				}

				if (modifiedContent.length() > 0) { // if modification found
					request.setAttribute("", StringDecoder.decode("") + modifiedContent.toString() + StringDecoder.decode(""));
					return false;
				}
				return true;

		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			// A read failure counts as no differences, so the save goes ahead.
			return true;
		}
	}

	/**
	 * Either read failure returns null, which handle turns into an error page.
	 */
	private String readFileText(String absPath) {
		try {
			String text = FileUtil.readText(absPath);
			return text;
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	private String resolveFilePath(String text, String system) {
		File textFileRef;
		// The first two system values use the given path as is. The third joins it to the web
		// root, adding the host folder for non-default sites in host-based mode. Any other value
		// yields null.
		if (system.equals(StringDecoder.decode("")) || system.equals(StringDecoder.decode(""))) {
			textFileRef = new File(text);

		} else if (system.equals(StringDecoder.decode(""))) {
			String root = StaticConfig.getInstance().getWebRootDir(true) + StringDecoder.decode("");

			if (StaticConfig.getInstance().isHostBased() && !SiteResolver.getInstance().isDefaultSiteRequest(request)) {
				root += SiteResolver.getInstance().getHostFolder(request);
			}
			textFileRef = new File(root + text);
			// A web-root path whose canonical form leaves the web root is refused, and a path that
			// does not exist is refused below.
			if (!isInsideFolder(new File(StaticConfig.getInstance().getWebRootDir(true)), textFileRef)) {
				return null;
			}

		} else {
			return null;
		}

		if (!textFileRef.exists()) {
			return null;
		}
		return textFileRef.getAbsolutePath();
	}

	/**
	 * Compares canonical paths, with a separator appended to the folder. With folder /srv/www the
	 * prefix is /srv/www/, so /srv/www/a/b passes and /srv/www2/a fails. An IOException counts as
	 * outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String folderPath = folder.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private String replaceTokens(String text) {
		String pattern = StringDecoder.decode("");
		List outputArg = new ArrayList();
		int count = RegexUtils.findAll(text, pattern, outputArg);

		Hashtable tokenStorage = new Hashtable();
		String key;
		// Works from the last match back to the first, because a key can differ in length from the
		// text it replaces. Replacing the range 30–35 first leaves the offsets of a match at 10–20
		// unchanged.
		for (int i = count - 1; i >= 0; i--) {
			key = formatKey(i);
			tokenStorage.put(key, ((RegexMatch) outputArg.get(i)).getText());

			// Replace
			int start = ((RegexMatch) outputArg.get(i)).getStart();
			int end = ((RegexMatch) outputArg.get(i)).getEnd();
			text = FileUtil.replaceRange(text, start, end, key);
		}
		// Replaces any table left in the session by an earlier view; restoreTokens depends on it.
		request.getSession().setAttribute(StringDecoder.decode(""), tokenStorage);
		return text;
	}

	private String formatKey(int i) {
		// Pads the index to five digits, so 7 becomes 00007, wrapped in a fixed prefix and suffix.
		return StringDecoder.decode("") + FileUtil.padLeft(i + "", 5, '0') + StringDecoder.decode("");
	}

	@Override
	public boolean handle() {
		String fileName = request.getParameter(StringDecoder.decode(""));

		// Valid Template?
		if (!TemplateValidator.getInstance().validate(fileName)) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			LoggingFW.log(40000, this, StringDecoder.decode("") + ClientIpResolver.getClientAddress(request) + StringDecoder.decode("") + SiteResolver.getInstance().getSiteName(request) + StringDecoder.decode("") + fileName);
			return true;
		}

		String system = request.getParameter("");
		if (fileName == null || system == null || fileName.trim().length() == 0 || system.trim().length() == 0) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}

		String text = request.getParameter(StringDecoder.decode(""));
		String absPath;
		if ((absPath = resolveFilePath(fileName, system)) == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}

		// Replace keys with the token
		if (text != null) {
			try {
				text = restoreTokens(text);
			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, e.getMessage() + StringDecoder.decode("") + absPath + StringDecoder.decode("") + ClientIpResolver.getClientAddress(request) + StringDecoder.decode("") + SiteResolver.getInstance().getSiteName(request));
				displayError(StringDecoder.decode(""), StringDecoder.decode(""));
				return true;
			}
		}

		// Is there a modified text
		if ((text != null && !readFileMatches(fileName, text))) {
			request.setAttribute(StringDecoder.decode(""), text);
			dispatchToJsp(StringDecoder.decode(""));
			return true;
		}

		// No submitted text means view mode: read, tokenize, encode, display.
		if (text == null) {
			String fileText;
			if ((fileText = readFileText(absPath)) == null) {
				displayError(StringDecoder.decode(""), StringDecoder.decode(""));
				return true;
			}

			// Encode
			fileText = replaceTokens(fileText);
			text = FileUtil.encodeText(fileText);
			request.setAttribute(StringDecoder.decode(""), text);
			dispatchToJsp(StringDecoder.decode(""));
			return true;
		}

		// This is save operation...
		File file = new File(absPath);
		FileUtil.writeFile(file, text);
		displayError(StringDecoder.decode(""), StringDecoder.decode(""));
		return true;
	}

	private String restoreTokens(String text) throws VelroniaException {
		List outputArg = new ArrayList();
		// Submitted text that contains any match of this pattern is rejected before restoring.
		int count = RegexUtils.findAll(text, StringDecoder.decode(""), outputArg);
		if (count > 0) {
			throw new VelroniaException(StringDecoder.decode("") + text);
		}

		Hashtable tokenStorage;
		// Without the table stored by a prior view in this session there is nothing to restore, so
		// the save fails.
		if ((tokenStorage = (Hashtable) request.getSession().getAttribute(StringDecoder.decode(""))) == null) {
			throw new VelroniaException(StringDecoder.decode(""));
		}

		String key;
		// Each stored key is replaced by its original text; enumeration order is unspecified.
		for (Enumeration index = tokenStorage.keys(); index.hasMoreElements();) {
			key = (String) index.nextElement();
			text = FileUtil.replaceAll(text, key, (String) tokenStorage.get(key));
		}
		return text;
	}

}
