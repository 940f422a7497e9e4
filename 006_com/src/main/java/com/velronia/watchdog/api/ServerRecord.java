/*
 * Holds one server entry and converts it to and from text. parse, called by the String
 * constructor, reads at least nine tokens by position into the fields. toRecordString writes the
 * fields back in that same token order, with DELIMITER between them. toArray gives a ten-element
 * string view of the same fields.
 */
package com.velronia.watchdog.api;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.Tokenizer;

public class ServerRecord {
	
	private static final String DELIMITER = "";

	protected int status;
	protected int level;
	protected int port;
	protected int flags;
	protected long startTime;
	protected long endTime;
	protected String host;
	protected String server;
	protected String account;
	protected String note;
	
	public void setFlags(int flags) {
		this.flags = flags;
	}
	public int getFlags() {
		return flags;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public long getEndTime() {
		return endTime;
	}
	
	/**
	 * Position matters: host, account, server, port, start and end times (through
	 * FileUtils.longToString), flags, status, level, then note. A null note becomes an empty
	 * string, while other null string fields stay null.
	 */
	public String[] toArray() {

		String[] sAttributes = {"", "", "", "", "", "", "", "", "", ""};

		sAttributes[0] = host;
		sAttributes[1] = account;
		sAttributes[2] = server;
		sAttributes[3] = ""+port;
		sAttributes[4] = FileUtils.longToString(startTime);
		sAttributes[5] = FileUtils.longToString(endTime);
		sAttributes[6] = ""+flags;
		sAttributes[7] = ""+status;
		sAttributes[8] = ""+level;
		sAttributes[9] = (note == null ? "" : note);
		
		return sAttributes;
	}
	
	/**
	 * StringBuffer appends a null string field as the text "null". The note goes last, with no
	 * delimiter after it.
	 */
	public String toRecordString() {
		StringBuffer sb = new StringBuffer();
		sb.append(host).append(DELIMITER);
		sb.append(account).append(DELIMITER);
		sb.append(server).append(DELIMITER);
		sb.append(port).append(DELIMITER);
		sb.append(startTime).append(DELIMITER);
		sb.append(endTime).append(DELIMITER);
		sb.append(flags).append(DELIMITER);
		sb.append(level).append(DELIMITER);
		sb.append(status).append(DELIMITER);
		sb.append(note);
		return sb.toString();
	}
	
	public void setNote( String note ) {
		this.note = note;
	}
	public String getNote() {
		return note;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public String getAccount() {
		return account;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus( int status ) {
		this.status = status;
	}
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public String getServer() {
		return server;
	}
	public void setServer(String server) {
		this.server = server;
	}
	public ServerRecord() {
	}
	/**
	 * super() is Object's constructor, so the fields start at Java defaults before parse fills
	 * them. A parse failure propagates and no object is returned.
	 */
	public ServerRecord( String url ) throws InvalidInputException {
		super();
		parse( url );
	}

	/**
	 * Rejects null or empty input and any text with fewer than nine tokens. Tokens 3 to 8 are read
	 * through getInt or getLong with 0 as the second argument. Every field, note included, is
	 * assigned on success.
	 */
	protected void parse( String url ) throws InvalidInputException {
		if ( url == null || url.isEmpty() ) {
			throw new InvalidInputException(unnamed.I.d(""));
		}

		Tokenizer h = new Tokenizer(url, "");
		if ( h.countTokens() < 9 ) {
			throw new InvalidInputException(unnamed.I.d("") + url );
		}

		host = h.getToken(0);
		account = h.getToken(1);
		server = h.getToken(2);
		port = h.getInt(3, 0);
		startTime = h.getLong(4, 0);
		endTime = h.getLong(5, 0);
		flags = h.getInt(6, 0);
		level = h.getInt(7, 0);
		status = h.getInt(8, 0);
		
		// If a new note field is present, then use it.
		// Otherwise, by default, account is used as a note.
		if ( h.countTokens() > 9 ) {
			note = h.getToken(9);
		}
		else {
			note = account;
		}
	}
	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}
	/**
	 * @param host the host to set
	 */
	public void setHost( String host ) {
		this.host = host;
	}
}
