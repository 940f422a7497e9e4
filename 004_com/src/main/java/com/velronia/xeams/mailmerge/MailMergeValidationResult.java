package com.velronia.xeams.mailmerge;

import java.util.ArrayList;
import java.util.List;

/** The outcome of checking a message sent to an active mail-merge campaign, with the reasons it failed. */
public class MailMergeValidationResult {

	public enum MMValidatorResults { mmOkay, mmNotRequired, mmNotOkay, obcNotOkay }

	private MMValidatorResults result = MMValidatorResults.mmOkay;
	private final List<String> messages = new ArrayList<String>();

	public void setResult(MMValidatorResults result) {
		this.result = result;
	}

	public void addMessage(String message) {
		messages.add(message);
	}
}
