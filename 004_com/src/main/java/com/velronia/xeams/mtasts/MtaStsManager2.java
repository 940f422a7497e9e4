package com.velronia.xeams.mtasts;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.ZipUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TempFileManager2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.commons.util.net.smtp.SmtpResult;
import com.velronia.commons.util.net.smtp.SmtpResultListener;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.mtasts.assets.MtaStsPolicy;
import com.velronia.xeams.mtasts.report.ReportFileName;
import com.velronia.xeams.mtasts.report.TlsReport2;
import com.velronia.xeams.stagingserver.StagingServerConfig;
import com.velronia.xeams.util.OutboundQueue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Collects the results of MTA-STS transfers per domain and sends the
 * collected report to each domain once a day.
 */
public class MtaStsManager2 implements SmtpResultListener {

	private static MtaStsManager2 instance = null;

	private static final String EMPTY = "";

	/**
	 * Date string of the period currently being collected
	 */
	private String currentDate;

	private Hashtable<String, DomainPolicyState> domainStates = new Hashtable<>();

	/**
	 * Builds the report for a domain and sends it to the domain's reporting address
	 * 
	 * @param state Domain Policy state to report 
	 */
	private void processDomain(DomainPolicyState state) {
		if (!AppConfig.getInstance().isConfigFlagUp(16777216L)){
			return;
		}
		
		try {
			String dnsEntry = MtaStsManager.getInstance().getDnsTxtRecord(state.getDomain());

			if (dnsEntry == null || dnsEntry.isEmpty()) {				
				LoggingFW.log(30000, this, unnamed.h.k("") + state.getDomain() + unnamed.h.k(""));
				return;
			}
			if (dnsEntry.toLowerCase().startsWith(unnamed.h.k("")) || dnsEntry.toLowerCase().startsWith(unnamed.h.k(""))) {
				LoggingFW.log(10000, EMPTY, unnamed.h.k("") + state.getDomain() + unnamed.h.k("") + dnsEntry +unnamed.h.k("") );
				return;
			}
			
			if (StagingServerConfig.getInstance().hasLocalDomain(EmailAddressUtil.extractDomain(dnsEntry))) {
				return;
			}

			LoggingFW.log(20000, this, unnamed.h.k("") + state.getDomain());

			String policyDomain = MtaStsManager.getInstance().findPolicyDomain();

			if (System.getProperty(EMPTY) != null) {
				policyDomain = System.getProperty(EMPTY);
			}

			if (policyDomain == null || policyDomain.isEmpty()) {
				LoggingFW.log(20000, this, unnamed.h.k(""));
				return;
			}

			// Create the TLS Report
			String json = new TlsReport2(policyDomain, state.getDomain(), currentDate, state).toJson();

			if (json == null || json.isEmpty()) {
				LoggingFW.log(40000, this, unnamed.h.k("") + state.getDomain());
				return;
			}

			// Create a temp directory to hold the report locally
			String fileName = new ReportFileName(state.getDomain(), policyDomain, currentDate).toFileName(); 
			File uncompressed = TempFileManager2.getInstance().createTempDir(); 
			File reportFile   = new File(uncompressed, fileName);
			File gzippedFile  = new File(uncompressed, fileName + unnamed.h.k(""));
			TGlob.saveToFile(reportFile, json);

			// Compress the report
			try {
				ZipUtil.gzipFile(reportFile, gzippedFile);
			} catch (IOException ex) {
				LoggingFW.log(40000, this, unnamed.h.k("") + ex.getMessage());
				gzippedFile = null;
			}

			List<File> attachments = new ArrayList();

			if (gzippedFile != null && gzippedFile.exists()) {
				attachments.add(gzippedFile);
			} else {
				if (reportFile.exists() ) {
					attachments.add(reportFile);
				} else {
					LoggingFW.log(40000, this, unnamed.h.k(""));
					return ;
				}
			}

			LoggingFW.log(10000, EMPTY, unnamed.h.k("") + dnsEntry + unnamed.h.k("") + json);

			// Send to the recipient
			if (System.getProperty(EMPTY) != null) {
				dnsEntry = System.getProperty(EMPTY);
			}

			OutboundQueue.getInstance().sendWithAttachments(unnamed.h.k("") + policyDomain, dnsEntry, 
					unnamed.h.k("") + state.getDomain(), 
					unnamed.h.k("") + policyDomain, 
					false, attachments);

			// Delete the local storage
			TGlob.deleteDirectory(uncompressed);

		} catch (InvalidInputException ex) {			
			LoggingFW.log(40000, this, unnamed.h.k("") + ex.getMessage());	
		} catch (VelroniaException ex) {
			LoggingFW.log(40000, this, unnamed.h.k("") + ex.getMessage());	
		}
	}

