/*
 * Runs an admin page that lists connected sync clients and acts on a single client, with
 * dealWithIt choosing the action from one request parameter. Each action finds the client's
 * PingData through ClientSessionManager using an id from the request. Most actions change that
 * session only while its status is 1, writing a new status code and command data onto the shared
 * session object. Otherwise they set a pair of request attributes explaining the refusal. Handlers
 * then usually fall through to showClientInfo or showMainPage, which fill request attributes and
 * forward to a JSP. loadClientSettings instead queries the client directly and keeps the client id
 * in the HTTP session between its first call and its follow-up calls.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MimeWriter;
import com.velronia.commons.util.Base64Codec;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.BreadcrumbHolder;
import com.velronia.syncrify.bean.ClientTLFHolderBean;
import com.velronia.syncrify.client.BackupFolder;
import com.velronia.syncrify.client.ClientSettings2;
import com.velronia.syncrify.client.SyncSource;
import com.velronia.syncrify.session.ClientSessionManager;
import com.velronia.syncrify.server.ClientSession;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.JobRegistry;
import com.velronia.syncrify.util.SyncTaskStatus;
import com.velronia.syncrify.ping.PingData;
import com.velronia.syncrify.session.SessionRegistry;
import com.velronia.syncrify.client.plugin.BackupPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Handler whose request, dispatchToJsp, displayError, displayInternalServerError and addBreadcrum
 * members are inherited, since none are declared here.
 */
public class ActiveClients extends SyncrifyHandler {
	private final static String CALLER_ID = "";
	private final static String MAIN_PAGE_CALLER_ID = "";

