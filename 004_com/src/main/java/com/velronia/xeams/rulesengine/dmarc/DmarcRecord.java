/*
 * Holds one DMARC aggregate-report row: reporting organisation, report id, domain, policy, DKIM
 * and SPF results, header and envelope senders, record count and received date, plus a millisecond
 * timestamp. A record is built either from explicit values, with the timestamp taken from the
 * clock, or by parsing one text line. toString writes the eleven fields in exactly the order the
 * line constructor reads them back, with EMPTY_VALUE between them. Both formats must change
 * together.
 */
package com.velronia.xeams.rulesengine.dmarc;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TokenHolder;

public class DmarcRecord {

	private String reportId;
	private long timestamp;
	private String dmarcPolicy;
	/**
	 * Kept as text exactly as given or parsed; it is never converted to a number here.
	 */
	private String recordCount;
	private String orgName;

	/**
	 * Serves as both the separator toString writes and the delimiter handed to TokenHolder when
	 * parsing, so changing it changes the write and read formats together.
	 */
	private static final String EMPTY_VALUE = "";
	private String spfResult;
	private String dkimResult;
	private String domain;

	private String receivedDate;
	private String envelopeFrom;
	private String headerFrom;

	public void setEnvelopeFrom(final String envelopeFrom){
		this.envelopeFrom = envelopeFrom;
	}

	public void setHeaderFrom(final String headerFrom){
		this.headerFrom = headerFrom;
	}


	@Override
	public String toString(){
		final StringBuilder b = new StringBuilder();
		// The order is timestamp, orgName, reportId, domain, dmarcPolicy, dkimResult, spfResult,
		// headerFrom, envelopeFrom, recordCount, receivedDate, and it must match fields[0] to
		// fields[10] in the line constructor. A null field is appended as the text "null" by
		// StringBuilder.
		b.append(timestamp)
		.append(EMPTY_VALUE)
		.append(orgName)
		.append(EMPTY_VALUE)
		.append(reportId)
		.append(EMPTY_VALUE)
		.append(domain)
		.append(EMPTY_VALUE)
		.append(dmarcPolicy)
		.append(EMPTY_VALUE)
		.append(dkimResult)
		.append(EMPTY_VALUE)
		.append(spfResult)
		.append(EMPTY_VALUE)
		.append(headerFrom)
		.append(EMPTY_VALUE)
		.append(envelopeFrom)
		.append(EMPTY_VALUE)
		.append(recordCount)
		.append(EMPTY_VALUE )
		.append(receivedDate);

		return b.toString();
	}

	public void setTimestamp(final long timestamp){
		this.timestamp = timestamp;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setSpfResult(final String spfResult){
		this.spfResult = spfResult;
	}

	public void setReportId(final String reportId){
		this.reportId = reportId;
	}

	public String getDmarcPolicy() {
		return dmarcPolicy;
	}

	/**
	 * The timestamp is not a parameter; it is set to the current time. The parameters follow the
	 * toString field order after the timestamp.
	 */
	public DmarcRecord(final String orgName, final String reportId, final String domain, final String dmarcPolicy, final String dkimResult, final String spfResult, final String headerFrom, final String envelopeFrom, final String recordCount, final String receivedDate) {
		this.timestamp = System.currentTimeMillis();
		this.orgName = orgName;
		this.reportId = reportId;
		this.domain = domain;
		this.dmarcPolicy = dmarcPolicy;
		this.dkimResult = dkimResult;
		this.spfResult = spfResult;
		this.headerFrom = headerFrom;
		this.envelopeFrom = envelopeFrom;
		this.recordCount = recordCount;
		this.receivedDate = receivedDate;
	}

	public void setDmarcPolicy(final String dmarcPolicy){
		this.dmarcPolicy = dmarcPolicy;
	}

	public String getHeaderFrom() {
		return headerFrom;
	}

	public String getRecordCount() {
		return recordCount;
	}

	public String getSpfResult() {
		return spfResult;
	}

	public void setReceivedDate(final String receivedDate){
		this.receivedDate = receivedDate;
	}

	public void setOrgName(final String orgName){
		this.orgName = orgName;
	}

	public void setDomain(final String domain){
		this.domain = domain;
	}

	public String getDkimResult() {
		return dkimResult;
	}

	public String getReceivedDate(){
		return receivedDate;
	}

	public long getTimestamp(){
		return timestamp;
	}

	public void setDkimResult(final String dkimResult){
		this.dkimResult = dkimResult;
	}

	public String getEnvelopeFrom() {
		return envelopeFrom;
	}

	public void setRecordCount(final String recordCount){
		this.recordCount = recordCount;
	}

	public String getReportId() {
		return reportId;
	}

	public DmarcRecord(final String line) throws InvalidInputException {
		// A null or empty line is rejected before tokenizing, so TokenHolder is never given an
		// empty input.
		if ((line == null) || (line.isEmpty())){
			throw new InvalidInputException(unnamed.StringDecoder.decode(""));
		}

		final String[] fields = new TokenHolder(line, EMPTY_VALUE).getAsStringArray();
		// With fewer than eleven tokens, fields[i] throws ArrayIndexOutOfBoundsException, and a
		// non-numeric first token throws NumberFormatException. Both are caught here and rethrown
		// as InvalidInputException with the line and the cause message. Tokens after the eleventh
		// are ignored.
		try {
			// The first token must parse as a long, which is the form toString writes for
			// timestamp.
			this.timestamp = Long.parseLong(fields[0]);
			this.orgName = fields[1];
			this.reportId = fields[2];
			this.domain = fields[3];
			this.dmarcPolicy = fields[4];
			this.dkimResult = fields[5];
			this.spfResult = fields[6];
			this.headerFrom = fields[7];
			this.envelopeFrom = fields[8];
			this.recordCount = fields[9];
			this.receivedDate = fields[10];
		} catch (Throwable e) {
			throw new InvalidInputException(unnamed.StringDecoder.decode("")+line+unnamed.StringDecoder.decode("")+e.getMessage());
		}
	}

	public String getDomain() {
		return domain;
	}
}