	public static MtaStsManager2 getInstance() {
		if ( instance == null) {
			instance = new MtaStsManager2();
		}
		return instance;
	}

	public String describeStates() {
		StringBuffer buf = new StringBuffer();
		Iterator<String> it = domainStates.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			DomainPolicyState state = domainStates.get(key);
			buf.append(state.toString()).append("\r\n");
		}
		return buf.toString();
	}

	private MtaStsManager2 () {
		currentDate = null;
		if (currentDate == null) {
			currentDate = TGlob.calculateDateString();
		}
	}

	public void clearStates() {
		domainStates = new Hashtable<>();
	}

	/**
	 * Observer Callback for an MX transfer. Records the result of the
	 * transfer for domains that publish a policy.
	 *
	 * @param context	Recipient Address
	 * @param domain	recipient's domain
	 * @param host		MX host used for the transfer
	 * @param result	result of the transfer
	 */
	@Override
	public void onResult(String context, String domain, String host, SmtpResult result) {
		if (!AppConfig.getInstance().isMtaStsEnabled()) {
			return;	// admin has not enabled policy enforcement
		}
		if (!AppConfig.getInstance().isConfigFlagUp(16777216L)){
			return;
		}
		
		DomainPolicyState state = getOrCreateState(domain); 
		if (state == null) {
			return;
		}

		LoggingFW.log(10000, EMPTY, unnamed.h.k("") + context + unnamed.h.k("") + domain + unnamed.h.k("") + host + unnamed.h.k("") + result.message) ;

		String ip = DnsResolver.getInstance().lookupName(null, host );
		
		if (ip == null || ip.isEmpty() || ip.equals("") || ip.equals("")) {
			ip = host;
		}
		
		if (result.type == 3) {
			state.recordFailure(DomainPolicyState.CERTIFICATE_EXPIRED, host, ip);
		} else if (result.type == 2) {
			state.recordFailure(DomainPolicyState.CERTIFICATE_HOST_MISMATCH, host, ip);
		} else if (result.type == 4) {
			state.recordFailure(DomainPolicyState.CERTIFICATE_NOT_TRUSTED, host, ip);
		} else if (result.type == 6) {
			state.recordFailure(DomainPolicyState.VALIDATION_FAILURE, host, ip);
		} else if (result.type == 1) {
			state.recordFailure(DomainPolicyState.STARTTLS_NOT_SUPPORTED, host, ip);
		} else if (result.type == 5) {
			state.recordFailure(DomainPolicyState.VALIDATION_FAILURE, host, ip);
		} else {
			state.recordFailure(DomainPolicyState.VALIDATION_FAILURE, host, ip);
		}
		LoggingFW.log(10000, EMPTY, unnamed.h.k("") + context + unnamed.h.k("") + domain + unnamed.h.k("") + host + unnamed.h.k("") + result.message) ;
	}


	/**
	 * If State does not exist for this domain and domain supports policy,
	 * this method will create the state.  
	 * 
	 * If state already exists, it will be simply returned back to the
	 * caller. If a state has not been stored previously and if domain
	 * does not support policy, function will return null
	 * 
	 * @param domain domain for which state has to be either validated
	 *        or created
	 * 
	 * @return State, if one exists or was created for this domain. If
	 *         domain is null or does not have an associated state,
	 *         function returns null;
	 *         
	 */
	private DomainPolicyState getOrCreateState(String domain) {
		if (domain == null) {
			return null;
		}
		
		domain = EmailAddressUtil.extractDomain(domain.toLowerCase());
		if (domain == null || domain.isEmpty()) {
			return null;
		}
		
		DomainPolicyState state = domainStates.get(domain);
		if (state != null) {
			return state;
		}
		
		MtaStsPolicy policy = MtaStsManager.getInstance().getPolicy(domain);
		if (policy == null) {
			return null;	// domain does not support sts policy
		}
		
		state = new DomainPolicyState(domain, policy);
		domainStates.put(domain, state);
		return state ;
	}
	
	/**
	 * Variation of the onResult() method that also counts successful
	 * transfers.
	 *  
	 * @param context	Recipient Address
	 * @param domain	recipient's domain
	 * @param host		MX host used
	 * @param result	result of the transfer
	 * 
	 */
	@Override
	public void onResultFlagged(String context, String domain, String host, boolean mtaStsRequested, SmtpResult result) {
		if (!AppConfig.getInstance().isMtaStsEnabled()) {
			return;	// admin has not enabled policy enforcement
		}
		
		DomainPolicyState state = getOrCreateState(domain); 
		if (state == null) {
			return;
		}
		
		if (mtaStsRequested) {
			state.incrementSuccessCount();
			LoggingFW.log(10000, EMPTY, unnamed.h.k("") + context + unnamed.h.k("") + domain + unnamed.h.k("") + host);
		} else {
			LoggingFW.log(10000, EMPTY, unnamed.h.k("") + context + unnamed.h.k("") + domain + unnamed.h.k("") + host + unnamed.h.k("") + result.message);
			String ip = DnsResolver.getInstance().lookupName(null, host );
			if (result.type == 3) {
				state.recordFailure(DomainPolicyState.CERTIFICATE_EXPIRED, host, ip);
			} else if (result.type == 2) {
				state.recordFailure(DomainPolicyState.CERTIFICATE_HOST_MISMATCH, host, ip);
			} else if (result.type == 4) {
				state.recordFailure(DomainPolicyState.CERTIFICATE_NOT_TRUSTED, host, ip);
			} else if (result.type == 6) {
				state.recordFailure(DomainPolicyState.VALIDATION_FAILURE, host, ip);
			} else if (result.type == 1) {
				state.recordFailure(DomainPolicyState.STARTTLS_NOT_SUPPORTED, host, ip);
			} else if (result.type == 5) {
				state.recordFailure(DomainPolicyState.VALIDATION_FAILURE, host, ip);
			} else {
				state.recordFailure(DomainPolicyState.VALIDATION_FAILURE, host, ip);
			}
		}
		LoggingFW.log(10000, EMPTY, ( mtaStsRequested ? unnamed.h.k("") : unnamed.h.k("")) + unnamed.h.k("") + context + unnamed.h.k("") + domain + unnamed.h.k("") + host);
	}


	/**
	 * Should be called regularly by the application. Checks to see if a day
	 * has rolled by (simple logic to determine is the date string) and forwards 
	 * report to the remote domain
	 * 
	 * @param force forces to send payload
	 */
	public void refreshPolicies(boolean force) {
		try {
			String calculatedDate = TGlob.calculateDateString();
			if ( !force && calculatedDate.equalsIgnoreCase(currentDate)) {
				return; // Date has not rolled. Return
			}

			Iterator<DomainPolicyState> it = domainStates.values().iterator();
			while (it.hasNext()) {
				DomainPolicyState state = it.next();
				processDomain(state);
			}

			currentDate = calculatedDate;	// start collecting for the new date 
			clearStates();					// clean up the state information
		} catch ( Throwable ex ) {
			LoggingFW.log(40000, this, unnamed.h.k("") + ex.getClass().getName() + unnamed.h.k("") + ex.getMessage());			
			return;
		}
	}

}
