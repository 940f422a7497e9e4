/*
 * Parses text where each line maps a distribution-list address to its members, registers each list
 * that keeps at least one member, and reports the outcome in a ForwardRules object. Members on
 * local domains, and in strict mode members on any domain, are looked up in the user repository. A
 * missing local user is either created with the importer's shared generated password or recorded
 * as unknown. Other members go to externalAddresses, and lines without a separator or with an
 * invalid list address go to invalidLines.
 */
package com.velronia.xeams.distlist;

import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.connector.ProfileSelectorRegistry;
import com.velronia.xeams.stagingserver.StagingServerConfig;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserRepository;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.security.SecureRandom;
import java.util.List;

import unnamed.StringDecoder;

public class BulkUserImporter {

	private boolean strict;
	private boolean createMissingUsers;
	private String defaultPassword;

	public BulkUserImporter(boolean createMissingUsers, boolean scanFiles) {
		// Strict mode is taken from the second constructor argument.
		this.strict = scanFiles;
		this.createMissingUsers = createMissingUsers;
		// One password is generated per importer and reused for every user created by its parse
		// calls.
		this.defaultPassword = StringDecoder.decode("") + randomSuffix();
	}

	private static String randomSuffix() {
		// The alphabet leaves out the look-alike characters I, O, l, 0 and 1.
		final String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
		SecureRandom rnd = new SecureRandom();
		StringBuilder sb = new StringBuilder(12);
		for (int i = 0; i < 12; i++) {
			sb.append(chars.charAt(rnd.nextInt(chars.length())));
		}
		return sb.toString();
	}

	public ForwardRules parse(String content) {
		ForwardRules importResult = new ForwardRules();
		LineNumberReader lnr = new LineNumberReader(new StringReader(content));
		String line;
		while (true) {
			try {
				if ((line = lnr.readLine()) == null) {
					break;
				}
				if (line.trim().startsWith(StringDecoder.decode(""))) {
					continue; // skip comment lines
				}

				if (line.trim().isEmpty()) {
					continue; // skip blanks
				}

				int ind = line.indexOf('=');
				if (ind == -1) {
					ind = line.indexOf(';');
				}
				if (ind == -1) {
					ind = line.indexOf(',');
				}

				if (ind == -1) { // no separator found
					importResult.invalidLines.add(line);
					continue;
				}

				line = line.toLowerCase();
				String dl = line.substring(0, ind).trim();
				List<String> users = TGlob.csvToList(line.substring(ind + 1));
				if (EmailAddressUtil.isValidEmail(dl)) {
					StringBuffer sb = new StringBuffer();
					for (String email : users) {
						String domain = EmailAddressUtil.extractDomain(email);
						boolean isLocalDomain = StagingServerConfig.getInstance().isLocalDomain(domain);
						if (strict || isLocalDomain) {
							User user = UserRepository.getInstance().findUser(email);
							// In strict mode a missing user on a non-local domain is still kept as
							// a member; only local-domain misses are created or reported.
							if (user == null && isLocalDomain) {
								if (createMissingUsers) {
									User u = new User(email, defaultPassword, true);
									u.setAllowUserToAssociate(false);
									u.setForcePasswordChange(true);
									u.setNotify(true);
									u.setReportTime(0, 0);
									UserRepository.getInstance().addUser(email, u);
									importResult.usersCreated = true;
									importResult.defaultPassword = defaultPassword;
									importResult.createdUsers.add(email);
								} else {
									importResult.unknownUsers.add(dl + StringDecoder.decode("") + email);
									// An unknown local user is left out of the list.
									continue;
								}
							}
							if (sb.length() > 0) {
								sb.append("");
							}
							sb.append(email.trim());
						} else {
							importResult.externalAddresses.add(dl + StringDecoder.decode("") + email);
						}
					}
					// A list with no kept members is neither recorded nor registered.
					if (sb.length() > 0) {
						int profileId = ProfileSelectorRegistry.getInstance().getProfileId(dl);
						importResult.importedLists.add(dl + StringDecoder.decode("") + sb.toString());
						DistributionListRegistry.getInstance().addDistributionList(dl, sb.toString(), -1, profileId, true);
					}
				} else {
					importResult.invalidLines.add(line);
				}
			} catch (IOException ex) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
			}
		}
		return importResult;
	}

}
