/*
 * Builds and reads TLS report JSON made of a header, a date-range and a list of policy entries.
 * The generating constructor stores one domain, one day and a DomainPolicyState, and toJson then
 * adds the stored policy, a summary and optional failure details. The File constructor instead
 * parses a saved report into header fields and TlsReport entries, which toTlsReportBean flattens.
 * toJson relies on state set only by the generating constructor, while toTlsReportBean reads only
 * the policies list that parsing fills.
 */
package com.velronia.xeams.mtasts.report;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.VersionChecker;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.TlsReportBean;
import com.velronia.xeams.mtasts.DomainPolicyState;
import com.velronia.xeams.mtasts.MtaStsManager;
import com.velronia.xeams.mtasts.assets.MtaStsPolicy;
import com.velronia.xeams.util.LicenseManager2;
import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TlsReport2 {

	//==== Main Section
	private String companyName;
	
	private static final String ORGANIZATION_NAME_KEY = "organization-name";
	private static final String CONTACT_INFO_KEY = "contact-info";
	private static final String REPORT_ID_KEY = "report-id";
	
	private long startTime;
	private long endTime;
	private String policyDomain;
	private String reportId; // currentTimeMillis + "+" policyDomain
	private String contactInfo;
	private String contactSuffix;
	
	private static final String DATE_RANGE_KEY = "date-range";
	private static final String START_DATETIME_KEY = "start-datetime";
	private static final String END_DATETIME_KEY = "end-datetime";
	
	private static final String POLICIES_KEY = "policies";
	
	//==== Policies section
	private List<TlsReport> policies = new ArrayList<>();
		
	/**
	 * Loads the stored policy for policyDomain through the MtaStsManager singleton. Its text
	 * becomes the policy-string array, one element per line from TGlob.breakLines, and policy-type
	 * is written as a fixed literal.
	 */
	private JSONObject buildPolicyJson() throws VelroniaException
	{
		JSONObject json = new JSONObject();
		MtaStsPolicy policy = MtaStsManager.getInstance().loadPolicy(this.policyDomain);
		
		if (policy == null)
		{
			// toJson catches this exception, logs it and returns an empty string, so an unknown
			// domain yields no report instead of a thrown error.
			throw new VelroniaException(StringDecoder.decode("")+this.policyDomain);
		}

		String[] lines = TGlob.breakLines(policy.getPolicyText());
		JSONArray policyStrings = new JSONArray();
		for (String line : lines)
		{
			policyStrings.put(line);
		}
		
		json.put("policy-domain", this.policyDomain); // same as domain
		json.put("policy-string", policyStrings);

		json.put("policy-type", "");
		
		return json;
	}

	/**
	 * Creates a report for the given policy domain covering the day given by <code>dateString</code>.
	 */
	public TlsReport2(String contactSuffix, String policyDomain, String dateString, DomainPolicyState policySessionCounts) throws InvalidInputException {
		// The license lookup runs even when the system property is set, because Java evaluates the
		// default argument before getProperty is called.
		companyName = System.getProperty("tls.report.company.name", LicenseManager2.getInstance().getCompanyName());
		
		Date date = TGlob.dateStrToDate(dateString);
		
		this.startTime = date.getTime();
		// 86400 * 1000 is 86,400,000 ms, and less 1000 it is 86,399,000. So a start of 00:00:00
		// ends at 23:59:59 of the same day.
		this.endTime = this.startTime + (86400L * 1000L) - 1000; // one day later less one second
		
		this.policyDomain = policyDomain;
		this.reportId = System.currentTimeMillis()+"+"+policyDomain;
		
		this.sessionStats = policySessionCounts;
		this.contactSuffix = contactSuffix;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}


	/**
	 * Set only by the generating constructor. buildSummary and buildFailureDetails read all their
	 * counts from it.
	 */
	private DomainPolicyState sessionStats;

	/**
	 * Returns null instead of an empty array when there are no failures, so toJson can leave out
	 * the failure-details key.
	 */
	private JSONArray buildFailureDetails()
	{
		if (sessionStats.totalFailures() == 0) 
		{// if no failure - don't report failure
			return null;
		}
		
		JSONArray j = new JSONArray();
	
		// Scans reason indices 0 to 10 and adds one entry per index with a positive count. For
		// example, failures under reasons 0 and 4 give a two-element array.
		for (int i = 0; i < 11; i++)
		{
			if (sessionStats.getFailureCount(i) > 0) {
				try {
					JSONObject o = new JSONObject();
					
					o.put("result-type", sessionStats.reasonName(i));
					
					o.put("", VersionChecker.getInstance().getLatestVersion());

					o.put("failed-session-count", sessionStats.getFailureCount(i));
					// Host and IP come from the state-wide last recipient and last MX pattern, not
					// from per-reason data.
					o.put("receiving-mx-hostname",  sessionStats.getLastRecipient());
					o.put("receiving-ip", sessionStats.getLastMxPattern());

					j.put(o);
				} catch (JSONException e) {
					LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
				} catch (VelroniaException e) {
					LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
				}
			}
		}

		return j;
	}

	
	/**
	 * Any Throwable, including the declared exceptions, is caught, logged and turned into an empty
	 * string. Callers must therefore test for an empty result and cannot rely on the throws
	 * clause.
	 */
	public String toJson() throws JSONException, VelroniaException{
		
		try {
			JSONObject json = new JSONObject();
			
			// add start and date time
			JSONObject j = new JSONObject();
			j.put(START_DATETIME_KEY, TGlob.dateToRFC3339String(this.startTime)); // Date time format is in RFC3339
			j.put(END_DATETIME_KEY, TGlob.dateToRFC3339String(this.endTime));

			json.put(ORGANIZATION_NAME_KEY, companyName);
			json.put(DATE_RANGE_KEY, j);
			json.put(CONTACT_INFO_KEY, buildContactInfo());
			json.put(REPORT_ID_KEY, this.reportId);
			
			JSONObject jx;
			JSONArray a = new JSONArray();
			

			// A generated report always holds exactly one policy entry, for policyDomain.
			jx = new JSONObject();
			jx.put("policy", buildPolicyJson());
			jx.put("summary", buildSummary());
			
			JSONArray fd = buildFailureDetails();
			if (fd != null) {
				jx.put("failure-details", fd);
			}

			a.put(jx);
		
			json.put(POLICIES_KEY, a);
			return json.toString();

		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+e.getClass().getName()+StringDecoder.decode("")+e.getMessage());

			return "";
		}
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}


	
	public List<TlsReport> getPolicies() {
		return policies;
	}
	
	public long getEndTime() {
		return endTime;
	}
	
	
	/**
	 * Writes the same two keys that SessionCounts reads, so a generated summary parses back into
	 * the same counts.
	 */
	private JSONObject buildSummary(){
		JSONObject jx = new JSONObject();
		jx.put("total-successful-session-count", sessionStats.getSuccessCount());

		jx.put("total-failure-session-count", sessionStats.totalFailures());

		return jx;
	}
	
	/**
	 * Reads a saved report. A null or missing file, unreadable content, invalid JSON or an
	 * unusable date range each end in InvalidInputException. A missing organization-name surfaces
	 * as a JSONException from getString.
	 */
	public TlsReport2(File f) throws InvalidInputException {
		
		if (f == null || !f.exists()) {
			throw new InvalidInputException(StringDecoder.decode("")+f);
		}
		
		String content;
		try {
			content = TGlob.getFileContents(f);
		} catch (IOException e2) {
			throw new InvalidInputException(StringDecoder.decode("")+f+StringDecoder.decode("")+e2.getMessage());
		}

		JSONObject json;
		try {
			json = new JSONObject(content);
		} catch (JSONException e) {
			throw new InvalidInputException(StringDecoder.decode("")+f.getName());
		}
		
		// process and populate the fields
		this.setCompanyName(json.getString(ORGANIZATION_NAME_KEY)); // Organization name is required

		if (!json.isNull(DATE_RANGE_KEY)){
			JSONObject j = json.getJSONObject(DATE_RANGE_KEY);
			// Both time fields start at 0, so the check below throws when date-range is absent,
			// and also whenever either parse returns 0.
			this.startTime = TGlob.parseRFC3339StringToDate( j.optString(START_DATETIME_KEY), 0);
			this.endTime = TGlob.parseRFC3339StringToDate( j.optString(END_DATETIME_KEY), 0);
		}
		if (startTime == 0 || endTime == 0) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}
		this.contactInfo = json.optString(CONTACT_INFO_KEY);
		this.reportId = json.optString(REPORT_ID_KEY);

		if (!json.isNull(POLICIES_KEY)) {
			parsePolicies(json.getJSONArray(POLICIES_KEY));		
		}	
	}

	/**
	 * Appends one TlsReport per array element, in order. getJSONObject throws if an element is not
	 * an object.
	 */
	private void parsePolicies(JSONArray array)
	{
		// Policies adding
		int len = array.length();
		for (int i = 0; i < len; i++){
			policies.add(new TlsReport( array.getJSONObject(i)));
		}
	}
	
	public void setPolicies(List<TlsReport> policies) {
		this.policies = policies;
	}

	public String getContactInfo() {
		return contactInfo;
	}

	/**
	 * Flattens the parsed policies into one bean. Counts are summed over all entries, and each
	 * failure detail becomes one four-string row: description, count as text, extra info and
	 * receiving host.
	 */
	public TlsReportBean toTlsReportBean()
	{
		TlsReportBean trb =new TlsReportBean();
		
		trb.setCompanyName(companyName);
		trb.setEndingDate(endTime);
		
		// count of failure
		trb.setFailureCount(countFailures());
		trb.setStartingDate(startTime);
		
		// count of success
		trb.setSuccessCount(countSuccesses());

		
		for (TlsReport tr : policies)
		{
			for (FailureDetail fd : tr.getFailureDetails())
			{
				trb.getFailureDetails().add(new String[] {fd.getResultDescription(), ""+fd.getFailedSessionCount(),fd.getExtraInfo(), fd.getReceivingHost() });
			}
		}
		
		return trb;
	}
	
	public void setContactInfo(String contactInfo) {
		this.contactInfo = contactInfo;
	}

	/**
	 * Sums each entry's summary failure count. For example, entries with 2 and 3 failures give 5,
	 * and an empty policies list gives 0.
	 */
	private int countFailures()
	{
		int count = 0;
		for (TlsReport tr : policies)
		{
			count = count + tr.getSummary().getFailureCount();
		}
		
		return count;
	}
	private int countSuccesses()
	{
		int count = 0;
		for (TlsReport tr : policies)
		{
			count = count + tr.getSummary().getSuccessCount();
		}
		
		return count;
	}

	/**
	 * The system property, or a fixed default, is followed by contactSuffix. A null suffix is
	 * appended as the text "null".
	 */
	private String buildContactInfo() 
	{
		return System.getProperty("tls.report.contact.info", StringDecoder.decode(""))+this.contactSuffix;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getReportId() {
		return reportId;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
	
	
}
