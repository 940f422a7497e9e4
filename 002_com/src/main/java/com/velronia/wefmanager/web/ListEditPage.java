package com.velronia.wefmanager.web;

import com.velronia.mail.convert.ContentTypeParser;
import com.velronia.wefmanager.branding.ServerStatus;
import com.velronia.wefmanager.files.FileInfo;
import com.velronia.wefmanager.files.LicenseCatalog;

import java.util.List;

import unnamed.StringDecoder;

public class ListEditPage extends BaseActionHandler {

	/**
	 * The controller for deleting an item from the list.
	 * 
	 * @param action
	 *            the id of the file whose list is edited
	 */
	private void removeItem(String action) {
		FileInfo fileInfo = LicenseCatalog.getInstance().getSharedFolderForRequest(action, request);
		if (fileInfo == null) {
			request.setAttribute(StringDecoder
					.decode(""), StringDecoder
					.decode(""));
			showEntries(action);
			return;
		}
		String label = request.getParameter(StringDecoder
				.decode(""));
		List<ServerStatus> list = fileInfo.getChildren();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getLabel().equalsIgnoreCase(label)) {
				list.remove(i);
				break;
			}
		}
		LicenseCatalog.getInstance().save();
		showEntries(action);
	}

	/**
	 * This method renders the page with the entries of the list.
	 * 
	 * @param blackListAction
	 *            the id of the file whose list is shown
	 */
	private void showEntries(String blackListAction) {
		FileInfo fileInfo = LicenseCatalog.getInstance().getSharedFolderForRequest(blackListAction, request);
		if (fileInfo == null) {
			request.setAttribute(StringDecoder
					.decode(""), StringDecoder
					.decode(""));
		} else {
			request.setAttribute(StringDecoder
					.decode(""), fileInfo.getChildren());
		}
		redirectTo(StringDecoder.decode(""));
	}

	/**
	 * The controller for saving a selected item. The item could be found on the
	 * list and therefore it should replace the existing one. If it is not found
	 * on the list, it should be added.
	 * 
	 * @param fileId
	 *            the id of the file whose list is edited
	 */
	private void saveItem(String fileId) {
		FileInfo fileInfo = LicenseCatalog.getInstance().getSharedFolderForRequest(fileId, request);
		if (fileInfo == null) {
			request.setAttribute(StringDecoder
					.decode(""), StringDecoder
					.decode(""));
			showEntries(fileId);
			return;
		}
		String label = request.getParameter(StringDecoder
				.decode(""));
		boolean secure = request
				.getParameter(StringDecoder.decode("")) != null;
		boolean active = request
				.getParameter(StringDecoder.decode("")) != null;
		if (label == null) {
			label = "";
		}

		// Reject labels that fail validation.
		if (!ContentTypeParser.isValidEmailAddress(label)) {
			request.setAttribute(StringDecoder
					.decode(""), new StringBuilder()
					.append(label).append(StringDecoder
							.decode("")).toString());
			showEntries(fileId);
			return;
		}

		// Update the entry with the same label, if there is one.
		boolean found = false;
		List<ServerStatus> list = fileInfo.getChildren();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getLabel().equalsIgnoreCase(label)) {
				list.get(i).setActive(active);
				list.get(i).setSecure(secure);
				found = true;
				break;
			}
		}

		// Otherwise, add a new entry to the list
		if (!found) {
			ServerStatus status = new ServerStatus();
			status.setLabel(label.toLowerCase());
			status.setActive(active);
			status.setSecure(secure);
			fileInfo.getChildren().add(status);
		}

		// Then save it and display the list again
		LicenseCatalog.getInstance().save();
		showEntries(fileId);
	}

	/**
	 * The entry point for this action handler: dispatches on the submitted
	 * action.
	 */
	@Override
	public boolean process() {
		String key = request.getParameter(StringDecoder
				.decode(""));
		String fileId = request.getParameter(StringDecoder
				.decode(""));

		putMessage(StringDecoder.decode(""));
		putTable(new String[][] {
				{ "", StringDecoder.decode("") },
				{
						StringDecoder.decode(""),
						response.encodeURL(StringDecoder
								.decode("")) },
				{ StringDecoder.decode("") , StringDecoder.decode("") } });

		if (fileId == null) {
			showLoginPage();
			return true;
		}

		super.process();

		if (key != null && key.equals(StringDecoder.decode(""))) {
			saveItem(fileId);
		} else if (key != null
				&& key.equals(StringDecoder.decode(""))) {
			removeItem(fileId);
		} else {
			showEntries(fileId);
		}
		return true;
	}
}
