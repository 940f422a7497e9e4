/*
 * Builds and emails administrator alerts and reports, and acts as an AccessChecker that
 * AccessTracker consults on each counted access. Access callbacks (recordAccess, isAllowed)
 * compare the running count with thresholds read from system properties and pass crossings to
 * notifyIfEnabled, which logs every incident but mails only when isEnabled approves its code.
 * Request-based alerts and the notice methods fill templates from the configuration folder, and
 * each template file is written on first use when missing. Report methods build plain CRLF text
 * around buildHeader and send it through the subject/content sendAlert overloads. The only shared
 * mutable state is lastSentTimes, which throttles reportStatus.
 */
package com.velronia.wefmanager.util;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailUtils;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.BitUtils;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.NetworkUtil;
import com.velronia.commons.util.e.AddressParser;
import com.velronia.commons.util.e.ParsedAddress;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.api.AccessChecker;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.AccessTracker;
import com.velronia.wefmanager.users.UserFlagsManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

@SuppressWarnings("unchecked")
public class AlertNotifier implements AccessChecker {

	/**
	 * Incident codes passed to notifyIfEnabled; typeLabel and isEnabled branch on these values,
	 * and codes 5 and 8 have no label of their own.
	 */
	public static final int ALERT_CODE_0 = 0;
	public static final int ALERT_CODE_1 = 1;
	public static final int ALERT_CODE_2 = 2;
	public static final int ALERT_CODE_3 = 3;
	public static final int ALERT_CODE_4 = 4;
	public static final int ALERT_CODE_5 = 5;
	public static final int ALERT_CODE_6 = 6;
	public static final int ALERT_CODE_7 = 7;
	public static final int ALERT_CODE_8 = 8;
	public static final int ALERT_CODE_9 = 9;

	/**
	 * Created lazily by getInstance; stays null until the first call.
	 */
	private static AlertNotifier instance = null;

	/**
	 * Maps a key to the millis of its last send; reportStatus reads and writes it, and
	 * purgeExpired drops entries older than an hour.
	 */
	private Hashtable<String, Long> lastSentTimes = new Hashtable<String, Long>();

	@Override
	public String getTypeName() {
		return StringDecoder.decode("");
	}

	@Override
	public void recordAccess(HttpServletRequest req, String id, String type, boolean asGroup, int count, boolean knownUser) {
		// Accesses flagged as known users return here, so they are neither alerted nor audited by
		// this method.
		if(knownUser){
			// There is nothing to do.
			return;
		}
		if(asGroup==false){
			
			// The threshold comes from a system property with a decoded default; Integer.parseInt
			// throws NumberFormatException if that text is not an integer. With a threshold of 5,
			// counts 5, 6, 7 each send an alert, unlike isAllowed, which alerts only at exactly 5.
			if(!knownUser && count>= Integer.parseInt(System.getProperty("", StringDecoder.decode("")))){
				notifyIfEnabled(req, ALERT_CODE_0, StringDecoder.decode("")+id, id);
			} 			
		}
		// Both branches write an audit entry; only group accesses also refresh the id's
		// last-access record in UserFlagsManager.
		if(asGroup){
			Auditor.getInstance().log(req, 1, id+StringDecoder.decode(""));
			UserFlagsManager.getInstance().updateLastAccess(id);
		} else {
			Auditor.getInstance().log(req, 1, id+StringDecoder.decode(""));
		}
	}

