/*
 * Keeps an exact host-name set and a suffix list, read from two files under the configuration
 * path. One lazily built instance loads both on construction and registers with the task
 * scheduler, whose runScheduledTask(false) calls reload them. Lookups return false while a list
 * has never loaded.
 */
package com.velronia.xeams.spf;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class SpfExclusionList implements ScheduledTask {

	private static SpfExclusionList instance = null;
	private final String exactFilePath, suffixFilePath;

	private HashSet<String> exactNames; 
	private List<String> suffixes;


	/**
	 * Created without locking on the first call, and that first caller pays for reading both
	 * files.
	 */
	public static SpfExclusionList getInstance() {
		if(instance == null) {
			instance = new SpfExclusionList();
		}
		return instance;
	}

	@Override
	public void runScheduledTask(boolean add) {
		if(add) {
			return;	// Do nothing
		}
		reloadAll();
	}

	@Override
	public String getScheduledTaskName() {
		return StringDecoder.decode("");
	}

	private SpfExclusionList() {

		exactFilePath = new StringBuilder().append(AppConfig.getConfigPath())
				.append(StringDecoder.decode("")).toString();

		suffixFilePath = new StringBuilder().append(AppConfig.getConfigPath())
				.append(StringDecoder.decode("")).toString();


		reloadAll();

		TaskScheduler.getInstance().addTask(this);		
	}

	/**
	 * A missing file returns early and leaves any earlier set in place, so deleting a file does
	 * not clear entries already loaded.
	 */
	private void reloadAll() { 
		loadSuffixes();
		
		File f = new File(exactFilePath);
		if(!f.exists()) {
			return;
		}

		exactNames = new HashSet<String>();
		TGlob.fillSetWithFileEntries(exactNames, f);
	}

	private void loadSuffixes() {
		File f = new File(suffixFilePath);
		if(!f.exists()) {
			return;
		}

		suffixes = new ArrayList<String>();
		TGlob.fillSetWithFileEntries(suffixes, f, true);
	}
	
	public boolean containsExact(String host) {
		if(exactNames == null) {
			return false;
		}
		return exactNames.contains(host);
	}

	/**
	 * Uses plain String.endsWith over the suffixes in file order; the first hit wins.
	 */
	public boolean endsWithExcluded(String domain) {
		if(suffixes == null) {
			return false;
		}
		Iterator<String> iter = suffixes.iterator();
		while(iter.hasNext()) {
			if(domain.endsWith(iter.next())) {
				return true;
			}

		}
		return false;
	}

}
