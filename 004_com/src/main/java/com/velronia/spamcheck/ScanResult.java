/*
 * Result of one scan: a title, a detail text, spam and complete flags, and a list of ScoredEntry.
 * addEntry and getEntries are package-private, so only code in this package fills or reads the
 * list.
 */
package com.velronia.spamcheck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScanResult {
	
	private String title, detail;
	private boolean spam, complete;
	private List<ScoredEntry> entries = new ArrayList<ScoredEntry>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isComplete() {
		return complete;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public boolean isSpam() {
		return spam;
	}

	void addEntry(ScoredEntry se) {
		entries.add(se);
	}
	
	/**
	 * Sorts the stored list in place on each call, highest score first, and returns that list
	 * itself, so changes made by the caller change the result. Collections.sort is stable, so
	 * entries with equal scores keep the order in which they were added.
	 */
	List<ScoredEntry> getEntries() {
		if (entries != null) {
			Collections.sort(entries);
		}
		return entries;
	}

	public String getDetail() {
		return detail;
	}

	public void setSpam(boolean spam) {
		this.spam = spam;
	}

}
