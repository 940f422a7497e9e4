/*
 * Lists, adds, removes and checks network file-share mounts held by a shared mount manager, and
 * renders a listing page chosen by operating-system family. handle() sets the title and
 * breadcrumbs, stops at a license gate, then picks one action from a request parameter. addMount,
 * removeMount and showMountStatus each finish by calling showMounts, so every action ends on the
 * listing. Mount state lives in the manager rather than in this handler, and results reach the
 * page only as request attributes.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.cifs.CommandResult;
import com.velronia.commons.cifs.MountConfig;
import com.velronia.commons.cifs.MountManager;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.wefmanager.bean.CifsInfoHolderBean;
import com.velronia.wefmanager.bean.LicBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class CifsMounts extends SynaManHandler {

	private void showMounts() {
		// Each manager config is wrapped in a bean in the manager's order, so an empty manager
		// yields an empty list for the page.
		List mounts = MountManager.getInstance().getMounts();
		List cifsInfoHolderBeans = new ArrayList();
		for (Iterator iterator = mounts.iterator(); iterator.hasNext();) {
			MountConfig mount = (MountConfig) iterator.next();
			cifsInfoHolderBeans.add(new CifsInfoHolderBean(mount));
		}
		request.setAttribute(StringDecoder.decode(""), cifsInfoHolderBeans);
		// The platform checks run in this order, so the first family that matches wins, and only
		// the first branch also attaches extra manager info; a platform matching none gets an
		// error page instead of a listing.
		if (PlatformDetector.isOsFamilyA()) {
			request.setAttribute(StringDecoder.decode(""), "windows");
			request.setAttribute(StringDecoder.decode(""), MountManager.getInstance().getWindowsInfo());
			dispatchToJsp(StringDecoder.decode(""));
		} else if (PlatformDetector.isUnix()) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
		} else if (PlatformDetector.isMac()) {
			request.setAttribute(StringDecoder.decode(""), "mac");
			dispatchToJsp(StringDecoder.decode(""));
		} else {
			displayError(
					StringDecoder.decode(""),
					StringDecoder.decode(""));
		}
	}

	private void addMount() {
		String friendlyName = request.getParameter("friendlyName");
		String hostName = request.getParameter("hostName");
		String userId = request.getParameter("userID");
		String password = request.getParameter("password");
		String fsType = request.getParameter("fileSystemType");
		String mountOptions = request.getParameter("mountOptions");
		String mountedDir = request.getParameter("mountToPath");

		MountConfig config = MountManager.getInstance().createMount(friendlyName,
				hostName, userId, password, mountedDir);
		// Optional parameters are applied only when present, so the config otherwise keeps
		// whatever createMount gave it.
		if (fsType != null)
			config.setFileSystemType(fsType);
		if (mountOptions != null)
			config.setMountOptions(mountOptions);

		// mount() fills these three buffers with the executable path, its arguments and its
		// output; they are read only to build the failure message.
		StringBuffer pathToExeBuf = new StringBuffer();
		StringBuffer argsBuf = new StringBuffer();
		StringBuffer resultBuf = new StringBuffer();

		// A zero return counts as success and sets state 1; any other value sets state 2 and puts
		// the command, arguments and output into errorMsg for the page.
		if (MountManager.getInstance().mount(friendlyName, pathToExeBuf, argsBuf,
				resultBuf) == 0) {
			config.setState(1);
		} else {
			request.setAttribute("errorMsg", new StringBuilder(StringDecoder.decode(""))
					.append(pathToExeBuf.toString()).append(StringDecoder.decode(""))
					.append(argsBuf.toString()).append(StringDecoder.decode(""))
					.append(resultBuf.toString()).toString());

			config.setState(2);
		}

		showMounts();
	}

	public boolean handle() {

		setDeeperPageTitle(StringDecoder.decode(""));
		String perform[][] = { { "Home", "app" },
				{ StringDecoder.decode(""),
						response.encodeURL(StringDecoder.decode("")) },
				{ StringDecoder.decode(""), "" } };
		setBreadcrumbs(perform);

		// License types below 3 get a fixed page and run no mount action; true is still returned,
		// so the request counts as handled.
		if (LicBean.getInstance().getLicType() < 3) {
			dispatchToJsp(StringDecoder.decode(""));
			return true;
		}

		String sub = request.getParameter(StringDecoder.decode(""));
		// Checking for null before equals keeps a missing parameter on the default listing path.
		if (sub != null && sub.equals(StringDecoder.decode("")))
			addMount();
		else if (sub != null && sub.equals(StringDecoder.decode("")))
			removeMount();
		else if (sub != null && sub.equals(StringDecoder.decode("")))
			showMountStatus();
		else
			showMounts();
		return true;
	}

	private void showMountStatus() {
		String indexStr = request.getParameter(StringDecoder.decode(""));
		int index = FileUtils.toInt(indexStr, -1);
		// Only a non-negative index runs the check; with the -1 fallback the method goes straight
		// to the listing.
		if (index >= 0) {
			List lstMounts = MountManager.getInstance().getMounts();
			// The index is a position in the manager's current list, the same order showMounts
			// gives its beans.
			MountConfig mc = (MountConfig) lstMounts.get(index);
			CommandResult cr = MountManager.getInstance().checkMount(mc);
			// Error text and output text are stored as separate attributes, each only when it is
			// non-empty.
			if (cr.getErrorText() != null && cr.getErrorText().length() > 0)
				request.setAttribute("errorMsg", cr.getErrorText());
			if (cr.getOutputText() != null && cr.getOutputText().length() > 0)
				request.setAttribute(StringDecoder.decode(""), cr
						.getOutputText());
		}
		showMounts();
	}

	private void removeMount() {
		String mountFriendlyName = request.getParameter(StringDecoder.decode(""));
		if (mountFriendlyName == null) {
			showMounts();
		} else {
			// A failed removal is only logged at level 40000; the page still shows the current
			// list with no error attribute.
			if (!MountManager.getInstance().removeMount(mountFriendlyName, true)) {
				LoggingFW.log(
						40000,
						this,
						new StringBuilder(StringDecoder.decode(""))
								.append(mountFriendlyName).toString());
			}
			showMounts();
		}
	}
}
