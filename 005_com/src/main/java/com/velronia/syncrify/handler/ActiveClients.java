/*
 * Serves the web pages for managing connected sync clients. `dealWithIt` reads an operation
 * parameter and runs one private action, which fills request attributes and forwards to a JSP
 * view, usually through `showClientDetails`. Most actions find the client through the
 * `ClientManager` singleton, refuse to act unless its status is 1, and then store a numeric
 * command code and a command argument on the client object. Profile editing reads a profile file
 * kept on the server for a user and client, shows its settings, and on save serializes, encodes
 * and stores the edited profile as command 10. `processCommand` instead calls `ClientManager`
 * directly and keeps the chosen client id in the HTTP session between requests.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailAddressValidator;
import com.velronia.commons.util.ByteEncoder;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.BreadcrumbHolder;
import com.velronia.syncrify.bean.ClientTLFHolderBean;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.SyncMode;
import com.velronia.syncrify.client.TopLevelFolder;
import com.velronia.syncrify.client.plugin.PluginFolder;
import com.velronia.syncrify.connection.ConnectedClient;
import com.velronia.syncrify.manager.AccessManager;
import com.velronia.syncrify.manager.ClientManager;
import com.velronia.syncrify.server.ClientConnection;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.ActiveSession;
import com.velronia.syncrify.util.SessionRegistry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class ActiveClients extends SyncrifyHandler{

	/**
	 * Passed as the command argument when command 7 is set, since that command is given no
	 * argument value.
	 */
	private static final String EMPTY_STRING = "";
	private static final String NO_VALUE = "";

	/**
	 * Sets a formatted timestamp of the current time and the client list, then forwards. Unlike
	 * `refreshClientList` it does not call `refresh()` first, and unlike
	 * `displayActiveClientsList` it adds no breadcrumb.
	 */
	private void reloadClients() {
		
		// Set last reload time
		request.setAttribute(StringDecoder.decode(""), CommonUtils.formatDateTime(System.currentTimeMillis()));
		
		request.setAttribute(StringDecoder.decode(""), ClientManager.getInstance().getClients());
		dispatchToJsp(StringDecoder.decode(""));
	}


	/**
	 * Picks exactly one action by comparing the operation parameter with each name in turn, so the
	 * first match wins. A missing or unmatched operation falls through to the client list view.
	 */
	@Override
	protected void dealWithIt() {
		
		// Set before branching, so every view reached from any action receives this attribute.
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		
		String operation = request.getParameter(StringDecoder.decode(""));

		// The null check comes first in every branch because `getParameter` returns null when the
		// parameter is absent.
		if (operation!=null && operation.equals(StringDecoder.decode(""))){
			// Show the details of a single connected client
			showClientDetails();
		} else if (operation!=null &&operation.equals("")){
			requestLifeSign();
		}else if (operation!=null &&operation.equals(StringDecoder.decode(""))){
			requestRollCall();
		}else if (operation!=null &&operation.equals(StringDecoder.decode(""))){
			cancelRequest();
		}else if (operation!=null &&operation.equals(StringDecoder.decode(""))){
			sendAddressList();
		} else if (operation!=null && operation.equals(StringDecoder.decode(""))){
			processCommand();
		} else if (operation!=null && operation.equals(StringDecoder.decode(""))){
			disconnectClient();
		} else if (operation!=null && operation.equals(StringDecoder.decode(""))){
			reloadClients();
		} else if (operation!=null && operation.equals(StringDecoder.decode(""))){
			// Retrieve and display the profile on a given client
			openProfile();
		} else if (operation!=null && operation.equals(StringDecoder.decode(""))){
			// Send the edited profile to the client
			saveProfile();
		} else if (operation!=null && operation.equals(StringDecoder.decode(""))){
			refreshClientList();
		} else {
			// This is the default view
			displayActiveClientsList();
		}
	}

	/**
	 * Default view: the client list as `ClientManager` currently holds it, plus a single
	 * breadcrumb.
	 */
	private void displayActiveClientsList(){
		request.setAttribute(StringDecoder.decode(""), ClientManager.getInstance().getClients());
		addBreadcrum(StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * The refresh runs before the list is read, so the page shows the refreshed state.
	 */
	private void refreshClientList(){
		ClientManager.getInstance().refresh();
		displayActiveClientsList();
	}

	/**
	 * Runs its checks in a fixed order: the client exists, its status is 1, its active session is
	 * not running this profile, the user exists, and the profile file exists. Each failure sets a
	 * pair of message attributes and falls back to `showClientDetails`. That method reads the
	 * client id from the request again, so the message is shown on the client's page.
	 */
	private void openProfile(){
		String clientID = request.getParameter(StringDecoder.decode(""));
		String profileName = request.getParameter(StringDecoder.decode(""));
		String userID = request.getParameter("uid");

		File profileFile = null;

		// Client Related Information
		ConnectedClient client = ClientManager.getInstance().findClient(clientID);

		if (client==null){
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute("", StringDecoder.decode(""));
			showClientDetails();
			return;
		}

		// Retrieve the current session object
		ActiveSession sessionObject = SessionRegistry.getInstance().findSession(client.getClientKey());

		if (client.getStatus()!=1){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute("", "");
			showClientDetails();
			return;
		}

		// The profile must not be opened while the client is running it
		if (sessionObject!=null && sessionObject.getProfileName().equals(profileName)==true){
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute("", StringDecoder.decode(""));
			showClientDetails();
			return;
		}

		// The user id comes straight from the request. If no holder is found, the profile cannot
		// be resolved.
		DefaultUserHolder userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userID, null);

		if (userHolder==null){
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute("", StringDecoder.decode(""));
			showClientDetails();
			return;
		}

		// The file is resolved from the profile name and the client's key, so the same profile
		// name can map to different files for different clients.
		profileFile = userHolder.getProfileFileOnServer(profileName, client.getClientKey());

		if (profileFile==null || profileFile.exists()==false){
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute("", StringDecoder.decode(""));
			showClientDetails();
			return;
		}

		// The client id, profile name and uid are echoed back as attributes so the edit form can
		// post them to `saveProfile`.
		request.setAttribute(StringDecoder.decode(""), clientID);
		request.setAttribute(StringDecoder.decode(""), profileName);
		request.setAttribute("uid", userID);

		showProfile(profileName, userHolder, profileFile, clientID);
	}

	/**
	 * Builds a `ClientProfile` from the server file and turns each setting into a request
	 * attribute. Choice-type settings become "true"/"false" strings so the view can mark the
	 * matching option.
	 */
	private void showProfile(String profileName, DefaultUserHolder userHolder, File profileFile, String clientID){

		ClientProfile profileHandler = new ClientProfile(profileFile, false);

		//#1. Schedule type
		request.setAttribute( StringDecoder.decode(""), profileHandler.getScheduleType()==1 ? "true" : "false");

		// Exactly one of the three schedule attributes is "true" when the type is 1, 2 or 3. Any
		// other value leaves all three "false".
		request.setAttribute( StringDecoder.decode(""), profileHandler.getScheduleType()==2 ? "true" : "false");

		request.setAttribute( StringDecoder.decode(""), profileHandler.getScheduleType()==3 ? "true" : "false");

		// Reused for each of the seven day checks below.
		boolean ss = false;

		//#2. Schedule details: selected days or repeat interval
		if (profileHandler.getScheduleType()==1){
			// Days are tested with the single-bit values 1, 2, 4, 8, 16, 32 and 64. Each selected
			// day gets a marker string and each unselected day gets an empty string.
			try{
				ss = profileHandler.isDaySelected(1);
				request.setAttribute(StringDecoder.decode(""), (ss==true ? StringDecoder.decode("") : ""));
				ss = profileHandler.isDaySelected(2);
				request.setAttribute(StringDecoder.decode(""), (ss==true ? StringDecoder.decode("") : ""));
				ss = profileHandler.isDaySelected(4);
				request.setAttribute(StringDecoder.decode(""), (ss==true ? StringDecoder.decode("") : ""));
				ss = profileHandler.isDaySelected(8);
				request.setAttribute(StringDecoder.decode(""), (ss==true ? StringDecoder.decode("") : ""));
				ss = profileHandler.isDaySelected(16);
				request.setAttribute(StringDecoder.decode(""), (ss==true ? StringDecoder.decode("") : ""));
				ss = profileHandler.isDaySelected(32);
				request.setAttribute(StringDecoder.decode(""), (ss==true ? StringDecoder.decode("") : ""));
				ss = profileHandler.isDaySelected(64);
				request.setAttribute(StringDecoder.decode(""), (ss==true ? StringDecoder.decode("") : ""));
			} catch (InvalidInputException e) {
				// the remaining day flags are left unset
			}
			
		} else if (profileHandler.getScheduleType()==2){
			// Only type 2 has a repeat interval to show; type 3 sets no schedule details.
			request.setAttribute(StringDecoder.decode(""), ""+profileHandler.getRepeatInterval());
		}

		// Disable
		request.setAttribute(StringDecoder.decode(""), profileHandler.getDisableState());
		// Hidden
		request.setAttribute(StringDecoder.decode(""), profileHandler.getHiddenState());

		//#3. Type of processing mode
		request.setAttribute( StringDecoder.decode(""), profileHandler.getProcessingMode() == 0 ? "true" : "false");
		// Processing modes 0, 1 and 2 follow the same one-true-of-three pattern as the schedule
		// type.
		request.setAttribute( StringDecoder.decode(""), profileHandler.getProcessingMode() == 1 ? "true" : "false");
		request.setAttribute( StringDecoder.decode(""), profileHandler.getProcessingMode() == 2 ? "true" : "false");

		//#4. Destination
		request.setAttribute( StringDecoder.decode(""), profileHandler.getDestination() == 1 ? "true" : "false");
		request.setAttribute( StringDecoder.decode(""), profileHandler.getDestination() == 2 ? "true" : "false");
		request.setAttribute( StringDecoder.decode(""), profileHandler.getDestination() == 3 ? "true" : "false");

		//#5. Further profile settings
		request.setAttribute( StringDecoder.decode(""), ""+profileHandler.isCacheEnabled());
		// Inserting the debug level at position 0 of an empty builder yields its string form, the
		// same as concatenation.
		request.setAttribute(StringDecoder.decode(""), new StringBuilder().insert(0, profileHandler.getDebugLevel()).toString());
		
		request.setAttribute(StringDecoder.decode(""), ""+profileHandler.isDebugEnabled());
		
		request.setAttribute(StringDecoder.decode(""), ""+profileHandler.getServer());

		// Any positive value counts as on. `saveProfile` stores either 0 or 10000000 here.
		request.setAttribute(StringDecoder.decode(""), profileHandler.getVerifyOnly()>0 ? "true" : "false");

		request.setAttribute(StringDecoder.decode(""), profileHandler.getDuration()+"");

		//#6.  Misc. Options
		request.setAttribute(StringDecoder.decode(""), profileHandler.getDftMode()==SyncMode.DFT_ONLY ? "true" : "false");

		request.setAttribute(StringDecoder.decode(""), profileHandler.isFileTypeLauncher()+"");

		request.setAttribute(StringDecoder.decode(""), profileHandler.isCleanSyncFiles()+"");

		request.setAttribute(StringDecoder.decode(""), profileHandler.isIpAuthEnabled()+"");
		
		request.setAttribute(StringDecoder.decode(""),profileHandler.isStartTlsEnabled()+"");

		request.setAttribute(StringDecoder.decode(""), profileName);
		// Page title built from the profile name and the owning user's full name.
		request.setAttribute(StringDecoder.decode(""), 
				StringDecoder.decode("")+profileName+
				StringDecoder.decode("") +userHolder.getFullName()+StringDecoder.decode(""));
	
		// TLF
		List<ClientTLFHolderBean> tlfs = new ArrayList<ClientTLFHolderBean>();
		// Top-level folders are added first and plugin folders after them, both wrapped in the
		// same bean type. The view therefore receives one list in that order.
		for (TopLevelFolder tlf : profileHandler.getTopLevelFolders()){
			tlfs.add(new ClientTLFHolderBean(tlf));
		}
		
		for (PluginFolder uf : profileHandler.getPluginFolders()){
			tlfs.add(new ClientTLFHolderBean(uf));
		}
		request.setAttribute(StringDecoder.decode(""), tlfs);

		// Two-level breadcrumb; the second level's first field ends with the client id.
		addBreadcrum(	new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")),
				new BreadcrumbHolder(StringDecoder.decode("")+clientID, StringDecoder.decode(""), StringDecoder.decode("")),
				StringDecoder.decode(""));

		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Reads the same client id, profile name and uid that `openProfile` echoed into the edit form.
	 */
	private void saveProfile(){
		String clientID = request.getParameter(StringDecoder.decode(""));
		String profileName = request.getParameter(StringDecoder.decode(""));
		String userID = request.getParameter("uid");

		DefaultUserHolder userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userID, null);

		if (userHolder==null){
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute("", StringDecoder.decode(""));
			showClientDetails();
			return;
		}

		ConnectedClient client = ClientManager.getInstance().findClient(clientID);
		// When no client is found, an empty key is used to resolve the file.
		File profileFile = userHolder.getProfileFileOnServer(profileName, client!=null ? client.getClientKey() : "");

		if (profileFile.exists()==false){
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute("", StringDecoder.decode(""));
			showClientDetails();
			return;
		}

		// The profile is reloaded from the file and then overwritten from the request, so any
		// setting the form does not send keeps its file value.
		ClientProfile profileHandler = new ClientProfile(profileFile, false);

		// Processing mode
		if (request.getParameter(StringDecoder.decode(""))!=null){
			if (request.getParameter(StringDecoder.decode("")).equals("")){
				profileHandler.setProcessingMode(0);
			} else if (request.getParameter(StringDecoder.decode("")).equals("")){
				profileHandler.setProcessingMode(1);
			} else if (request.getParameter(StringDecoder.decode("")).equals("")){
				profileHandler.setProcessingMode(2);
			}
		}

		// Destination
		if (request.getParameter(StringDecoder.decode("")).equals("")){
			profileHandler.setDestination(1);
		} else if (request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""))){
			profileHandler.setDestination(2);
		} else if (request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""))){
			profileHandler.setDestination(3);
		}

		// Checkboxes are only sent when they are checked
		profileHandler.setCacheEnabled(request.getParameter(StringDecoder.decode(""))!=null);
		// The debug level is passed as the raw parameter string, so it is null when the field is
		// absent.
		profileHandler.setDebugLevel(request.getParameter(StringDecoder.decode("")));
		profileHandler.setDebugEnabled(request.getParameter(StringDecoder.decode(""))!=null);
		profileHandler.setServerEnabled(request.getParameter(StringDecoder.decode(""))!=null);
		// Verify-only is stored as 0 or 10000000 rather than as a boolean; `showProfile` reads any
		// positive value as checked.
		profileHandler.setVerifyOnly(request.getParameter(StringDecoder.decode(""))==null ? 0 : 10000000);
		profileHandler.setDurationEnabled(request.getParameter(StringDecoder.decode(""))!=null);
		profileHandler.setDftMode(request.getParameter(StringDecoder.decode(""))==null ? SyncMode.DEFAULT : SyncMode.DFT_ONLY);
		profileHandler.setFileTypeLauncher(request.getParameter(StringDecoder.decode(""))!=null);
		profileHandler.setCleanSyncFiles(request.getParameter(StringDecoder.decode(""))!=null);
		profileHandler.setIpAuthEnabled(request.getParameter(StringDecoder.decode(""))!=null);
		profileHandler.setStartTlsEnabled(request.getParameter(StringDecoder.decode(""))!=null);

		// Schedule
		String scheduleType = request.getParameter(StringDecoder.decode(""));
		// Type 1 reads a start time as two integers, each defaulting to 0 when it cannot be
		// parsed, then seven day checkboxes in order. Type 2 reads a repeat interval with the same
		// default. Type 3 takes no details, and an unmatched type leaves the schedule as loaded.
		if (scheduleType.equals("")){
			profileHandler.setScheduleType(1);
			profileHandler.setStartTime(CommonUtils.parseInt(request.getParameter(StringDecoder.decode("")), 0),
					CommonUtils.parseInt(request.getParameter(StringDecoder.decode("")), 0));
			profileHandler.setDays(request.getParameter(StringDecoder.decode(""))!=null,
					request.getParameter(StringDecoder.decode(""))!=null,
					request.getParameter(StringDecoder.decode(""))!=null,
					request.getParameter(StringDecoder.decode(""))!=null,
					request.getParameter(StringDecoder.decode(""))!=null,
					request.getParameter(StringDecoder.decode(""))!=null,
					request.getParameter(StringDecoder.decode(""))!=null);
		} else if (scheduleType.equals(StringDecoder.decode(""))){
			profileHandler.setScheduleType(2);
			profileHandler.setRepeatInterval(CommonUtils.parseInt(request.getParameter(StringDecoder.decode("")), 0));
		} else if (scheduleType.equals(StringDecoder.decode(""))){
			profileHandler.setScheduleType(3);
		}

		// `connection` is null exactly when no client was found. In that case nothing is sent, and
		// `showClientDetails` then reports the unknown client.
		ClientConnection connection = (ClientConnection) client;
		if (connection!=null){
			// With a status other than 1, only a pair of message attributes is set and the edited
			// values are not sent to the client.
			if (client.getStatus()!=1){
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute("", "");
			} else {
				// Send the encoded profile to the client
				profileHandler.setProfilePath(profileFile.getAbsolutePath());
				// The serialized text is converted to UTF-8 bytes, passed through `ByteEncoder`,
				// and turned back into a string to become the argument of command 10.
				String xml = profileHandler.serialize();
				String encoded = new String(ByteEncoder.encode(xml.getBytes(StandardCharsets.UTF_8)));
				client.setCommand(10);
				client.setCommandArgument(encoded);
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}
		}

		showClientDetails();
	}

	/**
	 * Shared landing view for most actions. Attributes set by the caller beforehand, such as
	 * messages, stay on the request and reach the same JSP.
	 */
	private void showClientDetails(){

		String clientID = request.getParameter(StringDecoder.decode(""));

		// Without a client id parameter there is nothing to show, so a generic server error is
		// displayed instead.
		if (clientID==null){
			displayInternalServerError();
			return;
		}
		
		ConnectedClient client = ClientManager.getInstance().findClient(clientID);
		if (client==null){
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		// These values are read from the client object each time the page is built, so they
		// reflect its current state.
		request.setAttribute(StringDecoder.decode(""), client.getRefreshCountdown());		// Display auto refresh countdown
		request.setAttribute(StringDecoder.decode(""), client.getClientStatus());

		request.setAttribute(StringDecoder.decode(""), client.getProcessedCount()+"");
		request.setAttribute(StringDecoder.decode(""), client.getBuildNumber()+"");


		addBreadcrum(	new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")),
				StringDecoder.decode(""));

		dispatchToJsp(StringDecoder.decode(""));

	}

	/**
	 * A two-step action. The first request carries no confirmation parameter and shows a
	 * confirmation page with the client's description and disconnect id. The follow-up request
	 * carries the parameter and sets command 7.
	 */
	private void disconnectClient() {
		// Set once the disconnect has been confirmed
		String disconnect = request.getParameter(StringDecoder.decode(""));

		String clientID = request.getParameter(StringDecoder.decode(""));

		ConnectedClient clientToBeDeleted = ClientManager.getInstance().findClient(clientID);
		if (clientToBeDeleted==null){
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute("",StringDecoder.decode(""));
			return;
		}

		if (disconnect==null){
			// Ask for confirmation first
			request.setAttribute("", clientToBeDeleted.getDescription());
			request.setAttribute(StringDecoder.decode(""), clientToBeDeleted.getDisconnectId());
			addBreadcrum(	new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")),
					StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
		} else {
			
			// On confirmation, a client whose status is not 1 gets a message attribute instead,
			// and the list view is shown.
			if (clientToBeDeleted.getStatus()!=1){
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute("", "");
				displayActiveClientsList();
				return;
			}

			// Command 7 is stored with an empty argument; the list view is then shown rather than
			// the client's page.
			clientToBeDeleted.setCommand(7);
			clientToBeDeleted.setCommandArgument(EMPTY_STRING);
			request.setAttribute(StringDecoder.decode(""), "");

			displayActiveClientsList();
		}
	}
	
	/**
	 * Splits the parameter into tokens and validates every address before the client is looked up.
	 * The first invalid address stops the action and is named in the message.
	 */
	private void sendAddressList() {
		
		// List of mail addresses
		String addressList = request.getParameter(StringDecoder.decode(""));
		
		String clientID = request.getParameter(StringDecoder.decode(""));
		
		TokenList addresses = new TokenList(addressList, StringDecoder.decode(""));
		
		// Every address has to be valid before the command is sent
		for (int i = 0 ; i < addresses.size(); i++){
			if (MailAddressValidator.isValid(addresses.get(i))==false){
				request.setAttribute(StringDecoder.decode(""), "");
				request.setAttribute("", addresses.get(i)+StringDecoder.decode(""));
				showClientDetails();
				return;
			}	
		}
		
		ConnectedClient clientToBeDeleted = ClientManager.getInstance().findClient(clientID);
		if (clientToBeDeleted==null){
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute("", StringDecoder.decode(""));
			showClientDetails();
			return;
		}

		if (clientToBeDeleted.getStatus()!=1){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute("", "");
			showClientDetails();
			return;
		}

		// The original parameter string, not the validated tokens, is stored as the argument of
		// command 3.
		clientToBeDeleted.setCommand(3);
		clientToBeDeleted.setCommandArgument(addressList);
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		
		showClientDetails();
	}

	/**
	 * Only forwards to a view; no client or request state is changed.
	 */
	private void cancelRequest(){
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	/**
	 * Sets command 2 on the client. Whether the client is found or not, the action ends on the
	 * client's page.
	 */
	private void requestLifeSign(){
		
		// Targeted client to be refreshed
		String clientID = request.getParameter(StringDecoder.decode(""));
		
		// Passed unchanged as the command argument and may be null when absent.
		String ss = request.getParameter(StringDecoder.decode(""));
		
		ConnectedClient clientToBeRefreshed = ClientManager.getInstance().findClient(clientID);
		
		if (clientToBeRefreshed!=null){
	
			if (clientToBeRefreshed.getStatus()!=1){
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute("", "");
				showClientDetails();
				return;
			}
	
			clientToBeRefreshed.setCommand(2);
			clientToBeRefreshed.setCommandArgument(ss);
			request.setAttribute(StringDecoder.decode(""), "");
			
		} else {
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute("", StringDecoder.decode(""));
		}
		
		showClientDetails();
	}
	
	/**
	 * The build check runs before the status check. A client reporting build 921 gets an error
	 * page and nothing is set, while 922 or higher goes on to the status check.
	 */
	private void requestRollCall(){
		String clientID = request.getParameter(StringDecoder.decode(""));
		String autoCountDown = request.getParameter(StringDecoder.decode(""));
		
		ConnectedClient clientToBeDeleted = ClientManager.getInstance().findClient(clientID);
		if (clientToBeDeleted==null){
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute("", StringDecoder.decode(""));
		} else {
			// Clients older than this build cannot handle the command
			if (clientToBeDeleted.getBuildNumber() < 922){
				displayError(StringDecoder.decode(""), StringDecoder.decode(""));
				return;
			}
			if (clientToBeDeleted.getStatus()!=1){
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute("", "");
			} else {
				// Command 8 takes the countdown parameter as its argument and is marked forced. A
				// configuration value is also exposed to the view.
				clientToBeDeleted.setCommand(8);
				clientToBeDeleted.setCommandArgument(autoCountDown);
				clientToBeDeleted.setForced(true);
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue(""));
			}
		}
		showClientDetails();
	}
	
	/**
	 * Three paths chosen by the command parameter. Without it, the client id from the request is
	 * stored in the HTTP session and the client's configuration is shown. With one of the two
	 * named commands, the id is read back from the session. So those requests depend on an earlier
	 * request without a command in the same session.
	 */
	private void processCommand(){
		
		String command;
		if ((command = request.getParameter(StringDecoder.decode("")))==null){

			try {
				String cid = request.getParameter(StringDecoder.decode(""));
				// Logs the access for this id and session before any client call; the outcome of
				// `logAccess` never stops the action.
				logAccess(cid);

				request.getSession().setAttribute("", cid);
				// The configuration is fetched from the client and its line breaks are converted
				// before it reaches the view.
				String x = ClientManager.getInstance().fetchConfiguration(cid);
				x = CommonUtils.convertNewLines(x, "");
				request.setAttribute("", x);
				dispatchToJsp(StringDecoder.decode(""));
			} catch (VelroniaException e){
				LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
				displayError(StringDecoder.decode(""), StringDecoder.decode("")+e.getMessage());
			}
			
		} else if (command.equals(StringDecoder.decode(""))){

			// Read from the session attribute stored by the no-command path, not from a request
			// parameter.
			String cid = (String)request.getSession().getAttribute("");

			String simplecmd = request.getParameter(StringDecoder.decode(""));

			logAccess(cid);

			try {
				// The client's reply to the command is shown as XML; a library exception is logged
				// at level 40000 and shown as an error page.
				displayXML(ClientManager.getInstance().sendCommand(cid, simplecmd));
			} catch (VelroniaException e){
				LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
				displayError(StringDecoder.decode(""), StringDecoder.decode("")+e.getMessage());	
			}

		} else if (command.equals(StringDecoder.decode(""))){

			String cid = (String)request.getSession().getAttribute("");

			String simplecmd = request.getParameter(StringDecoder.decode(""));
	
			logAccess(cid);
			
			// Toggles debugging on the client in four steps. It requests the current profile by
			// sending the profile name as the command, deserializes the reply into a new
			// `ClientProfile`, flips the debug flag, and sends the profile back. The client's
			// reply is then shown through `displayError`.
			try {
				// Read previous Profile
				String oldxml = ClientManager.getInstance().sendCommand(cid, simplecmd);

				// Convert it to a java bean
				ClientProfile oldbean = new ClientProfile(null); 
				oldbean.setProfileName(simplecmd);
				oldbean.deserialize(oldxml);

				// Toggle debugging
				oldbean.setDebugEnabled(!oldbean.isDebugEnabled());

				String newxml = ClientManager.getInstance().sendProfile(cid, oldbean);
	
				// Pass it back
				displayError(StringDecoder.decode(""), newxml);
			} catch (VelroniaException e){
				LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
				displayError(StringDecoder.decode(""), StringDecoder.decode("")+e.getMessage());	
			}
			
		} else {
			// An unrecognised command sets four attributes and forwards to a view instead of
			// contacting the client.
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

			dispatchToJsp(StringDecoder.decode(""));
		}
	}
	
	/**
	 * Asks `AccessManager` about this client id and the current HTTP session id. Only a result of
	 * exactly 1 writes a log entry at level 20000; nothing is blocked either way.
	 */
	private void logAccess(String clientID){
		if (AccessManager.getInstance().checkAccess(clientID, request.getSession().getId(), false)==1){
			LoggingFW.log(20000, this, StringDecoder.decode("")+clientID);	
		}
	}
	
}
