/*
 * Admin page for the recycle bin. process sets the page message and navigation table, calls the
 * base handler, then dispatches on an action parameter. The actions are: store the settings, flag
 * every catalog user entry, enable every shared folder, or only display the page. Each branch ends
 * in showPage. showPage sends users below license level 3 elsewhere; otherwise it puts the current
 * settings and two grouped report lists into request attributes before redirecting to the view.
 */
package com.velronia.wefmanager.web;

import com.velronia.crypto.AppCheckedException;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.branding.NamedTimedItem;
import com.velronia.wefmanager.files.FileEntry;
import com.velronia.wefmanager.files.FileInfo;
import com.velronia.wefmanager.files.LicenseCatalog;
import com.velronia.wefmanager.recyclebin.RecycleBin;

import java.io.File;
import java.util.ArrayList;

import unnamed.StringDecoder;

public class RecycleBinPage extends BaseActionHandler {

	private void saveSettings() {
		String errMsg = null;
		// 7 is passed to parseInt together with the parameter, and a negative result is reset to 7
		// below.
		int retentionDays = FileUtils.parseInt(request
				.getParameter(StringDecoder.decode("")), 7);
		// The path parameter must be present, because new File(null) throws NullPointerException.
		File file = new File(request.getParameter(StringDecoder.decode("")));
		boolean compressed = request
				.getParameter(StringDecoder.decode("")) != null;
		String maxSize = request.getParameter(StringDecoder.decode(""));
		boolean abort = request
				.getParameter(StringDecoder.decode("")) != null;
		// A missing size parameter is replaced by a default before it is stored.
		if (maxSize == null) {
			maxSize = StringDecoder.decode("");
		}
		if (!file.exists()) {
			if (file.mkdirs()) {
				errMsg = new StringBuilder(StringDecoder
						.decode(""))
						.append(file.getAbsolutePath()).toString();
			}
		}
		// This assignment replaces any message set by the directory step above, so only the last
		// message reaches the page.
		if (retentionDays < 0) {
			errMsg = StringDecoder
					.decode("");
			retentionDays = 7;
		}
		// Every value is stored as a string: booleans become "true" or "false" and the day count
		// becomes a decimal number. All five entries are written with a single save at the end.
		try {
			SettingsRegistry.getInstance().setIfAbsent(
					"recyclingBinPath", file.getAbsolutePath(),
					(short) 1);
			SettingsRegistry.getInstance().setIfAbsent(
					"recycleBinCompression",
					new StringBuilder().append(compressed).toString(),
					(short) 4);
			SettingsRegistry.getInstance().setIfAbsent(
					"recycleBinRetentionDays",
					new StringBuilder().append(retentionDays).toString(),
					(short) 2);
			SettingsRegistry.getInstance().setIfAbsent("recycleBinMaxSize",
					maxSize, (short) 1);
			SettingsRegistry.getInstance()
					.setIfAbsent(
							"recycleBinAbortOnError",
							new StringBuilder().append(abort).toString(),
							(short) 4);
			SettingsRegistry.getInstance().save();
		} catch (AppCheckedException e) {
			// The exception is only logged, and the choice of attribute below depends on errMsg
			// alone.
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder
					.decode("")).append(e.getMessage())
					.toString());
		}
		if (errMsg != null) {
			request.setAttribute("errorMsg", errMsg);
		} else {
			request.setAttribute(StringDecoder
					.decode(""), StringDecoder
					.decode(""));
		}
		showPage();
	}

	/**
	 * Marks every entry returned by getUsers and saves the catalog once, after the loop.
	 */
	private void emptyBin() {
		for (FileEntry fileEntry : LicenseCatalog.getInstance()
				.getUsers()) {
			fileEntry.setFlagged(true);
		}
		LicenseCatalog.getInstance().save();
		request.setAttribute(StringDecoder
				.decode(""), StringDecoder
				.decode(""));
		showPage();
	}

	@Override
	public boolean process() {
		putMessage(StringDecoder.decode(""));
		putTable(new String[][] {
				{ "Home" , StringDecoder.decode("") },
				{
						StringDecoder.decode(""),
						response.encodeURL(StringDecoder
								.decode("")) },
				{ StringDecoder.decode("") , StringDecoder.decode("") } });
		// Called after the message and table are set, and before any action runs.
		super.process();

		String action = request
				.getParameter(StringDecoder.decode(""));
		if (action != null
				&& action.equals(StringDecoder.decode(""))) {
			saveSettings();
		} else if (action != null
				&& action.equals(StringDecoder.decode(""))) {
			emptyBin();
		} else if (action != null
				&& action.equals(StringDecoder.decode(""))) {
			restoreAll();
		} else {
			showPage();
		}
		return true;
	}

	/**
	 * Enables every shared folder and saves the catalog once.
	 */
	private void restoreAll() {
		for (FileInfo fileInfo : LicenseCatalog.getInstance().getSharedFolders()) {
			fileInfo.setEnabled(true);
		}
		LicenseCatalog.getInstance().save();
		request.setAttribute(StringDecoder
				.decode(""), StringDecoder
				.decode(""));
		showPage();
	}

	private void showPage() {
		// Below level 3 nothing is put into the request; the handler only redirects.
		if (LicenseLimits.getInstance().getLevel() < 3) {
			redirectTo(StringDecoder
					.decode(""));
			return;
		}
		boolean compressed = SettingsRegistry.getInstance().getBoolean(
				"recycleBinCompression");
		request.setAttribute(StringDecoder
				.decode(""), RecycleBin.getInstance()
				.getRetentionDays());
		request.setAttribute(StringDecoder
				.decode(""), RecycleBin
				.getDirectory().getAbsolutePath());
		// The flag is rendered as one of two strings, the empty one when it is false. The abort
		// flag below is handled the same way.
		request.setAttribute(StringDecoder
				.decode(""), compressed ? StringDecoder
				.decode("") : "");
		request.setAttribute(
				StringDecoder.decode(""),
				SettingsRegistry.getInstance().getValueOr(
						"recycleBinMaxSize",
						StringDecoder.decode("")));
		request.setAttribute(
				StringDecoder.decode(""),
				SettingsRegistry.getInstance().getBoolean(
						"recycleBinAbortOnError") ? StringDecoder
						.decode("") : "");
		ArrayList<NamedTimedItem> list = new ArrayList<NamedTimedItem>();
		ArrayList<NamedTimedItem> summaryList = new ArrayList<NamedTimedItem>();
		// Both lists start empty and groupForReport fills them: one with detail rows, one with
		// summary rows.
		RecycleBin.getInstance().groupForReport(list, summaryList);
		request.setAttribute(StringDecoder
				.decode(""), list);
		request.setAttribute(
				StringDecoder.decode(""), summaryList);
		// A system property can override the default value passed here.
		request.setAttribute(
				StringDecoder.decode(""),
				System.getProperty(
						"summary.records.for.recycle.bin",
						StringDecoder.decode("")));
		redirectTo(StringDecoder
				.decode(""));
	}
}