	/**
	 * Reached only through notifyIfEnabled after isEnabled approves the code; the recipient and
	 * the subject come from configuration and a decoded constant, not from the caller.
	 */
	private void sendAlert(HttpServletRequest req, int alertCode, String description, String id){
		String to = AppConfig.getInstance().getStringValue("");
		String type = StringDecoder.decode("");
		
		try{

			File f = new File(StaticConfig.getInstance().getConfigFolder()+ StringDecoder.decode(""));
			// On first use a default template is written so the readFile below has content; later
			// calls reuse whatever the file holds, including edits.
			if(f.exists()==false){
				// Default template describing the available placeholders
				StringBuffer sb = new StringBuffer(351);
				sb.append(StringDecoder.decode("")).append("\r\n");
				sb.append(StringDecoder.decode("")).append("\r\n");
				sb.append("\r\n");
				sb.append(StringDecoder.decode("")).append("\r\n");
				sb.append(StringDecoder.decode("")).append("\r\n");
				sb.append(StringDecoder.decode("")).append("\r\n");
				sb.append(StringDecoder.decode("")).append("\r\n");
				sb.append(StringDecoder.decode(""));
				FileUtil.writeFile(f, sb.toString());
			} 
			
			String msg = FileUtil.readFile(f);
			// Substitution values for the template: client address, current time, user id, the
			// code's label and the description.
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(StringDecoder.decode(""), ClientAddressResolver.getClientAddress(req));
			env.put(StringDecoder.decode(""), FileUtil.getCurrentDateTime());
			env.put(StringDecoder.decode(""), id);
			env.put(StringDecoder.decode(""), typeLabel(alertCode));
			env.put(StringDecoder.decode(""), description);
			
			msg	= FileUtil.substitute(msg,  env);
						
			EmailSender mailer = new EmailSender();
			mailer.sendMail(to, StringDecoder.decode(""), to, "", "", type, msg, null, false, true, true);
			
		} catch ( FileNotFoundException e ) {
			LoggingFW.log(40000, this, e.getMessage());
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}


	/**
	 * Codes 5 and 8 are not tested and fall through to the empty string, as does any unknown code.
	 */
	private String typeLabel(int alertCode){
		if(alertCode==ALERT_CODE_0){
			return StringDecoder.decode("");
		}else if(alertCode==ALERT_CODE_1){
			return StringDecoder.decode("");
		}else if(alertCode==ALERT_CODE_2){
			return StringDecoder.decode("");
		}else if(alertCode==ALERT_CODE_3){
			return StringDecoder.decode("");
		}else if(alertCode==ALERT_CODE_4){
			return StringDecoder.decode("");
		}else if(alertCode==ALERT_CODE_6){
			return StringDecoder.decode("");
		}else if(alertCode==ALERT_CODE_7){
			return StringDecoder.decode("");
		}else if(alertCode==ALERT_CODE_9){
			return StringDecoder.decode("");
		}else{
			return "";
		}
	}

	public void reportStatus() {
		
		Long lastTime = (Long)lastSentTimes.get(StringDecoder.decode(""));
		if(lastTime!=null){
			// Throttles to one report per ten minutes: 10*60*1000 = 600000 ms. A report sent at t
			// and another requested at t+300000 ms returns here; at t+600001 ms it proceeds.
			if(lastTime>System.currentTimeMillis()-10*60*1000L){
				return;
			}
		}
		
		// The timestamp is stored before the mail is sent, so a failed send still suppresses
		// retries for ten minutes.
		lastSentTimes.put(StringDecoder.decode(""), new Long(System.currentTimeMillis()));
		
		// Runs after the store, so the fresh entry is never among those purged.
		purgeExpired();
		
		LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode(""));
		
		File configFile = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
		
		StringBuffer msg = new StringBuffer();
		
		msg.append(StringDecoder.decode(""))
			.append(NetworkUtil.getHostName2()).append(StringDecoder.decode("")).append(NetworkUtil.getFirstValidAddress()).append(StringDecoder.decode(""))
			.append(StringDecoder.decode(""))
			.append(
					  StringDecoder.decode("").concat(configFile.getAbsolutePath()).concat(StringDecoder.decode("")
				)).append(StringDecoder.decode(""));
		
		// Uses the subject/content overload, which sends without attachments.
		sendAlert(StringDecoder.decode(""), msg.toString());
	}


	public void sendDiagnostics(){
		String msg;

		// Combines the common header with the configuration file path, its creation date and the
		// host name held by ConfigStore.
		msg = new StringBuilder(buildHeader())					
			.append(StringDecoder.decode("")).append(ConfigStore.getInstance().getConfigFile().getAbsolutePath())
			.append(StringDecoder.decode(""))
			.append(StringDecoder.decode(""))
			.append(StringDecoder.decode(""))
								.append(FileUtil.formatDate(ConfigStore.getInstance().getCreationDate())).append("\r\n")
			.append(StringDecoder.decode(""))
			.append(ConfigStore.getInstance().getHostName())
		.toString();

		sendAlert(StringDecoder.decode(""), msg);
	}

	void sendAlert(String subject, String content){
		// The cast picks the three-argument overload rather than the private request-based
		// sendAlert.
		sendAlert(subject, content, (List<File>)null);
	}