	@Override
	protected void dealWithIt() {
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

		// A missing parameter fails every null-guarded comparison and so reaches showMainPage; the
		// comparisons run in order and the first match wins.
		String cmd = request.getParameter(StringDecoder.decode(""));
		if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			showClientInfo();
		} else if (cmd != null && cmd.equals("")) {
			disableClient();
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			enableClient();
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			showForm();
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			suspendClient();
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			loadClientSettings();
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			wipeClient();
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			showStatus();
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			showClientProfile();
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			saveProfileSettings();
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			reloadClients();
		} else {
			showMainPage();
		}
	}

	/**
	 * In details view of the selected profile. Owner of this profile is also shown. 
	 */
	private void showClientProfile() {
		// Client id, profile name and owner uid all come from the request, and each later lookup
		// depends on them being present.
		String cid = request.getParameter(StringDecoder.decode(""));
		String profileName = request.getParameter(StringDecoder.decode(""));
		String owner = request.getParameter("uid");
		
		// A null result means no session is registered for this id, which takes the final else
		// branch and then shows the client info page.
		PingData pd = ClientSessionManager.getInstance().getClientSession(cid);
		if (pd != null) {
			//Check if the profile is currently in use
			SyncTaskStatus sts = JobRegistry.getInstance().findJobByName(pd.getComputerName());
			// Only a session with status 1 may have its profile opened; any other status sets the
			// refusal attributes and falls through to showClientInfo.
			if (pd.getStatus() != 1) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute("", "");
			} else if (sts != null && sts.getProfileName().equals(profileName)){
				request.setAttribute(StringDecoder.decode(""), "");
				request.setAttribute("", StringDecoder.decode(""));
			} else {
				DefaultUserHolder user = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(owner, null);
				if (user == null) {
					request.setAttribute(StringDecoder.decode(""), "");
					request.setAttribute("", StringDecoder.decode(""));
				} else {
					// The server-side profile file is located by profile name together with the
					// session's computer name, so the same profile name on two computers maps to
					// separate files.
					File profile = user.getProfileFileOnServer(profileName, pd.getComputerName());
					if (profile == null || !profile.exists()) {
						request.setAttribute(StringDecoder.decode(""), "");
						request.setAttribute("", StringDecoder.decode(""));
					} else {
						// Stores the identifiers as attributes so the details page can post them
						// back to saveProfileSettings; the return skips showClientInfo because
						// showProfileDetails dispatches itself.
						request.setAttribute(StringDecoder.decode(""), cid);
						request.setAttribute(StringDecoder.decode(""), profileName);
						request.setAttribute("uid", owner);
						showProfileDetails(profileName, user, profile, cid);
						return;
					}
				}
			}
		} else {
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute("", StringDecoder.decode(""));
		}
		// Every refusal path above ends here, so the user lands back on the client info page with
		// the message attributes set.
		showClientInfo();
	}

	/**
	 * Show/modify details of the selected profile.
	 * 
	 * @param profileName
	 * @param user
	 * @param profile
	 * @param cid
	 */
	private void showProfileDetails(String profileName, DefaultUserHolder user, File profile, String cid) {
		// Loads the stored profile and copies its settings into request attributes as strings for
		// the JSP form.
		SyncSource ispd = new SyncSource(profile, false);
		// One boolean string per schedule type, so at most one is "true"; for example type 2 gives
		// "false", "true", "false".
		request.setAttribute(StringDecoder.decode(""), (ispd.getScheduleType() == 1) + "");
		request.setAttribute(StringDecoder.decode(""), (ispd.getScheduleType() == 2) + "");
		request.setAttribute(StringDecoder.decode(""), (ispd.getScheduleType() == 3) + "");
		// Days are tested as bit flags 1, 2, 4 up to 64, one flag per day for seven days. If
		// isDaySelected throws, the exception is ignored and the remaining day attributes are left
		// unset.
		if (ispd.getScheduleType() == 1) {
			try {
				request.setAttribute(StringDecoder.decode(""), ispd.isDaySelected(1) ? StringDecoder.decode("") : "");
				request.setAttribute(StringDecoder.decode(""), ispd.isDaySelected(2) ? StringDecoder.decode("") : "");
				request.setAttribute(StringDecoder.decode(""), ispd.isDaySelected(4) ? StringDecoder.decode("") : "");
				request.setAttribute(StringDecoder.decode(""), ispd.isDaySelected(8) ? StringDecoder.decode("") : "");
				request.setAttribute(StringDecoder.decode(""), ispd.isDaySelected(16) ? StringDecoder.decode("") : "");
				request.setAttribute(StringDecoder.decode(""), ispd.isDaySelected(32) ? StringDecoder.decode("") : "");
				request.setAttribute(StringDecoder.decode(""), ispd.isDaySelected(64) ? StringDecoder.decode("") : "");
			} catch (InvalidInputException ignore) {
			}
		} else if (ispd.getScheduleType() == 2) {
			// The interval attribute is set only for schedule type 2; the other types leave it
			// absent.
			request.setAttribute(StringDecoder.decode(""), ispd.getInterval() + "");
		}
		request.setAttribute(StringDecoder.decode(""), ispd.getStartTime());
		request.setAttribute(StringDecoder.decode(""), ispd.getEndTime());
		// Modification mode 0 to 2 uses the same one-string-per-choice pattern as the schedule
		// type, so the form can mark one option.
		request.setAttribute(StringDecoder.decode(""), (ispd.getModificationMode() == 0) + ""); 
		request.setAttribute(StringDecoder.decode(""), (ispd.getModificationMode() == 1) + ""); 
		request.setAttribute(StringDecoder.decode(""), (ispd.getModificationMode() == 2) + ""); 
		
		// Conflict resolution values 1 to 3 are exposed the same way; a value outside that range
		// makes all three strings "false".
		request.setAttribute(StringDecoder.decode(""), (ispd.getConflictResolution() == 1) + ""); 
		request.setAttribute(StringDecoder.decode(""), (ispd.getConflictResolution() == 2) + ""); 
		request.setAttribute(StringDecoder.decode(""), (ispd.getConflictResolution() == 3) + "");
		request.setAttribute(StringDecoder.decode(""), ispd.isPreserveTimestamps() + ""); 
		request.setAttribute(StringDecoder.decode(""), ispd.getTargetFolder() + ""); 
		request.setAttribute(StringDecoder.decode(""), ispd.isEnabled() + ""); 
		request.setAttribute(StringDecoder.decode(""), ispd.isSyncComplete() + ""); 
		// The size limit is reduced to a checkbox state, true for any positive limit;
		// saveProfileSettings writes it back as either 0 or 10000000.
		request.setAttribute(StringDecoder.decode(""), (ispd.getSizeLimit() > 0) + ""); 
		request.setAttribute(StringDecoder.decode(""), ispd.isStopOnExtras() + ""); 
		request.setAttribute(StringDecoder.decode(""), (ispd.getRunMode() == ClientSettings2.MODE_ENABLED) + ""); 
		request.setAttribute(StringDecoder.decode(""), ispd.isShowChanges() + ""); 
		request.setAttribute(StringDecoder.decode(""), ispd.isSkipHidden() + ""); 
		request.setAttribute(StringDecoder.decode(""), ispd.isFollowLinks() + ""); 
		request.setAttribute(StringDecoder.decode(""), ispd.isCompressed() + ""); 
		request.setAttribute(StringDecoder.decode(""), profileName);
		// Builds the page heading from the profile name and the owner's full name.
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + profileName + StringDecoder.decode("") + user.getFullName() + StringDecoder.decode(""));
		// Merges backup folders and then plugins into one list of beans, folders first, so the JSP
		// renders both in a single table.
		List<ClientTLFHolderBean> filters = new ArrayList<ClientTLFHolderBean>();
		for (BackupFolder f : ispd.getBackupFolders()) {
			filters.add(new ClientTLFHolderBean(f));
		}
		for (BackupPlugin f : ispd.getPlugins()) {
			filters.add(new ClientTLFHolderBean(f));
		}
		request.setAttribute(StringDecoder.decode(""), filters);
		// Adds two breadcrumb levels; the second carries the client id so the user can navigate
		// back to this client.
		addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")), 
				new BreadcrumbHolder(StringDecoder.decode("") + cid, 
						StringDecoder.decode(""), StringDecoder.decode("")), 
						StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Shows the form page.
	 */
	private void showForm() {
		dispatchToJsp(StringDecoder.decode(""));		
	}



	/**
	 * Disable the selected client by queueing a status change for its session.
	 */
	private void disableClient() {
		// Reads the client id and an operator value; the operator value becomes the command data
		// attached to the session.
		String cid = request.getParameter(StringDecoder.decode(""));
		String operator = request.getParameter(StringDecoder.decode(""));
		PingData pd;
		if ((pd = ClientSessionManager.getInstance().getClientSession(cid)) != null) {
			// Only status 1 accepts the change; any other status leaves the session untouched and
			// sets the refusal attributes.
			if (pd.getStatus() != 1) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute("", "");
			} else {
				// Sets status 2 on the shared PingData, with the operator value as its command
				// data.
				pd.setStatus(2);
				pd.setCommandData(operator);
				request.setAttribute(StringDecoder.decode(""), "");
			}
		} else {
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute("", StringDecoder.decode(""));
		}
		// Always returns to the client info page, which reads the same client id parameter again.
		showClientInfo();
	}
	
	/**
	 * Enable the selected client by queueing a status change for its session.
	 * Clients older than version 922 are rejected.
	 */
	private void enableClient() {
		String cid = request.getParameter(StringDecoder.decode(""));
		String operator = request.getParameter(StringDecoder.decode(""));
		PingData pd;
		if ((pd = ClientSessionManager.getInstance().getClientSession(cid)) != null) {
			// Clients reporting a version below 922 get an error page and no client info; version
			// 921 is rejected, while 922 passes.
			if (pd.getVersionNumber() < 922) {
				displayError(StringDecoder.decode(""), StringDecoder.decode(""));
				return;
			}
			if (pd.getStatus() != 1) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute("", "");
			} else {
				// Sets status 8 and the reload flag together with the operator command data, then
				// exposes a configured value to the page.
				pd.setStatus(8);
				pd.setCommandData(operator);
				pd.setReload(true);
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue(""));
			}
		} else {
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute("", StringDecoder.decode(""));
		}
		showClientInfo();
	}
	
	/**
	 * Requests the profile list or a single profile from the client.
	 */
	private void loadClientSettings() {
		// This parameter selects the mode. When it is absent, this is the first call that lists
		// items from the client; when it is present, a follow-up acts on one profile.
		String error = request.getParameter(StringDecoder.decode(""));
		if (error == null) {
			try {
				String cid;
				// Logs the access, then stores the client id in the HTTP session. The follow-up
				// branches read it back from there rather than from the request, so they rely on
				// this call having run first.
				logClientActivity(cid = request.getParameter(StringDecoder.decode("")));
				request.getSession().setAttribute("", cid);
				// Asks the client for its status XML and passes items extracted from it to the
				// JSP; a VelroniaException is logged at level 40000 and shown as an error page.
				String xml = ClientSessionManager.getInstance().requestStatus(cid);
				request.setAttribute("", FileUtil.extractItems(xml, ""));
				dispatchToJsp(StringDecoder.decode(""));
			} catch (VelroniaException ex) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
				displayError(StringDecoder.decode(""), StringDecoder.decode("") + ex.getMessage());
			}
		} else {
			if (error != null && error.equals(StringDecoder.decode(""))) {
				String cid = (String) request.getSession().getAttribute("");
				String pn = request.getParameter(StringDecoder.decode(""));
				logClientActivity(cid);
				try {
					// Fetches one profile from the client and renders it directly as XML.
					displayXML(ClientSessionManager.getInstance().requestFile(cid, pn));
				} catch (VelroniaException ex) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
					displayError(StringDecoder.decode(""), StringDecoder.decode("") + ex.getMessage());
				}
			} else if (error != null && error.equals(StringDecoder.decode(""))) {
				String cid = (String) request.getSession().getAttribute("");
				String pn = request.getParameter(StringDecoder.decode(""));
				logClientActivity(cid);
				try {
					// Fetches the profile, parses it into a fresh SyncSource, flips its enabled
					// flag and sends it back; the client's reply is shown through displayError.
					String profile = ClientSessionManager.getInstance().requestFile(cid, pn);
					SyncSource src = new SyncSource(null);
					src.setProfileName(pn);
					src.loadXml(profile);
					src.setEnabled(!src.isEnabled());
					profile = ClientSessionManager.getInstance().sendClientInfo(cid, src);
					displayError(StringDecoder.decode(""), profile);
				} catch (VelroniaException ex) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
					displayError(StringDecoder.decode(""), StringDecoder.decode("") + ex.getMessage());
				}
			} else {
				// Any other mode value sets four fixed attributes and forwards to a page instead
				// of contacting the client.
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				dispatchToJsp(StringDecoder.decode(""));
			}
		}
	}

	/**
	 * Log this "cid"
	 * @param cid
	 */
	private void logClientActivity(String cid) {
		// Logs at level 20000 only when awaitSession returns 1 for this client id and HTTP session
		// id; other results log nothing.
		if (SessionRegistry.getInstance().awaitSession(cid, request.getSession().getId(), false) == 1) {
			LoggingFW.log(20000, this, StringDecoder.decode("") + cid);
		}
	}
	
	private void showMainPage() {
		// The main page lists whatever ClientSessionManager currently reports as active clients.
		request.setAttribute(StringDecoder.decode(""), ClientSessionManager.getInstance().getActiveClients());
		addBreadcrum(StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
	}

	private void reloadClients() {
		// Reloads the session manager before rendering, so the list reflects the reloaded state.
		ClientSessionManager.getInstance().reload();
		showMainPage();
	}

	/**
	 * Shows the current time together with the active clients.
	 */
	private void showStatus() {
		// Adds a formatted current timestamp alongside the active client list.
		request.setAttribute(StringDecoder.decode(""), FileUtil.formatTimestamp(System.currentTimeMillis()));
		request.setAttribute(StringDecoder.decode(""), ClientSessionManager.getInstance().getActiveClients());
		dispatchToJsp(StringDecoder.decode(""));
	}
		
	/**
	 * Saves changes to a profile and queues it for the client.
	 */
	private void saveProfileSettings() {
		
		String cid = request.getParameter(StringDecoder.decode(""));
		String pn = request.getParameter(StringDecoder.decode(""));
		String uid = request.getParameter("uid");
		
		// A missing user stops the save before any profile file is touched.
		DefaultUserHolder user = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(uid, null);  
		if (user == null) {
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute("", StringDecoder.decode(""));
			showClientInfo();
			return;
		}
		PingData pd = ClientSessionManager.getInstance().getClientSession(cid);
		
		//Find the profile
		File f = user.getProfileFileOnServer(pn, pd != null ? pd.getComputerName() : "");
		if (!f.exists()) {
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute("", StringDecoder.decode(""));
			showClientInfo();
			return;
		}
		
		// Starts from the stored profile and overwrites it from the form. Modification mode
		// changes only when its parameter is present, and conflict resolution changes only on a
		// matching value.
		SyncSource ispd = new SyncSource(f, false);
		if (request.getParameter(StringDecoder.decode("")) != null) {
			if (request.getParameter(StringDecoder.decode("")).equals("")) {
				ispd.setModificationMode(0);
			} else if (request.getParameter(StringDecoder.decode("")).equals("")) {
				ispd.setModificationMode(1);
			} else if (request.getParameter(StringDecoder.decode("")).equals("")) {
				ispd.setModificationMode(2);
			}
		}
		if (request.getParameter(StringDecoder.decode("")).equals("")) {
			ispd.setConflictResolution(1);
		} else if (request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			ispd.setConflictResolution(2);
		} else if (request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			ispd.setConflictResolution(3);
		}
		// Checkbox fields map presence to true and absence to false, because a browser sends an
		// unticked checkbox as no parameter at all.
		ispd.setPreserveTimestamps(request.getParameter(StringDecoder.decode("")) != null);
		ispd.setTargetFolder(request.getParameter(StringDecoder.decode("")));
		ispd.setEnabled(request.getParameter(StringDecoder.decode("")) != null);
		ispd.setSyncComplete(request.getParameter(StringDecoder.decode("")) != null);
		// The size limit can only become 0 or 10000000; the form offers no other value.
		ispd.setSizeLimit(request.getParameter(StringDecoder.decode("")) == null? 0 : 10000000);
		ispd.setStopOnExtras(request.getParameter(StringDecoder.decode("")) != null);
		ispd.setRunMode(request.getParameter(StringDecoder.decode("")) == null? ClientSettings2.MODE_DISABLED : ClientSettings2.MODE_ENABLED);
		ispd.setShowChanges(request.getParameter(StringDecoder.decode("")) != null);
		ispd.setSkipHidden(request.getParameter(StringDecoder.decode("")) != null);
		ispd.setFollowLinks(request.getParameter(StringDecoder.decode("")) != null);
		ispd.setCompressed(request.getParameter(StringDecoder.decode("")) != null);

		String includeExclude = request.getParameter(StringDecoder.decode(""));
		if (includeExclude.equals("")) {
			ispd.setScheduleType(1);
			// The time window and interval go through FileUtil.parseInt with 0 passed as the
			// second argument.
			ispd.setTimeWindow(FileUtil.parseInt(request.getParameter(StringDecoder.decode("")), 0), FileUtil.parseInt(request.getParameter(StringDecoder.decode("")), 0));
			ispd.setDays(
					request.getParameter(StringDecoder.decode("")) != null, 
					request.getParameter(StringDecoder.decode("")) != null, 
					request.getParameter(StringDecoder.decode("")) != null, 
					request.getParameter(StringDecoder.decode("")) != null, 
					request.getParameter(StringDecoder.decode("")) != null, 
					request.getParameter(StringDecoder.decode("")) != null, 
					request.getParameter(StringDecoder.decode("")) != null);
		} else if (includeExclude.equals(StringDecoder.decode(""))) {
			ispd.setScheduleType(2);
			ispd.setInterval(FileUtil.parseInt(request.getParameter(StringDecoder.decode("")), 0));
		} else if (includeExclude.equals(StringDecoder.decode(""))) {
			ispd.setScheduleType(3);
		}

		// The PingData is treated as a ClientSession; a null session skips the queueing step and
		// just shows the client info page.
		ClientSession session = (ClientSession) pd;
		if (session != null) {
			if (pd.getStatus() != 1) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute("", "");
			} else {
				//Encode the updated profile and queue it for the client
				ispd.setFilePath(f.getAbsolutePath());
				String rawxml = ispd.toXml();
				// Encodes the profile XML as UTF-8 bytes, then Base64, and stores the result as
				// command data with status 10.
				String xml = new String(Base64Codec.encode(rawxml.getBytes(StandardCharsets.UTF_8)));
				pd.setStatus(10);
				pd.setCommandData(xml);
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}
		}		
		showClientInfo();
	}
	
	/**
	 * Validates each entry of the given list and queues the list as a command
	 * for the selected client.
	 */
	private void suspendClient() {
		String cids = request.getParameter(StringDecoder.decode(""));
		String operator = request.getParameter(StringDecoder.decode(""));
		// Splits the list into tokens and checks each with MimeWriter.isValidAddress. The first
		// invalid token stops the method, and its text is put into the message attribute.
		CommandLine cl = new CommandLine(cids, StringDecoder.decode(""));
		for (int i = 0 ; i < cl.countTokens(); i++) {
			if (!MimeWriter.isValidAddress(cl.getToken(i))) {
				request.setAttribute(StringDecoder.decode(""), "");
				request.setAttribute("", cl.getToken(i) + StringDecoder.decode(""));
				showClientInfo();
				return;
			}
		}
		PingData pd; 
		// The session is looked up by the operator parameter's value, not by the validated list.
		if ((pd = ClientSessionManager.getInstance().getClientSession(operator)) != null) {
			if (pd.getStatus() != 1) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute("", "");
			} else {
				// Sets status 3 with the whole raw list string as command data.
				pd.setStatus(3);
				pd.setCommandData(cids);
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}
		} else {
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute("", StringDecoder.decode(""));
		}
		showClientInfo();
	}

	/**
	 * Show details about this client
	 */
	private void showClientInfo() {
		String cid = request.getParameter(StringDecoder.decode(""));
		// A request without a client id gets an internal server error response instead of a page.
		if (cid == null) {
			displayInternalServerError();
			return;
		}
		PingData pd = ClientSessionManager.getInstance().getClientSession(cid);
		if (pd == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			// Exposes ping and update times plus build and version numbers for the info JSP.
			request.setAttribute(StringDecoder.decode(""), pd.getLastPingTime());
			request.setAttribute(StringDecoder.decode(""), pd.getLastUpdated());
			request.setAttribute(StringDecoder.decode(""), pd.getBuildNumber() + "");
			request.setAttribute(StringDecoder.decode(""), pd.getVersionNumber() + "");
			addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")), StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
		}
	}	
	
	/**
	 * Shows the wipe parameters page, or queues a wipe command for the client.
	 */
	private void wipeClient() {
		String period = request.getParameter(StringDecoder.decode(""));
		String cids = request.getParameter(StringDecoder.decode(""));
		// The session is looked up by this parameter's value; when no session is found, only
		// attributes are set and the method returns without dispatching.
		PingData pd =  ClientSessionManager.getInstance().getClientSession(cids); 
		if (pd == null) {
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute("", StringDecoder.decode(""));
			return;
		}
		// Only the presence of the period parameter matters: when it is absent, a page showing the
		// client's name and address is displayed. When it is present, status 7 is set with empty
		// command data, and the main page is shown.
		if (period == null) {
			{
				request.setAttribute("", pd.getClientName());
				request.setAttribute(StringDecoder.decode(""), pd.getClientAddress());
				addBreadcrum(new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")), StringDecoder.decode(""));
				dispatchToJsp(StringDecoder.decode(""));
			}
		} else {
			if (pd.getStatus() != 1) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute("", "");
			} else {
				pd.setStatus(7);
				pd.setCommandData("");
				request.setAttribute(StringDecoder.decode(""), "");
			}
			showMainPage();
		}
	}
}
