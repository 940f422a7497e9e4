package com.velronia.xeams.imap.watcher;

import com.velronia.xeams.bean.EmailCheckResult;
import com.velronia.xeams.rulesengine.MailMessage;

/**
 * Reports the outcome of a rule match. 
 */

public class RuleMatchResult {

	MailMessage rule;
	boolean matched;
	EmailCheckResult result;

}