	/**
	 * Sends to the configured address; a VelroniaException is logged with the subject and
	 * otherwise ignored.
	 */
	private void sendAlert(String subject, String content, List<File> attachments){
		String to = AppConfig.getInstance().getStringValue("");

		try{
			EmailSender mailer = new EmailSender();
			mailer.sendMail(to, StringDecoder.decode(""), to, "", "", subject, content, attachments, false, true, true);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") +subject+ StringDecoder.decode("") + e.getMessage());
		}
	}


	/**
	 * Singleton
	 */
	public static AlertNotifier getInstance(){
		// Lazy creation with no synchronization; the constructor's side effects run once for each
		// instance created here.
		if(instance==null){
			instance = new AlertNotifier();
		}

		return instance;
	}

	private AlertNotifier(){
		// Registering here is what makes AccessTracker call recordAccess and isAllowed on this
		// object; the enabled flag comes from configuration at construction time only.
		AccessTracker.getInstance().addHandler(this);
		AccessTracker.getInstance().setEnabled(AppConfig.getInstance().getBooleanValue(""));
	}


	/**
	 * Send the detailed report to the System administrator
	 */
	public void sendDetailedReport(FileScanTask cleaner){	
		String newLine="\r\n";
		
		String msg, subject;
		StringBuffer testing = new StringBuffer();
		subject = StringDecoder.decode("");
		
		// Lines report the task's start and finish times and its ok, skip and error counts, each
		// ended with CRLF.
		testing.append(
				buildHeader()
			).append(StringDecoder.decode(""))
			.append(newLine)
			.append(newLine)
			
			.append(new StringBuilder(StringDecoder.decode("")).append(FileUtil.formatDate(cleaner.getStartTime())).toString()).append(newLine)		
			.append(new StringBuilder(StringDecoder.decode("")).append(FileUtil.formatDate(cleaner.getFinishTime())).toString()).append(newLine)		
			.append(new StringBuilder(StringDecoder.decode("")).append((cleaner.getOkCount())).toString()).append(newLine)		
			.append(new StringBuilder(StringDecoder.decode("")).append((cleaner.getSkipCount())).toString()).append(newLine)
			
			.append(new StringBuilder(StringDecoder.decode("")).append(cleaner.getErrorCount()).toString()).append(newLine);
		
		// The extra count line appears only when it is positive.
		if(cleaner.getOtherCount()>0){
			testing.append(new StringBuilder(StringDecoder.decode("")).append(cleaner.getOtherCount()).toString()).append(newLine);				
		}
		
		// An additional block of text follows only when at least one error was recorded.
		if(cleaner.getErrorCount()>0){
			testing.append(newLine)
					.append(StringDecoder.decode(""))
					.append(newLine)
			
				.append(StringDecoder.decode(""))
				.append(newLine)
				.append(StringDecoder.decode(""))
				.append(newLine);
		}
		testing.append(newLine);
		
		List<File> files = null;
		// The task's output file is attached only when something succeeded or failed; with zero ok
		// and zero errors, files stays null and a different closing text is used.
		if(cleaner.getOkCount() > 0 || cleaner.getErrorCount() > 0){
			msg=testing.append(StringDecoder.decode("")).toString();
			files = new ArrayList<File>();
			files.add(cleaner.getOutputFile());
		} else {
			msg=testing.append(StringDecoder.decode("")).toString();
		}
		
		sendAlert(subject, msg, files);
	}

	/**
	 * Shared heading for reports: decoded lines plus the host name and first valid address, ending
	 * with a blank line.
	 */
	public String buildHeader(){

		String newLine="\r\n";

		String msg = new StringBuilder(StringDecoder.decode("")).append(newLine)

			.append(StringDecoder.decode("")).append(newLine)

			.append(StringDecoder.decode("")).append(NetworkUtil.getHostName2()).append(newLine)
			.append(StringDecoder.decode("")).append(NetworkUtil.getFirstValidAddress()).append(newLine)

			.append(StringDecoder.decode("")).append(newLine)
			.append(newLine)
		.toString();

		return msg;
	}

	
	/**
	 * Check if we should send an email. Depending on the incident type, it will check the appropriate
	 * configuration value 
	 * 
	 * @return true if we actually sent email out, otherwise false
	 */
	public boolean notifyIfEnabled(HttpServletRequest req, int incidentType, String description, String userId){
		// The label is padded to 15 characters so logged incidents line up; an unlabeled code pads
		// to 15 spaces.
		String msg = StringDecoder.decode("") + FileUtil.padRight(typeLabel(incidentType), 15, ' ') +StringDecoder.decode("") + description;
		
		LoggingFW.log(10000, StringDecoder.decode(""), msg);

		// The incident is logged before this check, so disabled codes still leave a log entry.
		if(isEnabled(incidentType)){
			LoggingFW.log(20000, this, StringDecoder.decode(""));			
			sendAlert(req, incidentType, description, userId);
			return true;
		}
		
		LoggingFW.log(20000, this, StringDecoder.decode(""));
		return false;
	}

