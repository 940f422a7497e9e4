/*
 * Judges a MailMessage, returning a boolean and taking an activities StringBuffer.
 */
package com.velronia.xeams.commands;

import com.velronia.xeams.rulesengine.MailMessage;

public interface RuleEvaluator {
	public boolean evaluate(MailMessage aMailMessage, StringBuffer activities);
}
