/*
 * Lets a user view and overwrite a text file chosen by a type parameter and a name parameter. A
 * view request reads the file, replaces each match of a token pattern with a numbered code, keeps
 * the code-to-token table in the session, and sends the HTML-escaped text to the edit page. A save
 * request turns the codes back into the session's tokens, checks the text against per-type rules
 * from the config folder, and writes the file only when every rule passes. A save therefore
 * depends on an earlier view in the same session.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexMatcher;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.FileTypeGuard;
import com.velronia.sradef.util.SiteManager;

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

public class ModifyRawFile extends BaseRequestHandler {

	/**
	 * Replaces every match of the token pattern with a numbered code and keeps the code-to-token table in the session.
	 */
	private String substituteTokens(String content) {
		String pattern = StringDecoder.decode("");
		List matches = new ArrayList<>();
		int count = RegexMatcher.findAll(content, pattern, matches);
		Hashtable substitutions = new Hashtable<>();
		// Walk backwards so the offsets of earlier matches stay valid after each replacement
		for (int i = count - 1; i >= 0; i--) {
			// Match i gets the code from formatNumberedName(i), its index zero-padded to five
			// digits between two fixed strings; match 7 yields 00007.
			String code = formatNumberedName(i);
			substitutions.put(code, ((RegexMatch) matches.get(i)).getMatchedText());
			int start = ((RegexMatch) matches.get(i)).getStart();
			int end = ((RegexMatch) matches.get(i)).getEnd();
			content = FileUtils.replaceRange(content, start, end, code);
		}
		// The new table replaces any earlier one, so only codes from the latest view can be
		// restored on save.
		request.getSession().setAttribute(StringDecoder.decode(""), substitutions);
		return content;
	}

	@Override
	public boolean handle() {
		String fileType = request.getParameter(StringDecoder.decode(""));

		// The type is checked against FileTypeGuard before anything else. A rejection is logged
		// with the client address, the site and the type.
		if (!FileTypeGuard.getInstance().isAllowed(fileType)) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			LoggingFW.log(40000, this, StringDecoder.decode("") + ClientIpResolver.getClientAddress(request) + StringDecoder.decode("") + SiteManager.getInstance().getSiteName(request)
					+ StringDecoder.decode("") + fileType);
			return true;
		}

		String fileName = request.getParameter("");
		if (fileType == null || fileName == null || fileType.trim().length() == 0 || fileName.trim().length() == 0) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}

		// Then get the contents
		String dataString = request.getParameter(StringDecoder.decode(""));

		// A null result covers three cases: an unknown type, a path outside the site root, or a
		// file that does not exist. Only existing files can be shown or overwritten.
		String absoluteFileName = resolveFile(fileType, fileName);
		if (absoluteFileName == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}
		File targetFile = new File(absoluteFileName);

		// applySessionSubstitutions throws when the data matches its rejection pattern or the
		// session holds no table, and either case stops the save.
		if (dataString != null) {
			try {
				// Put the original tokens back in place of their codes
				dataString = applySessionSubstitutions(dataString);

			} catch (VelroniaException e) {
				LoggingFW.log(40000, this,
						e.getMessage() + StringDecoder.decode("") + absoluteFileName + StringDecoder.decode("") + ClientIpResolver.getClientAddress(request) 
						+ StringDecoder.decode("") + SiteManager.getInstance().getSiteName(request));
				displayError(StringDecoder.decode(""), StringDecoder.decode(""));
				return true;
			}
		}

		// When a rule fails, the submitted text goes back to the edit page with the warnings set
		// by checkConfigConflicts, and nothing is written.
		if (dataString != null && !checkConfigConflicts(fileType, dataString)) {
			
			request.setAttribute(StringDecoder.decode(""), dataString);
			dispatchToJsp(StringDecoder.decode(""));
			return true;

		}

		// No data sent: show the file for editing
		if (dataString == null) {
			String content = readFileContent(absoluteFileName);
			if (content == null) {
				displayError(StringDecoder.decode(""), StringDecoder.decode(""));
				return true;
			}

			content = substituteTokens(content);
			content = FileUtils.escapeHtml(content);
			request.setAttribute(StringDecoder.decode(""), content);
			dispatchToJsp(StringDecoder.decode(""));

		} else {
			// The file is written only after substitution and the rule check have both passed, and
			// the outcome is reported through displayError's page.
			FileUtils.writeFile(targetFile, dataString);
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		return true;
	}

	private String resolveFile(String fileType, String fileName) {
		File F = null;
		// Two types take the name as a path as given. One type resolves the name under the web
		// root, adding the site's directory prefix for host-based non-default sites.
		if (fileType.equals(StringDecoder.decode("")) || fileType.equals(StringDecoder.decode(""))) {
			F = new File(fileName);
		} else if (fileType.equals(StringDecoder.decode(""))) {
			String siteRoot = StaticConfig.getInstance().getWebRootDir(true) + StringDecoder.decode("");
			if (StaticConfig.getInstance().isHostBased() && !SiteManager.getInstance().isDefaultSite2(request)) {
				siteRoot += SiteManager.getInstance().getDirPrefix(request);
			}
			F = new File(siteRoot + fileName);
			// If the root is empty or ends with a separator, that directory is the boundary.
			// Otherwise the trailing part is a name prefix, so its parent is used: for example,
			// /web/site gives /web.
			File rootDir = (siteRoot.length() == 0 || siteRoot.endsWith("/") || siteRoot.endsWith(File.separator))
					? new File(siteRoot) : new File(siteRoot).getAbsoluteFile().getParentFile();
			if (rootDir == null || !isWithin(rootDir, F)) {
				return null;
			}
		} else {
			return null;
		}

		if (F.exists()) {
			return F.getAbsolutePath();
		}
		return null;
	}

	
	private static boolean isWithin(File baseDir, File file) {
		try {
			// Canonical paths resolve ".." and links before the comparison. The appended separator
			// stops /web/a from matching /web/ab, and an IOException counts as outside.
			String base = baseDir.getCanonicalPath();
			String path = file.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return path.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	private boolean checkConfigConflicts(String fileType, String dataString) {
		// The rules file is the config folder plus the type plus a fixed suffix. If no such file
		// exists, the check passes.
		String fileName = StaticConfig.getInstance().getConfigFolder() + fileType + StringDecoder.decode("");
		
		File f = new File(fileName);
		if (!f.exists()) {
			return true;
		}

		try {
			fileName = FileUtils.readFile(f);
			LineNumberReader lnr = new LineNumberReader(new StringReader(fileName));
			String line;
			StringBuffer warnings = new StringBuffer(1042);
			
			while (true) {
				line = lnr.readLine();
				if (line == null) {
					break;
				}
				// Lines with fewer than two tokens are skipped. Token 0 is a pattern the data must
				// contain and token 1 is the HTML-escaped message.
				Tokenizer tknz = new Tokenizer(line, StringDecoder.decode(""));
				if (tknz.countTokens() < 2) {
					continue;
				}
				
				if(RegexMatcher.containsMatch(dataString, tknz.getToken(0))) {
					continue;
				}

				// the data lacks a required match; warn with the rule's message
				warnings.append(StringDecoder.decode("")
						+ FileUtils.escapeHtml(tknz.getToken(1)) + StringDecoder.decode("")); 
			};

			if (warnings.length() > 0) {
				
				request.setAttribute("", 
						StringDecoder.decode("")
						+ warnings.toString() + StringDecoder.decode(""));
				return false;
			}
		} catch (IOException ie) {
			// An IOException while reading the rules is logged and treated as passing.
			LoggingFW.log(40000, this, ie.getMessage(), ie);
		}

		return true;
	}

	private String formatNumberedName(int i) {
		return StringDecoder.decode("") + FileUtils.padLeft(new StringBuilder().append(i).toString(), 5, '0') + StringDecoder.decode("");
	}

	/**
	 * Any read failure returns null, which handle turns into an error page.
	 */
	private String readFileContent(String absoluteFileName) {
		try {
			return FileUtils.readTextFile(absoluteFileName);
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		}

	}

	/**
	 * Replaces the codes in the submitted data with the tokens kept in the session by substituteTokens.
	 */
	private String applySessionSubstitutions(String data) throws VelroniaException {
		// Data matching this pattern is rejected
		if (RegexMatcher.findAll(data, StringDecoder.decode(""), new ArrayList()) > 0) {
			throw new VelroniaException(StringDecoder.decode("") + data);
		}
		// The table comes from the session attribute set by substituteTokens during the view.
		Hashtable substitutions = (Hashtable) request.getSession().getAttribute(StringDecoder.decode(""));
		if (substitutions == null) {
			throw new VelroniaException(StringDecoder.decode(""));
		}
		Enumeration keys = substitutions.keys();
		// Each code is replaced by its original token. The order follows Hashtable enumeration,
		// which is not defined.
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			data = FileUtils.replaceAll(data, key, (String) substitutions.get(key));
		}
		return data;
	}

}
