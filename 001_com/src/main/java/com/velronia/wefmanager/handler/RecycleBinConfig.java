/*
 * Serves the recycle bin settings page. handle() sets the title and breadcrumbs, runs the base
 * handler, then picks an action from a request parameter: save the settings, turn the bin on for
 * every user, turn it on for every folder, or just show the page. Each action ends in
 * showRecycleBinPage, which reads AppConfig and RecycleBinManager into request attributes and
 * dispatches to a JSP. The actions share state only through request attributes and the singletons
 * AppConfig and UserManager.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.recycler.RecycleBinManager;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import unnamed.StringDecoder;

public class RecycleBinConfig extends SynaManHandler {

	/**
	 * Sets every user from UserManager as bin-enabled and persists them with a single save() after
	 * the loop. It then sets a result attribute before showing the page.
	 */
	private void enableRecycleBinForUsers() {

		@SuppressWarnings("unchecked")
		Iterator<UserHolder> it = UserManager.getInstance().getUsers().iterator();
		while (it.hasNext()) {
			UserHolder ur = it.next();
			ur.setRecyclingBinEnabled(true);
		}

		UserManager.getInstance().save();
		request.setAttribute(StringDecoder.decode(""),
				StringDecoder.decode(""));
		showRecycleBinPage();
	}

	private void showRecycleBinPage() {
		// License types below 3 get a separate JSP with no bin data, and the rest of the method is
		// skipped.
		if (LicBean.getInstance().getLicType() < 3) {
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}

		boolean compressed = AppConfig.getInstance().getBooleanValue("recycleBinCompression");
		request.setAttribute(StringDecoder.decode(""), RecycleBinManager.getInstance().getTotalSize());
		request.setAttribute(StringDecoder.decode(""), RecycleBinManager.getRecycleDir().getAbsolutePath());
		request.setAttribute(StringDecoder.decode(""), compressed ? StringDecoder.decode("") : "");
		request.setAttribute(StringDecoder.decode(""),
				AppConfig.getInstance().getStringValue("recycleBinMaxSize", StringDecoder.decode("")));
		request.setAttribute(StringDecoder.decode(""),
				AppConfig.getInstance().getBooleanValue("recycleBinAbortOnError") ? StringDecoder.decode("") : "");
		// records
		ArrayList<ArrayList<String>> fileList = new ArrayList<ArrayList<String>>();
		ArrayList<ArrayList<String>> dirList = new ArrayList<ArrayList<String>>();
		// listRecords fills the two lists passed in, so both must exist before the call; each
		// record is itself a list of strings.
		RecycleBinManager.getInstance().listRecords(fileList, dirList);
		request.setAttribute(StringDecoder.decode(""), fileList);
		request.setAttribute(StringDecoder.decode(""), dirList);
		// Summary
		request.setAttribute(StringDecoder.decode(""),
				System.getProperty("summary.records.for.recycle.bin", StringDecoder.decode("")));
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Same steps as the user variant, applied to every folder from UserManager.
	 */
	private void enableRecycleBinForFolders() {
		@SuppressWarnings("unchecked")
		Iterator<FolderHolder> it = UserManager.getInstance().getFolders().iterator();
		while (it.hasNext()) {
			FolderHolder fr = it.next();
			fr.setRecyclingBinEnabled(true);
		}

		UserManager.getInstance().save();
		request.setAttribute(StringDecoder.decode(""),
				StringDecoder.decode(""));
		showRecycleBinPage();
	}

	@Override
	public boolean handle() {
		setDeeperPageTitle(StringDecoder.decode(""));
		setBreadcrumbs(new String[][] { { "Home", "app" },
				{ StringDecoder.decode(""), response.encodeURL(StringDecoder.decode("")) },
				{ StringDecoder.decode(""), StringDecoder.decode("") } });
		super.handle();

		// A missing or unmatched action parameter falls through to only showing the page.
		String workUnit = request.getParameter(StringDecoder.decode(""));
		if (workUnit != null && workUnit.equals(StringDecoder.decode(""))) {
			saveRecycleBinConfig();

		} else if (workUnit != null && workUnit.equals(StringDecoder.decode(""))) {
			enableRecycleBinForUsers();

		} else if (workUnit != null && workUnit.equals(StringDecoder.decode(""))) {
			enableRecycleBinForFolders();

		} else {
			showRecycleBinPage();
		}
		return true;
	}

	private void saveRecycleBinConfig() {

		String err = null;
		int days = FileUtil.parseIntOrDefault(request.getParameter(StringDecoder.decode("")), 7);
		// The path parameter is required: if it is absent, new File(null) throws a
		// NullPointerException before anything is saved.
		File path = new File(request.getParameter(StringDecoder.decode("")));
		// These two flags are true whenever their parameter is present, whatever its value.
		boolean compress = request.getParameter(StringDecoder.decode("")) != null;
		String maxFileSize = request.getParameter(StringDecoder.decode(""));
		boolean abortOnFailure = request.getParameter(StringDecoder.decode("")) != null;
		if (maxFileSize == null) {
			maxFileSize = StringDecoder.decode("");
		}

		if (!path.exists() && path.mkdirs()) {
			err = StringDecoder.decode("") + path.getAbsolutePath();

		}
		// A negative day count records an error and is reset to 7, so the saved retention value is
		// never negative; for example, -3 is stored as 7.
		if (days < 0) {
			err = StringDecoder.decode("");
			days = 7;
		}

		// Each value is set with a short type code: 1 for the path and max size, 2 for days, 4 for
		// the two flags. An InvalidInputException from any of these calls or from saveConfig is
		// only logged, and the page is still shown.
		try {
			AppConfig.getInstance().setConfigValue("recyclingBinPath", path.getAbsolutePath(), (short) 1);
			AppConfig.getInstance().setConfigValue("recycleBinCompression", compress + "", (short) 4);
			AppConfig.getInstance().setConfigValue("recycleBinRetentionDays", days + "", (short) 2);
			AppConfig.getInstance().setConfigValue("recycleBinMaxSize", maxFileSize, (short) 1);
			AppConfig.getInstance().setConfigValue("recycleBinAbortOnError", abortOnFailure + "", (short) 4);

			AppConfig.getInstance().saveConfig();

		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")
					+ e.getMessage());
		}
		// Only one of the two attributes is set, and the error text takes priority over the
		// success message.
		if (err != null) {
			request.setAttribute("errorMsg", err);

		} else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		showRecycleBinPage();
	}
}
