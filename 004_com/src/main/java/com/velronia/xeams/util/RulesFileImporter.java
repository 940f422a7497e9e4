/*
 * Imports sender filters from a text file, one rule per line, either as global warning filters in
 * the rules engine or as buddy or enemy entries of a named user. Each line is trimmed and split
 * into a filter in field 0 and an optional user in field 1, both lowercased. Rejected lines are
 * counted and described, and a summary with the counts and those descriptions is appended to the
 * caller's message buffer.
 */
package com.velronia.xeams.util;

import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.TokenHolder;
import com.velronia.xeams.rulesengine.MatchFilter;
import com.velronia.xeams.rulesengine.RulesEngine;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserRepository;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Iterator;

import unnamed.StringDecoder;

public class RulesFileImporter {

private RulesEngine rulesEngine;

/**
* @return int, number of lines read, -1 if the file does not exist, -3 if type is 0
**/
public int importRulesFile(String fileName, int type, boolean caseMatters, int daysToRetain, 
		StringBuffer msg) {
	File file = new File (fileName);
	if (!file.exists()) {
		msg.append(new StringBuilder(StringDecoder.decode("")).append(fileName)
					.append(StringDecoder.decode("")).toString());
		return -1;
	}
	
	if (type == 0) {
		msg.append(StringDecoder.decode(""));
		return -3;
	}
	
	int cntImported = 0;
	int cntSkipped = 0;

	// Separator placed after each skipped-line note and around the summary counts.
	String lb = StringDecoder.decode("");
	StringBuffer sb = new StringBuffer ();
	FileReader fileReader = null;

	LineNumberReader lineReader = null; 
	String line = null;
	try {
		fileReader = new FileReader (file);
		lineReader = new LineNumberReader (fileReader);
		line = null;
		while ((line = lineReader.readLine()) != null) {
			line = line.trim();
			String cmt = StringDecoder.decode("");
			// The counter rises before the comment check, so comment lines are included in the
			// count and in the line numbers quoted in skip notes.
			cntImported++;
			if (line.startsWith(cmt)) {
				continue;
			}
			TokenHolder list = new TokenHolder (line, "", '"', false);
			String userToApplyFilterTo = list.getField(1).toLowerCase();
			String emailFilter = list.getField(0).toLowerCase();

			// With no user field the line becomes a global warning filter. emailFilterType 1
			// matches an address, and only valid addresses are accepted unless the prefix test
			// picks type 3.
			if (userToApplyFilterTo.isEmpty()) {
				int emailFilterType = 1;
				if (emailFilter.startsWith(StringDecoder.decode(""))) { // filter by domain
					emailFilterType = 3;
				} else 
				if (!EmailAddressUtil.isValidEmailAddress(emailFilter)) {
					String x = new StringBuilder(StringDecoder.decode("")).append(cntImported)
								.append(StringDecoder.decode("")).append(emailFilter).toString();
					cntSkipped++;
					sb.append(x).append(lb);
					continue;
				}
				MatchFilter matchFilter = new MatchFilter (emailFilter, type, emailFilterType);
				matchFilter.setMatchCase(caseMatters);
				// The int is widened to long before multiplying, so 30 days gives 2,592,000,000
				// milliseconds without int overflow.
				long expirationAfter = daysToRetain * 86400000L; 
				matchFilter.setExpirationTime(expirationAfter);

				boolean exists = false;
				// Duplicates are found by value ignoring case, even when caseMatters is true.
				for (Iterator iterator = rulesEngine.getWarnings().iterator(); iterator.hasNext();) {
					MatchFilter mf = (MatchFilter) iterator.next();
					if (mf.getValue().equalsIgnoreCase(emailFilter)) {
						exists = true;
						break;
					}
				}

				if (exists) {
					String x = new StringBuilder(StringDecoder.decode("")).append(cntImported)
								.append(StringDecoder.decode("")).append(emailFilter).toString();
					cntSkipped++;
					sb.append(x).append(lb);
					continue;
				}

				
				rulesEngine.getWarnings().add(matchFilter);
				continue;
			}

			User user = UserRepository.getInstance().resolveUser(userToApplyFilterTo);
			if (user == null) {
				String x = new StringBuilder(StringDecoder.decode("")).append(cntImported)
							.append(StringDecoder.decode("")).append(userToApplyFilterTo).toString();
				cntSkipped++;
				sb.append(x).append(lb);
				continue;
			}
			
			// A negative type adds the filter to the user's buddy list and any positive type to
			// the enemy list, skipping entries already present.
			if (type < 0) {
				if (user.isBuddy(emailFilter)) {
					String x = new StringBuilder(StringDecoder.decode("")).append(cntImported)
								.append(StringDecoder.decode("")).append(emailFilter).toString();
					cntSkipped++;
					sb.append(x).append(lb);
					continue;
				}
				user.addEmailToBuddyList (emailFilter, null);
			} else {
				if (user.isEnemy(emailFilter)) {
					String x = new StringBuilder(StringDecoder.decode("")).append(cntImported)
								.append(StringDecoder.decode("")).append(emailFilter).toString();
					cntSkipped++;
					sb.append(x).append(lb);
					continue;
				}
				user.addEmailToEnemyList(emailFilter, null);
			}
		}
		fileReader.close();
	} catch (IOException e) {
		// A read error ends the loop but still reports the counts gathered so far.
		sb.append(new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
	}

	msg.append(StringDecoder.decode("")).append(cntImported)
		.append(lb).append(StringDecoder.decode("")).append(cntSkipped)
		.append(lb).append(lb).append(sb.toString());
	
	return cntImported;
}


public RulesFileImporter (RulesEngine rulesEngine) {
	this.rulesEngine = rulesEngine;
}

}
