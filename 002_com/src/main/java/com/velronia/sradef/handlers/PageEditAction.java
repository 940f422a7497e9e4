package com.velronia.sradef.handlers;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.sradef.auth.RequestHandler;
import com.velronia.sradef.backup.SessionValidator;
import com.velronia.sradef.backup.WebSiteManager;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.text.regex.MatchResult;
import com.velronia.text.regex.RegexUtils;
import com.velronia.util.ClientAddressResolver;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.Tokenizer;

import unnamed.StringDecoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Handles editing of a page file. Without posted content the file is read, its
 * pattern matches are swapped for indexed keys (kept in the session) and the
 * result is shown; posted content has those keys expanded back and is written
 * to the file.
 */
public class PageEditAction extends RequestHandler {
	
	/**
	 * Reads the saved file that belongs to the given page and collects the second
	 * token of every line whose first token is not found in the posted content.
	 *
	 * @return false when such lines were found and stored in the request, true otherwise
	 */
	private boolean readSavedFile(String name, String sid) {
		name = ServerConfig.getInstance().getHomeDirectoryPath() + name + StringDecoder.decode("");
		File f = new File(name);
		if (f.exists()) {
			try {
                String content = FileUtils.readText(f);
                LineNumberReader lnr = new LineNumberReader(new StringReader(content));
				String line = null;
				StringBuffer sbf = new StringBuffer(1042);
                while ((line = lnr.readLine()) != null) {
					Tokenizer tk = new Tokenizer(line, (StringDecoder.decode("")));
                    if (tk.countTokens() < 2)
						continue;
                    
					// If the line has sid then do not include it. 
					if (RegexUtils.contains(sid, tk.tokenAt(0))) {
						continue;
					}
					sbf.append (StringDecoder.decode("")).append(FileUtils.encode(tk.tokenAt(1))).append(StringDecoder.decode(""));
				}
				if (sbf.length() > 0) {
                    request.setAttribute("", StringDecoder.decode("") + sbf.toString() + StringDecoder.decode(""));
					return false;
				} else {
					return true;
				}
			} catch (IOException i) {
				LoggingFW.log(40000, this, i.getMessage(), i);
				return true;
			}
		}
		return true;
	}

	/**
	 * Reads a file as text, returning null when it does not exist.
	 */
	private String readFileOrNull(String filePath) {
		try {
			return FileUtils.readText(filePath);
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Resolves the on-disk path of the page to edit for the given source.
	 *
	 * @return the existing file path, or null when the source is not recognised
	 *         or the file does not exist
	 */
	private String resolveFilePath(String webPageToEdit, String source) {
		File f;
		if (source.equals(StringDecoder.decode("")) || source.equals(StringDecoder.decode(""))) {
			f = new File(webPageToEdit);
		} else if (source.equals(StringDecoder.decode(""))) {
			String path = ServerConfig.getInstance().resolveLibraryPath(true) + StringDecoder.decode("");
			if (ServerConfig.getInstance().isSslEnabled() && !WebSiteManager.getInstance().isRootSite(request)) {
				path += WebSiteManager.getInstance().getContextPath(request);
			}
			f = new File(path + webPageToEdit);
			if (!isWithin(new File(path), f)) {
				return null;
			}
		} else {
			return null;
		}
		return f.exists() ? f.getAbsolutePath() : null;
	}

	/**
	 * Tells whether the given file lies inside the base folder.
	 */
	private boolean isWithin(File base, File f) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = f.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Builds the placeholder key for a match index, zero-padded to five digits.
	 */
	private String formatKey(int index) {
		return StringDecoder.decode("") + FileUtils.padLeft(String.valueOf(index), 5, '0') + StringDecoder.decode("");
	}

	/**
	 * Replaces each pattern match with an indexed key, stores the key to original
	 * text map in the session, and returns the rewritten content.
	 */
	private String substituteTokens(String content) {
		String REGEX = StringDecoder.decode("");
		List matchList = new ArrayList();
		int count = RegexUtils.findAll(content, REGEX, matchList);
		Hashtable sessionHash = new Hashtable();
		for (int i = count - 1; i >= 0; i--) {
			String key = formatKey(i);
			sessionHash.put(key, ((MatchResult) matchList.get(i)).getText());
			content = FileUtils.replaceRange(content, ((MatchResult) matchList.get(i)).getStart(), ((MatchResult) matchList.get(i)).getEnd(), key);
		}
		request.getSession().setAttribute(StringDecoder.decode(""), sessionHash); // Read back by expandPlaceholders
		return content;
	}

	@Override
	public boolean process() {
		String webPageToEdit = request.getParameter(StringDecoder.decode(""));
		if (!SessionValidator.getInstance().isValid(webPageToEdit)) {
			showMessage(StringDecoder.decode(""), StringDecoder.decode(""));
			
			LoggingFW.log(40000, this, StringDecoder.decode("") + ClientAddressResolver.getClientAddress(request) + StringDecoder.decode("")
					+ WebSiteManager.getInstance().getSiteId(request) + StringDecoder.decode("")
					+ webPageToEdit);
			return true;
		}

		String source = request.getParameter("");
		if (webPageToEdit == null || source == null || webPageToEdit.trim().length() == 0 || source.trim().length() == 0) {
			showMessage(StringDecoder.decode(""),
					StringDecoder.decode(""));
			return true;
		}

		String content = request.getParameter(StringDecoder.decode(""));
		String filePath = resolveFilePath(webPageToEdit, source);
		if (filePath == null) {
			showMessage(StringDecoder.decode(""),
					StringDecoder.decode(""));
			return true;
		}

		if (content != null) {
			try {
				content = expandPlaceholders(content);
			} catch (ErrorCodeException ex) {
				LoggingFW.log(40000, this, ex.getMessage() + StringDecoder.decode("") + filePath 
						+ StringDecoder.decode("") + ClientAddressResolver.getClientAddress(request)
						+ StringDecoder.decode("") + WebSiteManager.getInstance().getSiteId(request));
				showMessage(StringDecoder.decode(""), StringDecoder.decode(""));
				return true;
			}
		}

		if (content != null) {
			if (readSavedFile(webPageToEdit, content) == false) {
				request.setAttribute(StringDecoder.decode(""), content);
				redirectTo(StringDecoder.decode(""));
				return true;
			}
		}

		if (content == null) {
			// Read
			String file = readFileOrNull(filePath);
			if (file == null) {
				showMessage(StringDecoder.decode(""), StringDecoder.decode(""));
				return true;
			}
			file = substituteTokens(file);
			request.setAttribute(StringDecoder.decode(""), FileUtils.encode(file));
			redirectTo(StringDecoder.decode(""));
		} else {
			FileUtils.writeText(new File(filePath), content);
			showMessage(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		return true;
	}

	private String expandPlaceholders(String content) throws ErrorCodeException {
		if (RegexUtils.findAll(content, StringDecoder.decode(""), new ArrayList()) > 0) {
			throw new ErrorCodeException(StringDecoder.decode("") + content);
		}

		Hashtable sessionHash = (Hashtable) request.getSession().getAttribute(StringDecoder.decode(""));
		if (sessionHash == null) {
			throw new ErrorCodeException(StringDecoder.decode(""));
		}

		for (Enumeration en = sessionHash.keys(); en.hasMoreElements(); ) {
			String key = (String) en.nextElement();
			content = FileUtils.replaceAll(content, key, (String) sessionHash.get(key));
		}
		return content;
	}
}
