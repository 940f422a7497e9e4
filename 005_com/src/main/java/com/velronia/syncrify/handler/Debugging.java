/*
 * Serves a diagnostics and administration page: dealWithIt reads one action parameter, tests it
 * against a chain of fixed values in order and runs the matching private method, falling back to
 * showMainPage. Most actions read request parameters, call a singleton service, store the result
 * as request attributes and forward to a JSP through dispatchToJsp; others write text straight
 * back with displayText, displayError or displayXML. Several actions finish by rebuilding the main
 * page so its session list and property list are current. The three counter fields are shared
 * between verifyRepository and the recursive scanFolder; verifyRepository resets them before each
 * scan, so the counts are only meaningful when one scan runs on an instance at a time.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.diagnostics.DiagnosticsMonitor;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.DelimitedString;
import com.velronia.commons.util.NetworkUtil;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.XmlFormatter;
import com.velronia.commons.util.ZipUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.NewsFeedManager;
import com.velronia.syncrify.bean.UserBean;
import com.velronia.syncrify.client.HttpConnector;
import com.velronia.syncrify.reports.ReportFactory;
import com.velronia.syncrify.session.ClientRegistry;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.FileLockManager;
import com.velronia.syncrify.util.FilterRules;
import com.velronia.syncrify.util.MailSender;
import com.velronia.syncrify.util.ProfileManager;
import com.velronia.syncrify.util.SessionRegistry;
import com.velronia.syncrify.util.SyncItem;
import com.velronia.syncrify.util.SyncJob;
import com.velronia.syncrify.util.SyncriBoxManager;
import com.velronia.syncrify.util.SyncriBoxUpdate;
import com.velronia.syncrify.util.firewall.FirewallManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletOutputStream;

import org.apache.catalina.util.ServerInfo;

import unnamed.StringDecoder;

public class Debugging extends SyncrifyHandler {

	/**
	 * Number of subfolders entered during the current repository scan; the starting folder itself
	 * is not counted.
	 */
	private int folderCount;
	/**
	 * Number of files whose header was checked in the current scan, whatever the result.
	 */
	private int fileCount;
	/**
	 * Number of checked files whose header check returned -3 or -1.
	 */
	private int failedCount;

	@Override
	protected void dealWithIt() {
		// Set before branching, so every action, including those that forward to a JSP, sees this
		// attribute.
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		
		// A missing action is null, fails every test below and ends in showMainPage.
		String actionz = request.getParameter(StringDecoder.decode(""));
		// The first matching branch wins, so if two comparison values were equal only the earlier
		// action could ever run.
		if (actionz != null && actionz.equals(StringDecoder.decode(""))) {
			showJobDetails();
		} else if (actionz != null && actionz.equals(StringDecoder.decode(""))) {
			setSystemProperty();
		} else if (actionz != null && actionz.equals(StringDecoder.decode(""))) {
			stopClient();
		} else if (actionz != null && actionz.equals("")) {
			releaseFileLock();
		} else if (actionz != null && actionz.equals(StringDecoder.decode(""))) {
			checkFirewall();
		} else if (actionz != null && actionz.equals(StringDecoder.decode(""))) {
			setupFirewall();
		} else if (actionz != null && actionz.equals(StringDecoder.decode(""))) {
			resetNewsFeed();
		} else if (actionz != null && actionz.equals(StringDecoder.decode(""))) {
			checkPorts();
		} else if (actionz != null && actionz.equals(StringDecoder.decode(""))) {
			enableGatewayPort();
		} else if (actionz != null && actionz.equals(StringDecoder.decode(""))) {
			showTimeZones();
		} else if (actionz != null && actionz.equals(StringDecoder.decode(""))) {
			showReportSummary();
		} else if (actionz != null && actionz.equals(StringDecoder.decode(""))) {
			showForm();
		} else if (actionz != null && actionz.equals(StringDecoder.decode(""))) {
			showStaticPage();
		} else if (actionz != null && actionz.equals(StringDecoder.decode(""))) {
			runUserQuery();
		} else if (actionz != null && actionz.equals(StringDecoder.decode(""))) {
			showDiagnosticInfo();
		} else if (actionz != null && actionz.equals(StringDecoder.decode(""))) {
			sendDataArchive();
		} else if (actionz != null && actionz.equals(StringDecoder.decode(""))) {
			showPendingUpdates();
		} else if (actionz != null && actionz.equals(CommonUtil.decodeText(StringDecoder.decode("")))) {
			showProfilesXml();
		} else if (actionz != null && actionz.equals(CommonUtil.decodeText(StringDecoder.decode("")))) {
			showDecodedText();
		} else if (actionz != null && actionz.equals(CommonUtil.decodeText(StringDecoder.decode("")))) {
			showDecryptedValue();
		} else if (actionz != null && actionz.equalsIgnoreCase(StringDecoder.decode(""))) {
			showMonitorReport();
		} else if (actionz != null && actionz.equals(StringDecoder.decode(""))) {
			verifyRepositories();
		} else if (actionz != null && actionz.equals(StringDecoder.decode(""))) {
			listReports();
		} else if (actionz != null && actionz.equals(StringDecoder.decode(""))) {
			fetchUrl();
		} else if (actionz != null && actionz.equals(StringDecoder.decode(""))) {
			showServerInfo();
		} else if (actionz != null && actionz.equals(StringDecoder.decode(""))) {
			testEncoding();
		} else {
			showMainPage();
		}

	}

	/**
	 * Fetches the given URL and shows its content
	 */
	private void fetchUrl() {
		// The URL is handed to HttpConnector exactly as the request supplied it.
		String url = request.getParameter(StringDecoder.decode(""));
		try {
			HttpURLConnection con = new HttpConnector().openConnectionWithTimeout(url, 1, 60000);
			InputStream istrm = con.getInputStream();
			
			// The whole response body is read into memory before any of it is shown.
			byte[] bytes = CommonUtil.readAll(istrm);
			// An unsupported charset name throws UnsupportedEncodingException, an IOException, so
			// it is reported by the catch below; other exceptions are not caught here.
			displayText(new String(bytes, ""));
		} catch (IOException e) {
			// If the exception has no message, string concatenation appends the text "null".
			displayText(StringDecoder.decode("") + e.getMessage());
		}

	}

	/**
	 * Shows how a submitted string arrived in the request
	 */
	private void testEncoding() {
		// Without this parameter only the two fixed attributes below are set before forwarding.
		String abc = request.getParameter(StringDecoder.decode(""));
		if (abc != null) {
			// For one marker value the request charset is switched to UTF-8; the encoding reported
			// below is read after this possible switch.
			if (abc.equals(StringDecoder.decode(""))) {
				setRequestCharsetToUtf8();
			}
			
			// Shows the value, its length in UTF-16 chars and a per-character description next to
			// the request encoding, so a mismatch reveals mis-decoding; a character outside the
			// Basic Multilingual Plane counts as 2.
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + abc + StringDecoder.decode("") + abc.length() + StringDecoder.decode("") + CommonUtil.describeChars(abc) + StringDecoder.decode("") + request.getCharacterEncoding());
		}
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
	}

	private void showDiagnosticInfo() {
		// Each diagnostic entry becomes one line, joined with CRLF.
		displayText(CommonUtil.join(CommonUtil.getDiagnosticInfo(), "\r\n"));
	}

	private void showMonitorReport() {
		// An optional value is applied to the monitor first, so the report built next already
		// reflects it.
		String value = request.getParameter(StringDecoder.decode(""));
		if (value != null) {
			DiagnosticsMonitor.getInstance().apply(value);
		}
		// Detail is on whenever the parameter is present, even if empty.
		boolean detailed = request.getParameter(StringDecoder.decode("")) != null;
		String report = DiagnosticsMonitor.getInstance().buildReport(detailed);
		// The report is shown through the same displayError path used for error pages.
		displayError(StringDecoder.decode(""), report);
	}

	private void showReportSummary() {
		// The summary string is passed to the JSP unchanged.
		String summary = ReportFactory.getInstance().getSummary();
		request.setAttribute(StringDecoder.decode(""), summary);
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Shows the profiles as XML
	 */
	private void showProfilesXml() {
		String proXml = ProfileManager.getInstance().getProfilesXml();
		displayXML(proXml, "");
	}


	/**
	 * Read properties
	 */
	private void loadSystemProperties() {
		// Only property keys are collected here; the JSP receives markup built from the keys
		// alone.
		Enumeration<Object> props = System.getProperties().keys();
		StringBuffer strBuf = new StringBuffer();

		List<String> lst = new ArrayList<String>();
		while (props.hasMoreElements()) {
			// Properties keys are Objects, so toString lets any non-String key be listed too.
			lst.add(props.nextElement().toString());
		}
		// Sorting gives a stable alphabetical order instead of the hash order of the properties
		// table.
		Collections.sort(lst);
		for (int i = 0; i < lst.size(); i++) {
			String key = (String) lst.get(i);
			// Each key is written twice into its entry, wrapped in fixed text.
			strBuf.append(StringDecoder.decode("")).append(key).append(StringDecoder.decode("")).append(key).append(StringDecoder.decode(""));
		}

		// Stored for the main page; showMainPage calls this before forwarding.
		request.setAttribute(StringDecoder.decode(""), strBuf.toString());
	}

	private void showPendingUpdates() {
		// Without uid every user is polled; with it only that login is.
		String loginID = request.getParameter("uid");
		UserManager um = UserManagerFactory.getInstance().createUserManager();
		StringBuffer xml = new StringBuffer();
		if (loginID == null) {
			List<UserBean> lst = um.getAllUsers();
			for (UserBean ub : lst) {
				String poll = pollUpdates(um.fetchUserHolder(ub.getLogin(), null));
				// Each user's block is the login wrapped in fixed text, then the formatted update
				// XML and CRLF.
				xml.append(StringDecoder.decode("")).append(ub.getLogin()).append(StringDecoder.decode(""));
				xml.append(poll).append("\r\n");
			}
		} else {
			DefaultUserHolder uh = um.fetchUserHolder(loginID, null);
			if (uh == null) {
				// An unknown login yields one fixed message instead of XML.
				xml.append(StringDecoder.decode(""));
			} else {
				String poll = pollUpdates(uh);
				xml.append(StringDecoder.decode("")).append(loginID).append(StringDecoder.decode(""));
				xml.append(poll).append("\r\n");
			}
		}

		displayText(xml.toString());
	}

	/**
	 * Builds the formatted update XML for a user
	 */
	private String pollUpdates(DefaultUserHolder uh) {
		// The heartbeat defaults to 0 when absent; a non-numeric value makes Long.parseLong throw
		// NumberFormatException, which is not caught here.
		long hbt = 0;
		String heartBeat = request.getParameter(StringDecoder.decode(""));
		if (heartBeat != null) {
			hbt = Long.parseLong(heartBeat);
		}

		// The client IP passed along is that of the request to this page.
		List<SyncriBoxUpdate> lst = SyncriBoxManager.getInstance().pollUpdates(uh.getLogin(), hbt, StringDecoder.decode(""), ClientIpResolver.getClientIp(request));
		StringBuffer updates = new StringBuffer();
		// Update XML fragments are concatenated in the order the manager returned them.
		for (SyncriBoxUpdate ctxObj : lst) {
			updates.append(ctxObj.toXml());
		}

		String response = SyncriBoxHandler.createXml(1, StringDecoder.decode(""), updates.toString());
		// The wrapped response is pretty-printed before being returned for display.
		return XmlFormatter.formatXml(response);
	}

	private void showMainPage() {
		StringBuffer strBuf = new StringBuffer();
		Map<Integer, SyncJob> jobMap = SessionRegistry.getInstance().getSessions();
		// One entry per active session, with the session id written twice and the job's item count
		// between.
		for (Iterator<Integer> iter = jobMap.keySet().iterator(); iter.hasNext();) {
			Integer key = iter.next();
			SyncJob job = jobMap.get(key);
			strBuf.append(StringDecoder.decode("")).append(key).append(StringDecoder.decode("")).append(job.getItemCount()).append(StringDecoder.decode("")).append(key).append(StringDecoder.decode(""));
		}

		// The configured value must be a decimal long; otherwise Long.parseLong throws
		// NumberFormatException and the page is not rendered.
		String releaseDate = AppConfig.getInstance().getStringValue(StringDecoder.decode(""), "");
		long startTime = Long.parseLong(releaseDate);

		// Adds the system property list attribute before the forward below.
		loadSystemProperties();

		request.setAttribute(StringDecoder.decode(""), strBuf.toString());
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		request.setAttribute("", CommonUtil.formatUptime(startTime));

		dispatchToJsp(StringDecoder.decode(""));
	}

	private void showJobDetails() {
		// The job id must parse as an int; a missing or non-numeric parameter makes
		// Integer.parseInt throw NumberFormatException.
		int jobId = Integer.parseInt(request.getParameter(StringDecoder.decode("")));
		StringBuffer strBuf = new StringBuffer();

		// The job comes from expireSession; when it returns null the main page is shown instead.
		SyncJob job = SessionRegistry.getInstance().expireSession(jobId);
		if (job == null) {
			showMainPage();
			return;
		}

		for (Iterator<SyncItem> iter = job.iterateItems(); iter.hasNext();) {
			SyncItem item = iter.next();
			strBuf.append(StringDecoder.decode(""));
			strBuf.append(StringDecoder.decode("")).append(item.getFile().getAbsolutePath()).append(StringDecoder.decode(""));
			strBuf.append(StringDecoder.decode("")).append(item.getStatus()).append(StringDecoder.decode(""));
			// Shows -1 when an item has no checksum array, so a missing array is distinguishable
			// from an empty one, which shows 0.
			strBuf.append(StringDecoder.decode("")).append(item.getChecksumBlocks() != null ? item.getChecksumBlocks().length : -1).append(StringDecoder.decode(""));
			strBuf.append(StringDecoder.decode(""));
		}

		request.setAttribute(StringDecoder.decode(""), strBuf.toString());
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Set Property
	 */
	private void setSystemProperty() {
		String key = request.getParameter(StringDecoder.decode(""));
		String value = request.getParameter(StringDecoder.decode(""));
		// Both key and value are required; an empty value is allowed.
		if (key != null &&  value != null ) {
			// An empty key is skipped, since System.setProperty throws IllegalArgumentException
			// for one.
			if (key.length() > 0) {
				// The change is JVM-wide and affects all code in this process that reads the
				// property.
				System.setProperty(key, value);
			}
		}
		// Re-rendering the main page lists the property keys again, now including any new key.
		showMainPage();
	}

	/**
	 * Stop a client
	 */
	private void stopClient() {
		String clientId = request.getParameter(StringDecoder.decode(""));
		// The id goes to the registry as given; the main page is then rebuilt.
		ClientRegistry.getInstance().interruptClient(clientId);

		showMainPage();
	}

	/**
	 * Release lock on a file
	 */
	private void releaseFileLock() {
		String fileLockValue = request.getParameter(StringDecoder.decode(""));

		// The value holds two numeric fields split by a delimiter: the lock's hash code first,
		// then a system id hash; a missing or non-numeric field throws.
		DelimitedString pipe = new DelimitedString(fileLockValue, StringDecoder.decode(""));
		int hashcode = Integer.parseInt(pipe.getField(0));
		int queenBee = Integer.parseInt(pipe.getField(1));

		// The lock is released only when the second field equals the hash of this system's id, so
		// a lock listed for another system is left alone.
		if (queenBee == CommonUtil.getSystemId().hashCode()) {
			new FileLockManager().release(hashcode);
		}

		showMainPage();
	}

	/**
	 * Check Firewall
	 */
	private void checkFirewall() {
		// The status code is turned into a readable message by the same manager.
		int code = FirewallManager.getInstance().isFirewallEnabled();
		String msg = FirewallManager.getInstance().describeFirewallStatus(code);

		request.setAttribute(StringDecoder.decode(""), msg);
		dispatchToJsp(StringDecoder.decode(""));
	}
	/**
	 * Setup firewall
	 */
	private void setupFirewall() {
		// With a port parameter, exactly one rule is added for that port and the method returns.
		String port = request.getParameter("");
		if (port != null) {
			String appName = request.getParameter(StringDecoder.decode(""));
			if (appName == null) {
				// A missing application name becomes an empty string rather than null.
				appName = "";
			}
			// A non-numeric port throws NumberFormatException before any rule is added.
			int portVal = Integer.parseInt(port);
			FirewallManager.getInstance().addFirewallRule(appName, portVal);
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}
		
		// Without a port parameter, one rule is added per configured port; a missing key defaults
		// to -1 and is skipped by the check below.
		int gatewayPort = AppConfig.getInstance().getIntValue("", -1);
		if (gatewayPort > 0) {
			FirewallManager.getInstance().addFirewallRule(StringDecoder.decode(""), gatewayPort);
		}
		
		int monitorPort = AppConfig.getInstance().getIntValue("", -1);
		if (monitorPort > 0) {
			FirewallManager.getInstance().addFirewallRule(StringDecoder.decode(""), monitorPort);
		}

		int vnp = AppConfig.getInstance().getIntValue("", -1);
		if (vnp > 0) {
			FirewallManager.getInstance().addFirewallRule(StringDecoder.decode(""), vnp);
		}
		
		// This port defaults to 27000, so its rule is added even when unconfigured, unless it is
		// configured to 0 or less.
		int lcp = AppConfig.getInstance().getIntValue("", 27000);
		if (lcp > 0) {
			FirewallManager.getInstance().addFirewallRule(StringDecoder.decode(""), lcp);
		}
		
		dispatchToJsp(StringDecoder.decode(""));
	}
	/**
	 * Reset News Feed
	 */
	private void resetNewsFeed() {
		// Invalidates the cache, then forwards to a fixed page.
		NewsFeedManager.getInstance().invalidateCache();
		dispatchToJsp(StringDecoder.decode(""));
	}


	private void listReports() {
		// The raw list is handed to the JSP.
		List lst = ReportFactory.getInstance().listReports();
		request.setAttribute(StringDecoder.decode(""), lst);

		dispatchToJsp(StringDecoder.decode(""));
	}

	private void showDecryptedValue() {
		String text = request.getParameter("");
		// Without the parameter an error is shown and nothing is decoded.
		if (text == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		String output = null;
		// Values ending in the cipher's suffix are decrypted; a decryption failure shows the
		// exception message in place of the output.
		if (text.endsWith(AesFileCipher.ENCRYPTED_SUFFIX)) {
			try {
				output = CommonUtil.decryptValue(text);
			} catch (VelroniaException e) {
				output = StringDecoder.decode("") + e.getMessage();
			}
		} else {
			String saltLengthParam = request.getParameter(StringDecoder.decode(""));
			// Otherwise the salt length comes from a numeric parameter and defaults to 16.
			int saltLength = 16;
			if (saltLengthParam != null && CommonUtil.isNumeric(saltLengthParam)) {
				saltLength = Integer.parseInt(saltLengthParam);
			}
			// The text must be at least twice the salt length long; with salt 16 it needs 32 or
			// more characters.
			if ((saltLength * 2) > text.length()) {
				displayError(StringDecoder.decode(""), StringDecoder.decode(""));
				return;
			}

			output = CommonUtil.deriveHash(text, saltLength);
			// Output longer than twice the salt loses saltLength characters at each end: a
			// 40-character output with salt 16 keeps characters 16 to 23, eight in all.
			if (output.length() > (saltLength * 2)) {
				output = output.substring(saltLength);
				output = output.substring(0, output.length() - saltLength);
			}
		}
		// Input and result are both shown through the displayError page.
		displayError(StringDecoder.decode(""), StringDecoder.decode("") + text + StringDecoder.decode("") + output + StringDecoder.decode(""));
	}

	private void showDecodedText() {

		String text = request.getParameter("");
		if (text == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		// Input and its decoded form are shown side by side.
		String msg = CommonUtil.decodeText(text);
		displayError(StringDecoder.decode(""), StringDecoder.decode("") + text + StringDecoder.decode("") + msg + StringDecoder.decode(""));
	}
	
	private void showTimeZones() {
		StringBuffer strBuf = new StringBuffer();
		// A single instant is captured here and every row formats that same instant, so the rows
		// compare directly.
		Calendar defaultCal = new GregorianCalendar();
		TimeZone localTimeZone = TimeZone.getDefault();
		defaultCal.setTimeZone(localTimeZone);
		
		strBuf.append(StringDecoder.decode("")).append(localTimeZone.getID()).append(StringDecoder.decode("")).append(defaultCal.getTime().toString()).append(StringDecoder.decode(""));

		String[] timezonelist = TimeZone.getAvailableIDs();
		for (int index = 0; index < timezonelist.length; index++) {
			TimeZone tz = TimeZone.getTimeZone(timezonelist[index]);
			// A new formatter is made per zone, since each needs its own time zone.
			SimpleDateFormat formatter = new SimpleDateFormat(StringDecoder.decode(""));
			formatter.setTimeZone(tz);
			String localTime = formatter.format(defaultCal.getTime());
			// The offset is in milliseconds at that instant and includes daylight saving.
			int offset = tz.getOffset(defaultCal.getTimeInMillis());
			String os;
			// A negative offset is negated before formatting; e.g. -18000000 is formatted as
			// 18000000. Zero gets a fixed label.
			if (offset < 0) {
				os = "" + CommonUtil.formatOffset(offset * -1);
			} else if (offset > 0) {
				os = CommonUtil.formatOffset(offset);
			} else {
				os = StringDecoder.decode("");
			}
			strBuf.append(StringDecoder.decode("")).append(tz.getID()).append(StringDecoder.decode("")).append(localTime).append(StringDecoder.decode("")).append(os).append(StringDecoder.decode(""));
		}
		request.setAttribute(StringDecoder.decode(""), strBuf.toString());

		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Scans the user repositories and streams a verification report
	 */
	private void verifyRepositories() {
		UserManager um = UserManagerFactory.getInstance().createUserManager();
		
		String loginID = request.getParameter(StringDecoder.decode(""));

		// A boolean configuration setting gates the whole scan; when it is false only an error is
		// shown.
		if (!AppConfig.getInstance().getBooleanValue("")) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		
		
		// With a login, that user's SyncriBox folder itself is scanned.
		if (loginID != null && loginID.length() > 0) {
			DefaultUserHolder uh = um.fetchUserHolder(loginID, null);
			if (uh == null) {
				displayError(StringDecoder.decode(""), StringDecoder.decode(""));
				return;
			}
		
			File repoFolder = uh.getSyncriBoxFolder();
			// The content type is set before the output stream is taken, and the report is
			// streamed as it is written.
			response.setContentType("");
			ServletOutputStream oStream;
			try {
				oStream = response.getOutputStream();
				verifyRepository(repoFolder, oStream, uh.getLogin());
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			}
			return;
		}

		// Without a login, every user is scanned in turn into one stream.
		List<UserBean> lst = um.getAllUsers();
		response.setContentType("");
		ServletOutputStream oStream;
		try {
			oStream = response.getOutputStream();

			for (Iterator<UserBean> iter = lst.iterator(); iter.hasNext();) {
				UserBean ub = iter.next();
				String login = ub.getLogin();
				DefaultUserHolder uh = um.fetchUserHolder(login, null);
				// Users with no holder are skipped without any output line.
				if (uh == null) {
					continue;
				}
				
				// Here the parent of each SyncriBox folder is scanned, unlike the single-user
				// branch; a missing folder passes null, which verifyRepository reports as one
				// line.
				File repoFolder = uh.getSyncriBoxFolder() == null ? null : uh.getSyncriBoxFolder().getParentFile();
				verifyRepository(repoFolder, oStream, uh.getLogin());
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}

	private void checkPorts() {
		// Each of the three configured ports is checked only when it is above 0, giving one status
		// line per port.
		int gatewayPort = AppConfig.getInstance().getIntValue("", -1);

		StringBuffer strBuf = new StringBuffer();
		if (gatewayPort > 0) {
			int code = FirewallManager.getInstance().checkPort(gatewayPort);
			String msg = StringDecoder.decode("") + gatewayPort + StringDecoder.decode("") + FirewallManager.getInstance().describePortStatus(code);
			strBuf.append(msg).append(StringDecoder.decode(""));
		}

		int monitorPort = AppConfig.getInstance().getIntValue("", -1);
		if (monitorPort > 0) {
			int code = FirewallManager.getInstance().checkPort(monitorPort);
			String msg = StringDecoder.decode("") + monitorPort + StringDecoder.decode("") + FirewallManager.getInstance().describePortStatus(code);

			strBuf.append(msg).append(StringDecoder.decode(""));
		}

		int vnc = AppConfig.getInstance().getIntValue("", -1);
		if (vnc > 0) {
			int code = FirewallManager.getInstance().checkPort(vnc);
			String msg = StringDecoder.decode("") + vnc + StringDecoder.decode("") + FirewallManager.getInstance().describePortStatus(code);
			strBuf.append(msg).append(StringDecoder.decode(""));
		}
		
		request.setAttribute(StringDecoder.decode(""), strBuf.toString());
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	
	/**
	 * Opens the gateway port and reports its status
	 */
	private void enableGatewayPort() {
		// If the gateway port is not configured, the attribute is an empty string.
		int gatewayPort = AppConfig.getInstance().getIntValue("", -1);

		StringBuffer strBuf = new StringBuffer();
		if (gatewayPort > 0) {
			int code = FirewallManager.getInstance().enablePort(gatewayPort);
			String msg = StringDecoder.decode("") + gatewayPort + StringDecoder.decode("") + FirewallManager.getInstance().describePortStatus(code);
			strBuf.append(msg).append(StringDecoder.decode(""));
		}

		request.setAttribute(StringDecoder.decode(""), strBuf.toString());
		dispatchToJsp(StringDecoder.decode(""));
	}

	private void showForm() {
		// Sets two fixed attributes and forwards.
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Writes the scan report of one user's repository folder
	 */
	private void verifyRepository(File folder, ServletOutputStream oStream, String userName) throws IOException {
		// A null folder writes one line and returns without touching the counters.
		if (folder == null) {
			// getBytes uses the platform default charset.
			oStream.write((StringDecoder.decode("") + userName + StringDecoder.decode("")).getBytes());
			return;
		}
		
		oStream.write((StringDecoder.decode("") + userName + StringDecoder.decode("") + folder.getAbsolutePath() + StringDecoder.decode("")).getBytes());

		// The repository hash's hashCode is the one value every file header is checked against,
		// passed down the recursion.
		final int secret = ProfileManager.getInstance().getRepositoryHash().hashCode();

		// Counters are reset per call, so the summary totals cover this folder only.
		folderCount = 0;
		fileCount = 0;
		failedCount = 0;
		scanFolder(folder, oStream, secret);
		oStream.write((StringDecoder.decode("") + userName + StringDecoder.decode("") + StringDecoder.decode("") + folderCount + "\r\n" + StringDecoder.decode("") + fileCount + "\r\n" + StringDecoder.decode("") + failedCount + "\r\n" + StringDecoder.decode("")).getBytes());

		// Flushing after each user pushes that user's report out before the next scan starts.
		oStream.flush();
	}

	/**
	 * Recursive helper
	 */
	private void scanFolder(File folder, ServletOutputStream oStream, int secret) throws IOException {
		// A new cipher object is made for each folder level.
		AesFileCipher cipher = new AesFileCipher();
		File[] dirs = null;
		// Directories are always kept; files ending in any of three suffixes are skipped.
		if ((dirs = folder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				if (file.isDirectory()) { return true; }
				if (file.getName().endsWith("") || file.getName().endsWith("") || file.getName().endsWith("")) {
					return false;
				}
				return true;
			}
		})) == null) {
			// listFiles returns null for a non-directory or an I/O error; such a folder is skipped
			// silently.
			return;
		}

		for (int i = 0; i < dirs.length; i++) {
			File dir = dirs[i];
			if (dir.isDirectory()) {
				// A subfolder is counted and then scanned depth-first before the loop continues.
				folderCount++;
				scanFolder(dir, oStream, secret);
			} else {
				// Every file is counted; only results -3 and -1 are written, with different
				// prefixes, and counted as failures. With 10 files, two returning -1 and one -3,
				// fileCount is 10 and failedCount 3.
				int isValid = cipher.checkFileHeader(dir, secret);
				fileCount++;

				if (isValid == -3) {
					oStream.write((StringDecoder.decode("") + dir.getAbsolutePath() + "\r\n").getBytes());
					failedCount++;
				} else if (isValid == -1) {
					oStream.write((StringDecoder.decode("") + dir.getAbsolutePath() + "\r\n").getBytes());
					failedCount++;
				}
			}
		}
	}
	
	private void showServerInfo() {
		// Three lines: the Tomcat server info, its build and its version number.
		displayText(ServerInfo.getServerInfo() + "\r\n" + StringDecoder.decode("") + ServerInfo.getServerBuilt() + "\r\n" + StringDecoder.decode("") + ServerInfo.getServerNumber());
	}


	private void showStaticPage() {
		dispatchToJsp(StringDecoder.decode(""));
	}


	private void runUserQuery() {
		// The login list is always set, so the JSP can offer users even when no query was given.
		List<UserBean> lst = UserManagerFactory.getInstance().createUserManager().getAllUsers();
		List<String> userlst = new ArrayList<String>();
		for (UserBean ub : lst) {
			userlst.add(ub.getLogin());
		}

		request.setAttribute("", userlst);

		String userName = request.getParameter(StringDecoder.decode(""));
		String query = request.getParameter(StringDecoder.decode(""));
		// A query runs only when both parameters are present and the user name is not blank.
		if (query != null && userName != null && userName.trim().length() > 0) {
			FilterRules queryObject = new FilterRules(query);
			try {
				Vector rows = queryObject.runQuery(userName);
				request.setAttribute(StringDecoder.decode(""), rows);
			} catch (SQLException e) {
				request.setAttribute("", e.getMessage());
			}
		}

		dispatchToJsp(StringDecoder.decode(""));
	}

	private void sendDataArchive() {
		String region = request.getParameter("");

		// Without this parameter the form page is shown and nothing is sent.
		if (region == null || region.isEmpty()) {
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}

		File[] sources;
		// With no data folder the source is a fixed path, relative paths resolving against the
		// working directory; otherwise a fixed child of the data folder. Only sources[0] is used.
		if (StaticConfig.getInstance().getDataFolder().isEmpty()) {
			sources = new File[] { new File(StringDecoder.decode("")) };
		} else {
			sources = new File[] { new File(StaticConfig.getInstance().getDataFolder(), StringDecoder.decode("")) };
		}

		// The folder is zipped into a temporary file, which is mailed as the only attachment, with
		// the host name in the subject.
		File tempFile = TempFileManager.getInstance().createTempFile(StringDecoder.decode(""), false);
		try {
			ZipUtil.zipDirectory(sources[0].getAbsolutePath(), tempFile.getAbsolutePath());

			List<File> attaches = new ArrayList<File>();
			attaches.add(tempFile);

			new MailSender().sendToAdminAttached(region, StringDecoder.decode("") + NetworkUtil.getHostNameSilently(), StringDecoder.decode(""), false, attaches);
		} catch (Throwable t) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage());
			displayError(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
			return;
		}

		tempFile.delete();
		// After success the main page is shown.
		showMainPage();
	}

}