	/**
	 * Check to see if a particular incident type is enabled or disabled
	 */
	private boolean isEnabled(int incidentType){
		
		boolean enabled = false;

		switch(incidentType){
		case ALERT_CODE_0:
			AppConfig app = AppConfig.getInstance();

			if((app.getStringValue(StringDecoder.decode("")).equals(""))){
				enabled=false;
			} else {
				enabled=true;
			}
			break;
		case ALERT_CODE_1:
			enabled = (AppConfig.getInstance().getStringValue(StringDecoder.decode("")).equals(""))?false:true;
			break;
		case ALERT_CODE_2:
			enabled = AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""));
			break;
		case ALERT_CODE_3:
			enabled = AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""));
			break;
		case ALERT_CODE_4:
			enabled = AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""));
			break;

		case ALERT_CODE_5:
		case ALERT_CODE_6: 
		case ALERT_CODE_7:
		case ALERT_CODE_8:			
			enabled = true;
			break;
		case ALERT_CODE_9:
			enabled = AppConfig.getInstance().getBooleanValue("");
			break;
		default:
			enabled = false;
			break;
		}

		return enabled;
	}

	/**
	 * Cleanup old entries in the list
	 */
	@SuppressWarnings("rawtypes")
	private void purgeExpired() {
		// Keys to drop are gathered first and removed in a second loop, so the table is not
		// changed while its keys are being enumerated.
		Enumeration keys = lastSentTimes.keys();
		List<String> removeThese = new ArrayList<String>();
		while(keys.hasMoreElements()){
			String k = (String)keys.nextElement();
			Long lastTime = (Long)lastSentTimes.get(k);
			// Entries older than one hour (60*60*1000 = 3600000 ms) are removed.
			if(lastTime!=null && lastTime<System.currentTimeMillis()-60*60*1000L){
				removeThese.add(k);
			}
		}
		
		for(int i=0;i<removeThese.size();i++){
			String x = removeThese.get(i);
			lastSentTimes.remove(x);
		}
	}
	

	@Override
	public boolean isAllowed(HttpServletRequest req, String id, String arg, int count, boolean knownUser){

		// For known users the threshold comes from a different system property than for others,
		// and code 9 rather than code 1 governs both the alert and the result.
		if(knownUser==true){
			int thresholdPerHourValue = Integer.parseInt(System.getProperty("", StringDecoder.decode("")));

			// Equality means the alert fires once, when the count first reaches the threshold:
			// with a threshold of 10, count 10 alerts and counts 11 or more do not.
			if(count==thresholdPerHourValue){
				String descr = StringDecoder.decode("") +id+ StringDecoder.decode("");
				descr += StringDecoder.decode("");

				notifyIfEnabled(req, ALERT_CODE_9, descr, id);				
			}
			// The result is true only when the count has reached the threshold and the matching
			// code is enabled; below the threshold, or with the code disabled, it is false. With a
			// threshold of 10 and code 9 enabled, count 9 gives false and count 10 gives true.
			if(count>=thresholdPerHourValue && isEnabled(ALERT_CODE_9)){
				return true;
			}
			// If we're here, obviously we're not allowed access.
			return false;

		} else {
		
			int thresholdValue = Integer.parseInt(System.getProperty("", StringDecoder.decode("")));
			// Same pattern as above, using the client address in the description and code 1.
			if(count==thresholdValue){
				String descr = StringDecoder.decode("") +ClientAddressResolver.getClientAddress(req);
				descr += StringDecoder.decode("") + StringDecoder.decode("");

				notifyIfEnabled(req, ALERT_CODE_1, descr, id);				
			}
			if(count>=thresholdValue && isEnabled(ALERT_CODE_1)){
				return true;
			}
			// If we're here, obviously we're not allowed access.
			return false;
		}
	}


	/**
	 * The type parameter is what is validated as an email address and later passed to
	 * sendMailQuietly as its first argument.
	 */
	public void sendNotice(String senderEmail, String type) {
		if(!MailUtils.isValidEmail(type)){
			LoggingFW.log(30000, this, StringDecoder.decode("") + type + StringDecoder.decode(""));
			return;
		}
		File contentTemplate = new File(StaticConfig.getInstance().getConfigFolder()+StringDecoder.decode(""));
		// If the template is missing it is written from a bundled resource; any Throwable while
		// loading or writing is logged and ends the call.
		if(contentTemplate.exists() == false){
			String resourceName = StringDecoder.decode("");
			try {
				FileUtil.writeFile(contentTemplate, FileUtil.loadResource(resourceName, 5000));
			} catch (Throwable e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + resourceName + 
						StringDecoder.decode("") + e.getMessage());
				return;
			}						
		}

		// Rechecked because writeFile may complete without leaving the file in place.
		if(contentTemplate.exists() == false){
			// This might be due to an exception caught while creating the file
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return;
		}

		try {
			String content = FileUtil.readFile(contentTemplate);
			// The subject is a system property with a decoded default, so it can be overridden at
			// startup.
			String subject = System.getProperty("", StringDecoder.decode(""));
			String webdomain = AppConfig.getInstance().getStringValue("");
			
			Hashtable<String, String> env = new Hashtable<String, String>();
			// A null sender becomes an empty string so the substitution table gets a value.
			env.put(StringDecoder.decode(""), senderEmail==null?"":senderEmail);
			env.put(StringDecoder.decode(""), webdomain);
			content = FileUtil.substituteWithDelimiter(content, env, StringDecoder.decode(""));
			EmailSender mailer = new EmailSender();
			mailer.sendMailQuietly(type, subject, content);
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+ e.getMessage());
			return;
		}
	}

	/**
	 * Sends a templated notice to the configured alert address when the corresponding flag is set.
	 */
	@SuppressWarnings("rawtypes")
	public void sendAdminNotice(String senderEmail, String userName, String details) {
		// Both the address check and the bit test below return before any template work, so
		// nothing is written to disk when either fails.
		String to = AppConfig.getInstance().getStringValue("");
		if(!MailUtils.isValidEmail(to)){
			LoggingFW.log(30000, this, StringDecoder.decode("") + to);
			return;
		}
		// Returns without logging unless BitUtils.hasBits reports bit value 128 set in the
		// configured long.
		if(!BitUtils.hasBits(AppConfig.getInstance().getLongValue(""), 128L)){
			return;
		}
		File contentTemplate = new File(StaticConfig.getInstance().getConfigFolder()+StringDecoder.decode(""));
		if(contentTemplate.exists() == false){
			String resourceName = StringDecoder.decode("");
			try {
				FileUtil.writeFile(contentTemplate, FileUtil.loadResource(resourceName, 5000));
			} catch (Throwable e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + resourceName + 
						StringDecoder.decode("") + e.getMessage());
				return;
			}
		}

		if(contentTemplate.exists() == false){
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return;
		}

		try {
			String content = FileUtil.readFile(contentTemplate);
			// The property's default combines a decoded prefix with the user name, so a set
			// property replaces both.
			String subject = System.getProperty("", StringDecoder.decode("") + userName);
			// The details string is parsed once, and its type, host, original text, domain and
			// local part each become a template value.
			ParsedAddress parsed = new AddressParser(details).parse();

			Hashtable env = new Hashtable();
			env.put(StringDecoder.decode(""), senderEmail==null?"":senderEmail);
			env.put(StringDecoder.decode(""), parsed.getType());
			env.put(StringDecoder.decode(""), parsed.getHost());
			env.put(StringDecoder.decode(""), parsed.getOriginal());
			env.put(StringDecoder.decode(""), parsed.getDomain());
			env.put(StringDecoder.decode(""), parsed.getLocal());
			env.put(StringDecoder.decode(""), userName);
			env.put(StringDecoder.decode(""), FileUtil.getCurrentDateTime());
			env.put(StringDecoder.decode(""), NetworkUtil.getHostName2());
			content = FileUtil.substituteWithDelimiter(content, env, StringDecoder.decode(""));
			EmailSender mailer = new EmailSender();
			mailer.sendMailQuietly(to, subject, content);
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			return;
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage(), e);
			return;
		}
	}
}
