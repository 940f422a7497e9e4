/*
 * Parses a DMARC report file name into domain, reporter, start time and end time. The name is
 * split by TokenHolder on a decoded delimiter. Names with fewer than four tokens leave every field
 * at its default.
 */
package com.velronia.xeams.rulesengine.dmarc;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.TGlob;

import java.io.File;

import unnamed.StringDecoder;

public class DmarcReportFileName {
	
	private String domain, reporter;
	private long startTime, endTime;
	/**
	 * Set only by parse; the setters never change it, so it reflects only the constructor's input.
	 */
	private boolean valid;
	
	public long getStartTime() {
		return startTime;
	}

	public String getReporter() {
		return reporter;
	}

	public boolean isValid() {
		return valid;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setReporter(String reporter) {
		this.reporter = reporter;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public DmarcReportFileName(String fileName) {
		parse(fileName);
	}
	
	public DmarcReportFileName(File f) {
		this(f.getName());
	}
	
	public void setDomain(String domain) {
		this.domain = domain;
	}

	private void parse(String s) {
		
		TokenHolder dl = new TokenHolder(s, StringDecoder.decode(""));
		
		if ( dl.size() < 4) {
			return;
		}
		
		domain = dl.get(0).toLowerCase();
		reporter = dl.get(1).toLowerCase();
		
		try {
			// Tokens hold seconds and are stored as milliseconds; for example, 3600 becomes
			// 3600000.
			startTime = 1000l * Long.parseLong(dl.get(2));
			endTime = 1000l * TGlob.extractLong(dl.get(3));
			// Reached only when both times parse. If either fails, domain and reporter stay set,
			// startTime may be set, and valid stays false.
			valid = true;	
		} catch (Exception e){
			//ignore
		}
	}

	public String getDomain() {
		return domain;
	}
	
}
