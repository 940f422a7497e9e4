package com.velronia.xeams.mtasts;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.commons.util.xml.XmlDocumentHelper;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.mtasts.assets.StsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * Each policy entry is associated with the domain for which it has been configured.
 */
public class StsPolicyStore extends XmlDocumentHelper {
	private List<PolicyEntry>entries = new ArrayList<>();
	
	/**
	 * Used for Storage
	 */
	private static final String DOMAIN_KEY = "domain";
	private static final String ROOT_TAG = "StsPolicies";
	private static final String POLICY_TEXT_TAG = "policyText";
	private static final String POLICIES_TAG = "policies";
	private static final String POLICY_TAG = "policy";
	
	private static class PolicyEntry {
		String domain;
		String policyText; // Actual text associated with the policy

		PolicyEntry(String domain, String policyText) {
			this.domain = domain;
			this.policyText = policyText;
		}
	}

	
	
	public String buildPolicyText(String domain, StsMode mode) throws InvalidInputException {
		StringBuffer sb = new StringBuffer();
		sb.append(StringDecoder.decode("")).append("\r\n"); 
		sb.append(StringDecoder.decode("")).append(this.modeName(mode)).append("\r\n"); 
		
		sb.append(MtaStsManager.getInstance().resolveHostRecords(domain)).append("\r\n"); 
		
		sb.append(StringDecoder.decode(""));
		
		return sb.toString();
	}
	
	public void save() {
		File configFile_ = getConfigFile();
		document = createNewDocument();
		Element root = document.createElement(ROOT_TAG);
		document.appendChild(root);
		Element policies = document.createElement(POLICIES_TAG);
		root.appendChild(policies);
		
		// Save all policies
		for(PolicyEntry entry : this.entries) {
			Element tag = document.createElement(POLICY_TAG);
			policies.appendChild(tag);
			this.addElementWithValue(tag, DOMAIN_KEY, entry.domain);
			addCDATAElementWithValue(tag, POLICY_TEXT_TAG, entry.policyText);
		}
		savePretty(configFile_);
	}
	
	
	/***************************************************************************************
	 * Loads the policy list from the persistent store into a list in memory for easy access
	 */
	public void load() {
		final File configFile_ = getConfigFile();
		
		if (!configFile_.exists()) // We don't do any default stuff
			return;
		
		try {
			InputStream is = new FileInputStream(configFile_);
			this.readConfig(is);
			
			NodeList nl = goDeepAndGetElementNode(POLICIES_TAG, 3).getChildNodes();
			
			String domain = null;
			String policyText = null;
			
			for (int i = 0, l = nl.getLength(); i < l; i++) {
				if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
					domain = getEmbeddedNodeValue(nl.item(i), DOMAIN_KEY, "");
					policyText = getEmbeddedNodeValue(nl.item(i), POLICY_TEXT_TAG, "");
					
					if (!domain.isEmpty() && !policyText.isEmpty() )
						this.entries.add(new PolicyEntry(domain, policyText));
				}
			}
			
			is.close();
		} catch(java.io.IOException ie) {
			LoggingFW.log(40000, this, 
				StringDecoder.decode("") + configFile_ + StringDecoder.decode("") + ie.getMessage());
		}
	}
	
	private StsPolicyStore() {
		this.load();
	}
	


	/***************************************************************************************
	 * Note that the policy text is not validated for correctness before the entry is stored.<br>
	 */
	public void putPolicy(String domain, String policyText) {
		domain = domain.toLowerCase().trim();
		policyText = this.normalizeText(policyText);
		
		// First check to see if domain exists
		for(PolicyEntry entry : this.entries) {
			if (entry.domain.equalsIgnoreCase(domain)) {
				entry.policyText = policyText;
				return;
			}
		}
		
		// New entry
		this.entries.add(new PolicyEntry(domain, policyText));
	}
	
	static File getConfigFile() {
		return new File(AppConfig.getConfigPath(), StringDecoder.decode(""));
	}

	public boolean hasPolicy(String domain) {
		for(PolicyEntry entry : this.entries) {
			if (entry.domain.equalsIgnoreCase(domain))
				return true;
		}
		return false;
	}
	
	
	private static StsPolicyStore instance = null;
	
	public static StsPolicyStore getInstance() {
		if (instance == null)
			instance = new StsPolicyStore();
		return instance;
	}
	

	/**
	 * Uses the Host header of the request to find the domain and returns the policy text stored for it.
	 * Returns null if the host does not match or no policy is stored.
	 */
	public String getPolicyForRequest(HttpServletRequest req) {
		String host_ = null;
		try {
			host_ = req.getHeader("host");
			
			if (host_ == null || !host_.toLowerCase().startsWith(""))
				return null;

			host_ = host_.substring("".length()).toLowerCase();
			
			if (host_.indexOf(':') > 0)
				host_ = host_.substring(0, host_.indexOf(':')) ;
			
			host_ = this.getPolicyText(host_);
		} catch (Throwable th) {
			LoggingFW.log(40000, this, 
					StringDecoder.decode("") + th.getClass().getName() + StringDecoder.decode("") + th.getMessage());
			host_ = null;
		}
		return host_;
	} 
	
	/**
	 * Looks up a DNS record for the given name.
	 * @param fqdn 
	 * @return the record if found, else blank string
	 */
	public String lookupDnsRecord(String fqdn) {
		String record = "";
		
		if (fqdn != null && ! fqdn.isEmpty()) {
			fqdn = "" + fqdn;
			record = DnsResolver.getInstance().lookupName(null, fqdn);
			
			if (record.equals("ERROR") || record.equals("NOTFOUND"))
				record = "";
		}
		return record;
	}
	
	private String modeName(StsMode mode) {
		if (mode == StsMode.NONE)
			return "none";
		else if (mode == StsMode.TESTING)
			return StringDecoder.decode("");
		else
			return StringDecoder.decode("");
	}

	/**
	 * Returns policy text for the given domain, or null if none is stored
	 */
	public String getPolicyText(String domain) {
		domain = domain.trim();
		for(PolicyEntry entry : this.entries) {
			if (entry.domain.equalsIgnoreCase(domain))
				return entry.policyText;
		}
		return null;
	}
	
	/**
	 * Removes blank lines from the policy text.
	 * @param policy
	 * @return the text without blank lines, trimmed; null if policy is null
	 */
	public String normalizeText(String policy) {
		if (policy == null)
			return null;
		
		LineNumberReader lnr = new LineNumberReader(new StringReader(policy));
		String line = null;
		StringBuffer sb = new StringBuffer();
		
		try {
			while( (line = lnr.readLine()) != null) {
				if (line.trim().isEmpty())
					continue;
				sb.append(line).append("\n");
			}
		} catch (IOException ie) {
			// Will not happen
		}
		return sb.toString().trim();
	}
	
}
