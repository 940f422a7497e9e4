package com.velronia.syncrify.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;

/***********************************************************************************************************************
 * Holds the location of a profile file: a profile key, a folder name and a file name. Each profile location knows how
 * to resolve itself into a local file inside the account holder's profile folder.
 **********************************************************************************************************************/
public class ProfileLocation {

	String profileKey = null;
	String folderName = null;
	String fileName = null;

	/*******************************************************************************************************************
	 * Constructor.
	 * 
	 * @param spec
	 *            Specification for this profile entity
	 ******************************************************************************************************************/
	public ProfileLocation(String spec) throws InvalidInputException {
		parseSpec(spec);
	}

	/*******************************************************************************************************************
	 * Constructor.
	 * 
	 * @param profileKey
	 * @param folderName
	 * @param fileName
	 ******************************************************************************************************************/
	public ProfileLocation(String profileKey, String folderName, String fileName) {

		this.profileKey = profileKey;
		this.folderName = folderName;
		this.fileName = fileName;
	}

	/*******************************************************************************************************************
	 * Given a user's login, this method resolves the profile file. The profile folder is created if it does not exist.
	 * 
	 * @param login
	 *
	 * @return
	 *         Profile File, or <code>null</code> if it cannot be resolved
	 ******************************************************************************************************************/
	public File resolveProfileFile(String login) {

		// Look up the account holder
		DefaultUserHolder userHolder = UserManagerFactory.getInstance().createUserManager()
				.fetchUserHolder(login, null);
		if (userHolder == null) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + login
					+ StringDecoder.decode(""));
			return null;
		}

		// Resolve the profile folder
		File pFolder = userHolder.getProfileFolder(this.profileKey, true);
		if (pFolder == null) {
			LoggingFW.log(30000, this, StringDecoder.decode("")
					+ this.profileKey + StringDecoder.decode("") + login);
			return null;
		}

		if (!pFolder.exists()) {
			pFolder.mkdirs();
		}

		if (!pFolder.exists()) {
			LoggingFW.log(40000, this, StringDecoder.decode("")
					+ pFolder.getAbsolutePath());
			return null;
		}

		// Now resolve the final file. The file may not exist, this call is just to resolve it
		File sFolder = new File(pFolder, this.folderName);
		File resolvedFile = new File(sFolder, this.fileName);

		if (!isWithin(pFolder, resolvedFile)) {
			LoggingFW.log(30000, this, "Profile location resolves outside of the profile folder: " + describe());
			return null;
		}

		return resolvedFile;
	}

	/*******************************************************************************************************************
	 * Returns <code>true</code> if the given file is the base folder itself or lies inside it.
	 ******************************************************************************************************************/
	private static boolean isWithin(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/*******************************************************************************************************************
	 * Returns a textual representation describing this profile location 
	 * @return 
	 ******************************************************************************************************************/
	public String describe() {
		return new StringBuilder(String.valueOf(this.profileKey)).append(StringDecoder.decode("")).append(this.folderName).append("").append(this.fileName).toString();

	}

	/*******************************************************************************************************************
	 * Parses the specification. The spec has the form <code>profileKey$rest</code>. The rest is split into tokens; the
	 * first token is the folder name and the remaining tokens are joined into the file name.
	 * @param spec
	 *
	 ******************************************************************************************************************/
	private void parseSpec(String spec) throws InvalidInputException {

		if (spec == null || spec.isEmpty()) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}

		// First identify profileKey
		int i = spec.indexOf('$');
		if (i == -1) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}
		this.profileKey = spec.substring(0, i);
		spec = spec.substring(i + 1);

		if (spec.isEmpty()) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}

		String tokens[] = CommonUtil.splitPath(spec);
		if (tokens.length == 0) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}

		this.folderName = tokens[0];
		StringBuffer temp = new StringBuffer();
		for (int j = 1; j < tokens.length; j++) {
			
			if (j > 1) {
				temp.append("");
			}
			temp.append(tokens[j]);
		}
		this.fileName = temp.toString();
	}
}
