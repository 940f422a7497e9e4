package com.velronia.wefmanager.handler.webservice;

import com.velronia.wefmanager.handler.DownloadFile;
import com.velronia.wefmanager.users.UserFolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.AppletUtil;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

/**
 * This class extends {@link DownloadFile} so we can let users download files
 * using the webservice API.
 */
public class DownloadFileForWS extends DownloadFile {

	@Override
	protected boolean isAllowed() {

		if (!AppletUtil.getInstance().performUserValidation(request, worker)) {
			return false;
		}
		
		String resourceId = request.getParameter(StringDecoder.decode(""));
		if (resourceId == null || resourceId.length() == 0) {
			return false;
		}

		// The resourceId is set up as mounting point $ relative file path
		resourceId = StringEscapeUtils.unescapeHtml(resourceId);
		int pos = resourceId.indexOf('$');
		if (pos < 0) { // Not found
			return false;
		}

		String mountingPoint = resourceId.substring(0, pos);
		String login = worker.getLogin();

		// Store this information in the session object
		request.getSession().setAttribute("CurrentMountingPoint", mountingPoint);
		
		// Deny access if a folder mapped to this mounting point does not allow reading
		UserHolder userHolder = UserManager.getInstance().fetchUserByLogin(login);
		List<UserFolder> folderPermissions = userHolder.getFolderMappings();

		for (int i = 0; i < folderPermissions.size(); i++) {
			if (mountingPoint.startsWith(folderPermissions.get(i).getSharedFolderNamePk())) {

				if (!folderPermissions.get(i).isAllowRead()) {
					return false;
				}
			}
		}

		return true;
	}

	@Override
	protected void send404() {
		try {
			response.sendError(404);
		} catch (IOException ex) {
			; // Ignored
		}
	}
}
