/*
 * Web action that lists, adds, removes and retries network mounts held by the CifsManager
 * singleton. process() fills the page header, refuses license levels below 3, and then sends the
 * request to one of the private handlers chosen by a request parameter. Every handler ends in
 * listMounts(), so the page is always drawn from the current holder list, whatever the handler
 * did. Errors are passed to the page as request attributes, not thrown.
 */
package com.velronia.wefmanager.web;

import com.velronia.cifs.CifsHolder;
import com.velronia.cifs.CifsManager;
import com.velronia.cifs.Item;
import com.velronia.util.FileUtils;
import com.velronia.util.Platform;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.branding.ItemCopy;
import com.velronia.wefmanager.branding.LicenseLimits;
import unnamed.StringDecoder;

import java.util.ArrayList;
import java.util.List;

public class MountManagerAction extends BaseActionHandler {

	private void showMountError() {
		// A missing or non-numeric parameter yields -1, so no mount is tried and only the list is
		// shown.
		int index = FileUtils.parseInt(request.getParameter(StringDecoder.decode("")), -1);
		if (index >= 0)
		{
			CifsHolder holder = (CifsHolder) CifsManager.getInstance().getHolders().get(index);
			// The returned Item carries the failure text: a non-empty name becomes errorMsg, and a
			// non-empty label is stored under a second attribute.
			Item err = CifsManager.getInstance().mountHolder(holder);
			if (err.getName() != null && err.getName().length() > 0)
				request.setAttribute("errorMsg", err.getName());
			if (err.getLabel() != null && err.getLabel().length() > 0)
				request.setAttribute(StringDecoder.decode(""), err.getLabel());
		}
		listMounts();
	}

	private void unmount() {
		String name = request.getParameter(StringDecoder.decode(""));
		if (name == null)
		{
			listMounts();
			return;
		}
		// A false result is only logged at level 40000; the list is still shown, so the user sees
		// the holder remain.
		boolean status = CifsManager.getInstance().removeHolder(name, true);
		if (status == false)
		{
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(name).toString());
		}
		listMounts();
	}

	private void addMount() {
		String friendlyName = request.getParameter("friendlyName");
		String hostName = request.getParameter("hostName");
		String userName = request.getParameter("userID");
		String password = request.getParameter("password");
		String fsType = request.getParameter("fileSystemType");
		String mountOptions = request.getParameter("mountOptions");
		String mountLocation = request.getParameter("mountToPath");
		
		// The holder is created or updated before the mount runs, so it stays in the list even
		// when the mount fails.
		CifsHolder holder = CifsManager.getInstance().addOrUpdateHolder(friendlyName, hostName, userName, password, mountLocation);
		
		if (fsType != null)
			holder.setFileSystemType(fsType);
		if (mountOptions != null)
			holder.setMountOptions(mountOptions);
		
		StringBuffer output = new StringBuffer();
		StringBuffer errStr = new StringBuffer();
		StringBuffer command = new StringBuffer();
		// execute fills the three buffers. Exit status 0 marks the holder as status 1; any other
		// value marks it as 2 and joins output, stderr and the command into errorMsg.
		int status = CifsManager.getInstance().execute(friendlyName, output, errStr, command);
		if (status == 0)
		{
			// Mount Successful
			holder.setStatus(1);
		}
		else
		{
			//Mount Failed
			request.setAttribute("errorMsg", new StringBuilder(StringDecoder.decode("")).append(output.toString())
					 .append(StringDecoder.decode(""))
					 .append(errStr.toString())
					 .append(StringDecoder.decode(""))
					 .append(command.toString()).toString());
			holder.setStatus(2);
		}
		listMounts();
	}

	/**
	 * List the mounts and, on Windows, the free drive letters
	 */
	private void listMounts() {
		// The raw list is cast element by element, so every entry must be a CifsHolder. Each one
		// is wrapped in an ItemCopy for the page.
		List items = CifsManager.getInstance().getHolders();
		List<ItemCopy> itemCopies = new ArrayList<ItemCopy>();
		for (Object item : items) {
			final ItemCopy copy = new ItemCopy((CifsHolder) item);
			itemCopies.add(copy); 
		}
		request.setAttribute(StringDecoder.decode(""), itemCopies);
		
		// Platforms are tested in order Windows, Linux, Mac, and the first match redirects and
		// returns. Only Windows also passes the free drive letters.
		if (Platform.isWindows())
		{
			request.setAttribute(StringDecoder.decode(""), "windows");
			request.setAttribute(StringDecoder.decode(""), CifsManager.getInstance().listFreeDriveLetters());
			redirectTo(StringDecoder.decode(""));
			return;
		}
		
		if (Platform.isLinux())
		{
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			redirectTo(StringDecoder.decode(""));
			return;
		}
		
		if (Platform.isMac())
		{
			request.setAttribute(StringDecoder.decode(""), "mac");
			redirectTo(StringDecoder.decode(""));
			return;
		}
		// Reached only when none of the three platform checks matched.
		showMessage(StringDecoder.decode(""), 
				StringDecoder.decode(""));
	}


	@Override
	public boolean process() {
		putMessage(StringDecoder.decode(""));
		putTable(new String[][]{ 
			 {"Home", StringDecoder.decode("")},
			 {StringDecoder.decode(""), response.encodeURL(StringDecoder.decode(""))},
			 {StringDecoder.decode(""), ""}
		});
		
		String action = null;

		// This check runs before the action parameter is read, so low license levels can never add
		// or remove mounts.
		if (LicenseLimits.getInstance().getLevel()  < 3)
		{
			redirectTo(StringDecoder.decode(""));
			return true;
		}
		
		action = request.getParameter(StringDecoder.decode(""));
		// A null or unknown action falls through to a plain listing.
		if (action != null && action.equals(StringDecoder.decode("")))
			addMount();
		else if (action != null && action.equals(StringDecoder.decode("")))
			unmount();
		else if (action != null && action.equals(StringDecoder.decode("")))
			showMountError();
		else
			listMounts();
		return true;
	}

}
