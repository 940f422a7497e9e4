/*
 * Represents one stored mail message file whose name encodes a profile id, a score, a date and a
 * serial number, and loads the message headers from that file on demand. The constructors parse
 * the name, pick the folder through RulesEngine.resolveKey (trying several folders for type 6) and
 * record whether the file exists. Header getters call fillSubjectToFrom on first use, which reads
 * the local file or, on a cluster master, asks a slave. Static helpers read raw file contents from
 * a slave, the local folders or the master facade, and stringify and createHolder turn a holder
 * into one delimited line and back.
 */
package com.velronia.xeams.bean;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.xeams.cluster.ClusterManager;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.remote.MasterFacade;
import com.velronia.xeams.rulesengine.RulesEngine;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.stagingserver.StagingServerConfig;
import com.velronia.xeams.util.BrandingSettings;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;
import java.util.StringTokenizer;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeUtility;

import unnamed.StringDecoder;

/**
 * Holders sort by fileTimeStamp, newest first, and header fields start null so that each getter
 * can tell when headers still need loading.
 */
public class MessageFileHolder implements Comparable<MessageFileHolder>, Serializable {

	static final long serialVersionUID = -5466366623377539868L;

	/**
	 * A file type under which the constructor and getLocalFile take the given name as the path
	 * itself, without folder resolution.
	 */
	static final int MSG_TYPE_JUNIT_TESTING = -1000;

	public static final String REMOTE_FILE_INDICATOR = "";

	protected static final String LOG_STR = "";

	static final String DELIM = "";

	// ****************************************************************************************
	// Instance members are listed below
	// ****************************************************************************************
	protected int score;
	protected int profileId;
	protected boolean valid; // If we don't have 4 tokens, OR if we cannot parse tokens correctly, then valid is set to false
	/**
	 * Third token of the file name; together with the file type it is passed to
	 * RulesEngine.resolveKey to find the folder holding the message.
	 */
	protected byte[] fileDate;
	protected int serialNumber;
	protected String envelopeRecipient; // Envelope recipient of the message
	protected String envelopeMailFrom; // Envelope sender of the message
	protected String messageID;
	protected String fromStr;
	protected String toStr;
	protected String subjectStr;
	protected String fileDateStr;
	protected byte[] searchString = null; // The search string given when this holder was created
	protected byte[] fileName;
	protected boolean deleted; // Indicates if this file has been deleted
	protected int fileType;
	protected long fileTimeStamp;
	protected long sentDate;
	/**
	 * Left null when the holder is built without refreshing the file handle, as createHolder does.
	 */
	protected File theFile;

	protected boolean inflated; // indicates if additional members of this message are filled

	protected boolean exists;
	protected byte[] reasonBytes; // holder for the reason (about mail)
	/**
	 * Holders with a value of at least 1000 here get their headers from a slave in
	 * fillSubjectToFrom when this node is master, and always count as existing in
	 * fileExists(boolean).
	 */
	protected long machineIp;

	protected int clusterIndex = -1; // Index of the slave, if in a cluster environment

	public File getTheFile() {
		return theFile;
	}

	public String getMessageID() {
		if (messageID == null)
			fillSubjectToFrom();
		return messageID;
	}

	@Override
	public int compareTo(MessageFileHolder that) {
		if (that.fileTimeStamp == fileTimeStamp) {
			return 0;
		} else if (this.fileTimeStamp < that.fileTimeStamp) {
			return 1;
		} else {
			return -1;
		}
	}

	public MessageFileHolder(String fileName, int rulesEngineFileType) throws VelroniaException {
		this(fileName, rulesEngineFileType, true);
	}

	public boolean searchForText(String searchString, boolean regex) {
		try {
			// The path is built from fileType and fileDate only, so this search neither scans the
			// history folders nor asks a slave.
			String fullName = RulesEngine.resolveKey(fileType, new String(fileDate)) + TGlob.FILE_SEP + new String(fileName);
			String content = TGlob.getFileContents(fullName);
			if (regex) {
				return RegexUtil.containsPattern(content, searchString);
			} else {
				// The plain search is case-insensitive because both sides are lower-cased before
				// indexOf.
				return (content.toLowerCase().indexOf(searchString.toLowerCase())) >= 0;
			}
		} catch (IOException ioEx) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + searchString + StringDecoder.decode("") + new String(fileName) + StringDecoder.decode("") + ioEx.getMessage());
			return false;
		} catch (Exception ex) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + searchString + StringDecoder.decode("") + new String(fileName) + StringDecoder.decode("") + ex.getMessage());
			return false;
		}
	}

	public MessageFileHolder(String fileName, String searchString, int rulesEngineFileType) throws VelroniaException {
		this(fileName, rulesEngineFileType);
		// Set after the delegated constructor, so a name that fails to parse throws before the
		// search string is stored; a null searchString throws NullPointerException here.
		this.searchString = searchString.getBytes();
	}

	public String format(String content) {
		// Null or blank content returns early without the two replacements.
		if (content == null || content.trim().length() == 0)
			return "";
		content = TGlob.replaceStr(content, StringDecoder.decode(""), StringDecoder.decode(""), true);
		content = TGlob.replaceStr(content, StringDecoder.decode(""), StringDecoder.decode(""), true);

		return content;
	}

	public MessageFileHolder(String fileName, int rulesEngineFileType, boolean refreshFileHandle) throws VelroniaException {
		// The raw name is stored as given, before parseFileName strips anything from its own local
		// copy.
		this.fileName = fileName.getBytes();
		parseFileName(fileName);
		this.fileType = rulesEngineFileType;
		this.inflated = false;

		// Without a refresh no file is consulted: the timestamp becomes the current time,
		// existence is assumed and theFile stays null; createHolder relies on this and overwrites
		// the timestamp afterwards.
		if (refreshFileHandle == false) {
			fileTimeStamp = System.currentTimeMillis();
			exists = true; // assumed to exist without looking at the disk
			return;
		}

		// Type 6 tries folders 1, 0 and 2 in that order; when none holds the file, theFile still
		// points into folder 2 and exists ends up false.
		if (rulesEngineFileType == 6) {
			// Since we don't know the exact location of this file, we look for it in each
			// of the folders in turn
			theFile = new File(RulesEngine.resolveKey(1, new String(fileDate)) + TGlob.FILE_SEP + fileName);
			if (!theFile.exists())

			{
				theFile = new File(RulesEngine.resolveKey(0, new String(fileDate)) + TGlob.FILE_SEP + fileName);
				if (!theFile.exists())
					theFile = new File(RulesEngine.resolveKey(2, new String(fileDate)) + TGlob.FILE_SEP + fileName);
			}
		} else if (rulesEngineFileType == MSG_TYPE_JUNIT_TESTING) {
			theFile = new File(fileName);
		} else {
			theFile = new File(RulesEngine.resolveKey(rulesEngineFileType, new String(fileDate)) + TGlob.FILE_SEP + fileName);
		}

		// fileTimeStamp is taken from the disk only when the file is present; otherwise it keeps
		// its default 0, which the timestamp string getters handle separately.
		if (theFile.exists()) {
			fileTimeStamp = theFile.lastModified();
			exists = true;
		} else {
			exists = false;
		}
	}

	public boolean isInflated() {
		return inflated;
	}

	public String getTo(boolean decode) {
		if (toStr == null)
			fillSubjectToFrom();
		if (toStr == null)
			toStr = "";
		// With decode on, MIME encoded words are decoded and the result is HTML-encoded and kept
		// in toStr; if the charset is unsupported the stored value stays as it was.
		if (decode) {
			try {
				toStr = encodeForHtml(MimeUtility.decodeText(toStr));
			} catch (UnsupportedEncodingException ex) {
				// keep the undecoded value
			}
		}
		if (toStr == null) {
			return "";
		}
		return toStr;
	}

	/**
	 * Reads the reason that belongs to this message's .EML file.
	 */
	public byte[] getReason() {
		// fillSubjectToFrom runs on every call, before the cached reason is checked, and it
		// reloads all header fields each time.
		fillSubjectToFrom();
		if (reasonBytes != null) {
			return reasonBytes;
		}
		// The reason file name is derived from the message name and read with the history folders
		// included; a failed read yields the bytes of LOG_STR instead of an exception.
		String dotEml = new String(fileName);
		dotEml = getReasonFileNameFromEml(dotEml);

		try {
			return getFileContents(fileType, dotEml, true);
		} catch (IOException ioEx) {
			return LOG_STR.getBytes();
		}
	}

	public int getStatusFlag(boolean addHistory) {
		String temp = new String(getReason());
		// The flag is derived from the reason text by MessageReason, so each call carries the cost
		// of getReason.
		return MessageReason.getStatusFlag(temp, addHistory);
	}

	public static byte[] getFileContents(int fileType, String fileName, boolean addHistory) throws IOException {
		// Passes machineIP -1 to the full lookup.
		return getFileContents(fileType, fileName, -1, addHistory);
	}

	public String getFileTimeStampStr() {
		// A zero timestamp gets a fixed decoded text instead of a formatted date.
		if (fileTimeStamp == 0) {
			return StringDecoder.decode("");
		} else {
			return (TGlob.formatDate(fileTimeStamp));
		}
	}

	public void setEnvelopeRecipient(String envVal) {
		this.envelopeRecipient = envVal;
	}

	public static byte[] getFileContents(int fileType, String fileName, long machineIP, boolean addHistory, StringBuffer info) throws IOException {
		byte[] data;

		// Lookup order: a name with a slave prefix goes to the slave first; then the folder for
		// fileType; then, if addHistory, folders 1, 0 and 2; then the master facade when the old
		// cluster-master setting is on; otherwise an IOException.
		data = getFileContentFromSlave(fileName, fileType);
		if (data != null) {
			info.append("");
			return data;
		}

		// Check in the specified folder first
		File file = getLocalFile(fileType, fileName);
		if (file.exists()) {
			// info receives the absolute path of whichever file was read, so the caller can report
			// where the content came from.
			info.append(file.getAbsolutePath());
			return TGlob.readFileToBytes(file);
		}

		// Check the other folders of the history
		if (addHistory) {
			file = getLocalFile(1, fileName);
			if (file.exists()) {
				info.append(file.getAbsolutePath());
				return TGlob.readFileToBytes(file);
			}

			file = getLocalFile(0, fileName);
			if (file.exists()) {
				info.append(file.getAbsolutePath());
				return TGlob.readFileToBytes(file);
			}

			file = getLocalFile(2, fileName);
			if (file.exists()) {
				info.append(file.getAbsolutePath());
				return TGlob.readFileToBytes(file);
			}
		}

		if (AppConfig.getInstance().isClusterMasterEnabledOld()) {
			info.append("");
			// machineIP is used only on this last path.
			return MasterFacade.getInstance().getFileContentFromSlave(machineIP, fileName, fileType);
		}

		throw new IOException(fileName + StringDecoder.decode(""));
	}

	public static int getSlaveIndex(String clusterName, StringBuffer actual) {
		int index = clusterName.indexOf('@');
		if (index == -1)
			return -1;
		try {

			actual.append(clusterName.substring(index + 1)); // This is the actual file NAME
			return Integer.parseInt(clusterName.substring(0, index)); // This is the SLAVE Index

		} catch (Exception ex) {
			return -1;
		}
	}

	public int getProfileId() {
		return profileId;
	}

	public int getDirection() {
		// Bits are tested in the order 0x800 then 0x400: flag 0xC00 gives 3, 0x400 gives 1 and 0
		// gives 2.
		int flag = getStatusFlag(true);
		if ((flag & 0x800) == 2048) {
			return 3;
		}
		if ((flag & 0x400) == 1024) {
			return 1;
		}
		return 2;
	}

	public void setFileTimestamp(long timestamp) {
		this.fileTimeStamp = timestamp;
	}

	public String getFileNameWithoutClustering() {
		return new String(fileName);
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public void setClusterIndex(int index) {
		this.clusterIndex = index;
	}

	/**
	 * Checks if the mail exists in the folder specified by the fileType, and
	 * updates the exists flag accordingly
	 */
	public boolean fileExists(boolean refresh) {
		if (machineIp >= 1000L) { // Refresh is not possible at this point
			return true;
		}
		// A refresh checks only the folder for fileType, without the type-6 search the constructor
		// uses, and stores the answer in exists.
		if (refresh == true) {
			String actualFileName = RulesEngine.resolveKey(fileType, new String(fileDate)) + TGlob.FILE_SEP + new String(fileName);
			File theFile = new File(actualFileName);
			exists = theFile.exists();
			return exists;
		}
		return fileExists();
	}

	public String getEnvelopeRecipient() {
		if (envelopeRecipient == null)
			fillSubjectToFrom();
		// Once set to LOG_STR the field is no longer null, so later calls skip the header reload.
		if (envelopeRecipient == null)
			envelopeRecipient = LOG_STR;
		return envelopeRecipient;
	}

	public boolean fileExists() {
		return exists;
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	public static void main(String args[]) {
		System.out.println(StringDecoder.decode("") + parseFileDate(StringDecoder.decode("")));
	}

	public static String parseFileDate(String fileName) {
		try {
			// Uses file type 0 with a refresh, so this checks the disk even though only the name
			// is needed; a name that cannot be parsed is logged and LOG_STR is returned.
			MessageFileHolder ref = new MessageFileHolder(fileName, 0);
			return ref.getFileDate();
		} catch (VelroniaException ex) {
			LoggingFW.log(40000, LOG_STR, StringDecoder.decode("") + ex.getMessage(), ex);
			return LOG_STR;
		}
	}

	public void setEnvelopeMailFrom(String header) {
		this.envelopeMailFrom = header;
	}

	public static String encodeForHtml(String data) {
		boolean replaceSpace = false;
		return TGlob.encodeForHtml(data, replaceSpace);
	}

	public String getHtmlFriendlySubject() {
		String subject = getSubject();
		if (subject == null)
			return LOG_STR;
		subject = encodeForHtml(subject);
		return subject;
	}

	private static byte[] getFileContentFromSlave(String fileName, int fileType) {

		// Returns null, never throws, for a null name, a name without a numeric slave prefix or a
		// failed fetch, so getFileContents falls through to the local folders.
		if (fileName == null) {
			return null;
		}
		try {
			StringBuffer actualFileName = new StringBuffer();
			int clusterIndex = MessageFileHolder.getSlaveIndex(fileName, actualFileName);
			if (clusterIndex == -1) {
				return null;
			}
			ClusterManager manager = ClusterManager.getInstance();
			return manager.fetchFileContent(clusterIndex, actualFileName.toString(), fileType);
		} catch (Exception ex) {
			LoggingFW.log(40000, LOG_STR, StringDecoder.decode("") + fileName);
			return null;
		}
	}

	public void setReason(byte[] instance) {
		reasonBytes = instance;
	}

	@Override
	public String toString() {
		// Only a holder whose name parsed into exactly four tokens prints its fields; others print
		// a fixed decoded text.
		if (valid)
			return StringDecoder.decode("") + profileId + StringDecoder.decode("") + score + StringDecoder.decode("") + new String(fileDate) + StringDecoder.decode("") + serialNumber;
		return StringDecoder.decode("");
	}

	public int getScore() {
		return score;
	}

	/**
	 * The sent date as parsed from the message headers
	 */
	public String getSentDateStr() {
		// sentDate stays 0 when no date header parsed, and is formatted as such.
		return TGlob.formatDate(sentDate);
	}

	public long getFileTimeStamp() {
		return fileTimeStamp;
	}

	public static void addStatusFlagRemote(int fileType, String fileName, int flag, boolean remove) {
		// Only names carrying a slave index before '@' are forwarded to ClusterManager; other
		// names return quietly and failures are only logged.
		if (fileName == null)
			return;
		try {
			StringBuffer actualFileName = new StringBuffer();
			int clusterIndex = getSlaveIndex(fileName, actualFileName);
			if (clusterIndex == -1)
				return; // The file name has no cluster index prepended

			ClusterManager manager = ClusterManager.getInstance();
			manager.addStatusFlag(clusterIndex, actualFileName.toString(), fileType, flag, remove);
		} catch (Exception ex) {
			LoggingFW.log(40000, LOG_STR, StringDecoder.decode("") + fileName);
		}
	}

	public String getTrimmedSubject(int length) {
		String subject = getSubject();
		// Null or blank subjects give a fixed decoded text.
		if (subject == null || subject.trim().length() == 0)
			return StringDecoder.decode("");
		if (subject.length() <= length) {
			return encodeForHtml(subject);
		} else {
			// Truncation happens before HTML encoding, so an entity is never cut: with length 10,
			// a 25-character subject keeps its first 10 characters plus a decoded suffix and is
			// then encoded.
			subject = subject.substring(0, length) + StringDecoder.decode("");
			return encodeForHtml(subject);
		}
	}

	public String getSearchString() {
		// searchString is set only by the constructor that takes one; on other holders it is null
		// and this call throws NullPointerException.
		return new String(searchString);
	}

	/**
	 * Resolves the local file for the given file type. For type 6 the folders 0, 1
	 * and 2 are searched in turn.
	 * 
	 * @param fileType
	 * @param fullPathToFile
	 * @return
	 * @throws IOException
	 */
	public static File getLocalFile(int fileType, String fullPathToFile) throws IOException {
		// Each candidate for type 6 is a new holder built with a refresh, so every try checks the
		// disk; if folders 0, 1 and 2 all miss, the path into folder 2 is returned anyway.
		if (fileType == MSG_TYPE_JUNIT_TESTING) {
			return new File(fullPathToFile);
		}
		MessageFileHolder rulesMessage = null;
		try {
			if (fileType == 6) {
				rulesMessage = new MessageFileHolder(fullPathToFile, 0);
				if (!rulesMessage.exists) {
					rulesMessage = new MessageFileHolder(fullPathToFile, 1);
					if (!rulesMessage.exists) {
						rulesMessage = new MessageFileHolder(fullPathToFile, 2);
						fileType = 2;
					} else {
						fileType = 1;
					}
				} else {
					fileType = 0;
				}
			} else {
				rulesMessage = new MessageFileHolder(fullPathToFile, fileType);
			}
		} catch (VelroniaException ex) {
			// A name the constructor rejects becomes an IOException, so callers handle it like any
			// other read failure.
			throw new IOException(fullPathToFile + StringDecoder.decode("") + ex.getMessage());
		}
		// The path combines the folder finally chosen with the date token of the name; the full
		// name is appended unchanged.
		String actualFileName = RulesEngine.resolveKey(fileType, new String(rulesMessage.fileDate)) + TGlob.FILE_SEP + fullPathToFile;
		return new File(actualFileName);
	}

	public static byte[] getFileContents(int fileType, String fileName, long machineIP, boolean addHistory) throws IOException {
		// A throwaway buffer collects the path, which callers of this overload never see.
		return getFileContents(fileType, fileName, machineIP, addHistory, new StringBuffer());
	}

	public String getEnvelopeMailFrom() {
		if (envelopeMailFrom == null)
			fillSubjectToFrom();
		if (envelopeMailFrom == null)
			envelopeMailFrom = LOG_STR;
		return envelopeMailFrom;
	}

	/**
	 * Fills subject, recipients, sender, date and message id from the message
	 * headers, asking the slave when this master holds a remote message.
	 */
	public synchronized void fillSubjectToFrom() {
		// On a master, a holder marked remote by machineIp gets its headers from the slave; when
		// that fails every header field is set to LOG_STR so the getters stop asking again.
		if (ClusterManager.getInstance().getRole() == ClusterManager.ClusterRole.CR_MASTER && getMachineIp() >= 1000L) {
			boolean bool = ClusterManager.getInstance().fetchHeadersFromSlave(this);
			if (!bool) {
				subjectStr = LOG_STR;
				toStr = LOG_STR;
				fromStr = LOG_STR;
				fileDateStr = LOG_STR;
				envelopeRecipient = LOG_STR;
				envelopeMailFrom = LOG_STR;
				messageID = LOG_STR;
			}
			return;
		}
		try {
			// The file is located with getLocalFile, its header block is read through MailMessage2
			// and parsed as InternetHeaders, whose getHeader joins repeated values with the given
			// delimiter and returns null when the header is absent.
			File theFile = getLocalFile(fileType, new String(fileName));
			MailMessage2 mailMsg = new MailMessage2(theFile);
			String headerBlock = mailMsg.getHeaderBlock();
			InternetHeaders headers = new InternetHeaders(TGlob.strToInputStream(headerBlock));
			InternetHeaders dummy = headers;
			// These fields are reset before reading so an earlier load leaves no stale values; a
			// header missing from the message sets its field back to null, and the next getter
			// call reloads.
			subjectStr = LOG_STR;
			toStr = LOG_STR;
			fromStr = LOG_STR;
			messageID = LOG_STR;
			envelopeMailFrom = LOG_STR;

			subjectStr = headers.getHeader(LOG_STR, " ");
			toStr = headers.getHeader(LOG_STR, "");
			fromStr = headers.getHeader(LOG_STR, " ");
			fileDateStr = headers.getHeader(LOG_STR, " ");
			envelopeRecipient = headers.getHeader(LOG_STR, " ");
			envelopeMailFrom = headers.getHeader(LOG_STR, " ");
			messageID = dummy.getHeader(LOG_STR, " ");
			// Without a date header, sentDate keeps its previous value.
			if (fileDateStr == null || fileDateStr.isEmpty()) {
				return; // If we don't have a date, we are not getting one
			}
			try {
				MailDateFormat mailFormat = new MailDateFormat();
				// MailDateFormat parses RFC 822 style dates; on failure a second header is tried,
				// and only if that one also fails to parse is sentDate reset to 0; if the second
				// header is missing, sentDate is unchanged.
				Date date = mailFormat.parse(fileDateStr);
				sentDate = date.getTime();
			} catch (ParseException parseEx) {
				// Fall back to another header for the date
				String dateStr = headers.getHeader(LOG_STR, " ");
				if (dateStr != null) {
					try {
						MailDateFormat mailFormat = new MailDateFormat();
						Date date = mailFormat.parse(dateStr);
						sentDate = date.getTime();
					} catch (ParseException parseEx2) {
						sentDate = 0;
					}
				}
			}
		} catch (Exception ex) {
			// Failures such as an unreadable file are logged and swallowed; fields stay null when
			// the failure came before they were reset.
			LoggingFW.log(20000, this, StringDecoder.decode("") + ex.getClass().getName() + StringDecoder.decode("") + ex.getMessage() + StringDecoder.decode("") + new String(fileName));
		}
	}

	public int getSerialNumber() {
		return serialNumber;
	}

	public void setFrom(String from) {
		this.fromStr = from;
	}

	public String getTo() {
		return getTo(true);
	}

	public static String encodeForHtmlAndDecodeCharsets(String body) {
		try {
			// If the charset is unknown, the raw text is kept and still HTML-encoded.
			body = MimeUtility.decodeText(body);
		} catch (UnsupportedEncodingException ex) {
			body = new String(body);
		}
		return encodeForHtml(body);
	}

	public String getFrom() {
		if (this.fromStr == null)
			fillSubjectToFrom();
		if (this.fromStr == null) {
			this.fromStr = LOG_STR;
			return LOG_STR;
		}

		try {
			try {
				// This local named subjectStr shadows the field, which is not changed; a
				// successful decode of encoded words is returned as it is.
				String subjectStr = MailParser.decodeEncodedSubject(this.fromStr);
				if (subjectStr != null)
					return subjectStr;
				subjectStr = this.fromStr;
				// Folded headers are unfolded only when a carriage return appears after the first
				// character.
				if (subjectStr.indexOf('\r') > 0) {
					subjectStr = MimeUtility.unfold(subjectStr);
				}
				InternetAddress addr = new InternetAddress(subjectStr);
				String personal = addr.getPersonal();
				// A parsed address without a display name returns just the address; otherwise the
				// display name is joined with the address using decoded text around it.
				if (personal == null || personal.isEmpty()) {
					return addr.getAddress();
				} else {
					String em = addr.getAddress();
					return personal + StringDecoder.decode("") + em + StringDecoder.decode("");
				}
			} catch (AddressException ex) {
				// Text that is not a valid address is returned MIME-decoded; an unsupported
				// charset logs and returns the stored value.
				return MimeUtility.decodeText(this.fromStr);
			}
		} catch (UnsupportedEncodingException ex) {
			LoggingFW.log(10000, this, StringDecoder.decode("") + this.fromStr + StringDecoder.decode("") + ex.getMessage());
			return this.fromStr;
		}
	}

	public void setFileDateStr(String headerValue) {
		this.fileDateStr = headerValue;
	}

	private void parseFileName(String fullPathToFile) throws VelroniaException {
		if (fullPathToFile.startsWith(File.separator + LOG_STR)) {
			fullPathToFile = fullPathToFile.substring(LOG_STR.length() + 2, fullPathToFile.length());
		}

		int index = fullPathToFile.indexOf('@'); // If there is a "@", it means it is a remote file name and this is the cluster
		// index
		if (index >= 0) {
			fullPathToFile = fullPathToFile.substring(index + 1); // Cluster name is thrown away here. Only the local name is used
			try {
				// The cluster index is taken by TGlob.extractInt from the name left after '@', and
				// becomes -1 if extraction throws.
				clusterIndex = TGlob.extractInt(fullPathToFile);
			} catch (Exception ex) {
				clusterIndex = -1;
			}
		}

		// Names under ten characters are rejected; otherwise the last four characters are dropped
		// before splitting.
		if (fullPathToFile.length() < 10)
			throw new VelroniaException(fullPathToFile + StringDecoder.decode("") + BrandingSettings.getInstance().getProductName() + LOG_STR);
		fullPathToFile = fullPathToFile.substring(0, fullPathToFile.length() - 4); // remove .eml

		// Tokens map to profileId, score, fileDate and serialNumber in that order; valid becomes
		// true only for exactly four tokens, so a name with five tokens fills every field yet
		// leaves valid false.
		StringTokenizer tokenizer = new StringTokenizer(fullPathToFile, LOG_STR);
		int token = 0;
		valid = false; // Invalid until all four tokens have been parsed
		try {
			while (tokenizer.hasMoreTokens()) {
				String tokenValue = tokenizer.nextToken(); // Keep in mind that if the token happens to be MORE than the
				// expected, that will be ignored
				if (token == 0) { // Profile ID
					profileId = Integer.parseInt(tokenValue);
				} else if (token == 1) { // Score
					score = Integer.parseInt(tokenValue);
				} else if (token == 2) { // Creation Date
					fileDate = tokenValue.getBytes();
				} else if (token == 3) {
					serialNumber = Integer.parseInt(tokenValue);
				}
				token++;
			}
			// Validate that we had actually 4 tokens
			if (token == 4) {
				valid = true;
			}
		} catch (NumberFormatException ne) {
			LoggingFW.log(30000, this, fullPathToFile + StringDecoder.decode(""));
		} catch (Exception ex) {
			LoggingFW.log(30000, this, fullPathToFile + StringDecoder.decode("") + ex.getMessage());
		}
	}

	public void setMachineIp(long machineIp) {
		this.machineIp = machineIp;
	}

	public boolean isValid() {
		return valid;
	}

	public boolean isDeleted() {
		return deleted;
	}

	// Rebuilds a holder from the string written by stringify
	public static MessageFileHolder createHolder(String object, String nullIndicator) {
		if (object == null) {
			return null;
		}
		// Column order matches stringify: envelope recipient, file name, timestamp, file type,
		// from, sent date, to, date header, subject, message id and envelope sender.
		TokenHolder columns = new TokenHolder(object, DELIM, true);
		if (columns.size() < 7) {
			LoggingFW.log(30000, LOG_STR, StringDecoder.decode("") + columns.size() + StringDecoder.decode("") + object);
			return null;
		}

		String fileName = columns.get(1);
		int fileType = Integer.parseInt(columns.get(3));

		try {
			// Built without a refresh, so no disk access happens; columns equal to nullIndicator
			// become null, so the indicator must be the one given to stringify.
			MessageFileHolder fullObject = new MessageFileHolder(fileName, fileType, false);
			fullObject.envelopeRecipient = columns.get(0).equals(nullIndicator) ? null : columns.get(0);
			fullObject.fileTimeStamp = Long.parseLong(columns.get(2)); // Yes, timestamp is the 3rd element
			fullObject.fromStr = columns.get(4).equals(nullIndicator) ? null : columns.get(4);
			fullObject.sentDate = Long.parseLong(columns.get(5));
			fullObject.toStr = columns.get(6).equals(nullIndicator) ? null : columns.get(6);
			fullObject.fileDateStr = columns.get(7).equals(nullIndicator) ? null : columns.get(7);
			fullObject.subjectStr = columns.get(8).equals(nullIndicator) ? null : columns.get(8);
			fullObject.messageID = columns.get(9).equals(nullIndicator) ? null : columns.get(9);
			fullObject.envelopeMailFrom = columns.get(10).equals(nullIndicator) ? null : columns.get(10);
			// The restored holder is marked inflated and existing; a malformed number or any other
			// failure is logged and gives null.
			fullObject.inflated = true;
			fullObject.exists = true;
			return fullObject;
		} catch (Exception ex) {
			LoggingFW.log(30000, LOG_STR, StringDecoder.decode("") + object + StringDecoder.decode("") + ex.getLocalizedMessage());
			return null;
		}
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getFileDate() {
		return new String(fileDate);
	}

	public String getFileName() {
		String tempFileName = new String(fileName);
		// With a cluster index, the index is put in front of the stored name, joined with decoded
		// text.
		if (clusterIndex == -1) {
			return tempFileName;
		} else {
			tempFileName = clusterIndex + StringDecoder.decode("") + tempFileName;
			return tempFileName;
		}
	}

	public int getFileType() {
		return fileType;
	}

	public String getSubject() {
		if (subjectStr == null)
			fillSubjectToFrom();
		try {
			if (subjectStr == null)
				subjectStr = LOG_STR;
			// The decoded subject is stored back in subjectStr, so each call decodes the stored
			// text again.
			String temp = MailParser.decodeEncodedSubject(subjectStr);
			if (temp != null)
				subjectStr = temp;
			else
				subjectStr = MimeUtility.decodeText(subjectStr);

		} catch (UnsupportedEncodingException ex) {
			// keep the undecoded subject
		}
		if (subjectStr == null) {
			return LOG_STR;
		}
		return subjectStr;
	}

	public String getFromPersonal() {
		String addressStr = getFrom();
		if (addressStr == null || addressStr.trim().length() == 0) {
			return LOG_STR;
		}
		try {
			InternetAddress addr = new InternetAddress(addressStr);
			// getPersonal returns null for an address without a display name, so this method can
			// return null.
			return addr.getPersonal();
		} catch (AddressException ex) {
			return LOG_STR;
		}
	}

	public void setSubject(String subject) {
		this.subjectStr = subject;
	}

	public long getMachineIp() {
		return machineIp;
	}

	public static String getReasonFileNameFromEml(String name) {
		// Drops the last four characters and appends LOG_STR; a name shorter than four characters
		// throws StringIndexOutOfBoundsException.
		return name.substring(0, name.length() - 4) + LOG_STR;
	}

	public String getFileTimeStampStr(TimezoneOffsetCompute timeOffset) {
		if (fileTimeStamp == 0) {
			return StringDecoder.decode("");
		} else if (timeOffset.isOffsetAvailable()) {
			return (TGlob.formatDate(fileTimeStamp, timeOffset.getOffset()));
		} else {
			return (TGlob.formatDate(fileTimeStamp));
		}
	}

	public boolean isInternal() {
		int StatusFlag = getStatusFlag(true);
		// Tests the same bit that getDirection maps to 3.
		return (StatusFlag & 0x800) == 2048;
	}

	public boolean isOutbound() {
		// When the system property named by LOG_STR matches a decoded value, the answer comes from
		// status bit 0x200; otherwise it comes from the sender domain.
		if (System.getProperty(LOG_STR, StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) {
			return (getStatusFlag(true) & 0x200) == 512;
		}
		// Reads the field directly without loading headers, so a holder whose headers are not yet
		// loaded counts as outbound.
		if (fromStr == null) {
			return true;
		}
		String userDomain = TGlob.extractDomainFromEmail(fromStr);
		return StagingServerConfig.getInstance().hasLocalDomain(userDomain);
	}

	public String stringify(String NULL_STRING) {
		// Null fields are written as NULL_STRING so that createHolder can restore them as null.
		String ENVELOPE_RECIPIENT = String.format("%s", envelopeRecipient == null ? NULL_STRING : envelopeRecipient);
		String FILE_NAME = String.format("%s", new String(fileName));
		String FILE_TIME_STAMP = String.valueOf(fileTimeStamp);
		String FILE_TYPE = String.valueOf(fileType);
		String FROM = String.format("%s", (fromStr == null ? NULL_STRING : fromStr));
		String SENT_DATE = String.valueOf(sentDate);
		String TO = String.format("%s", (toStr == null ? NULL_STRING : toStr));
		String FILE_DATE_STR = String.format("%s", (fileDateStr == null ? NULL_STRING : fileDateStr));
		String SUBJECT = String.format("%s", (subjectStr == null ? NULL_STRING : subjectStr));
		String MESSAGE_ID = String.format("%s", (messageID == null ? NULL_STRING : messageID));
		String ENVELOPE_MAIL_FROM = String.format("%s", (envelopeMailFrom == null ? NULL_STRING : envelopeMailFrom));
		return new StringBuilder().append(ENVELOPE_RECIPIENT).append(DELIM).append(FILE_NAME).append(DELIM).append(FILE_TIME_STAMP).append(DELIM).append(
				FILE_TYPE).append(DELIM).append(FROM).append(DELIM).append(SENT_DATE).append(DELIM).append(TO).append(DELIM).append(FILE_DATE_STR).append(
						DELIM).append(SUBJECT).append(DELIM).append(MESSAGE_ID).append(DELIM).append(ENVELOPE_MAIL_FROM).toString();
	}

	public String getFromEmailAddress() {
		String addressStr = getFrom();
		if (addressStr == null || addressStr.trim().length() == 0)
			return LOG_STR;
		try {
			InternetAddress addr = new InternetAddress(addressStr);
			return addr.getAddress();
		} catch (AddressException ex) {
			return LOG_STR;
		}
	}

	public String getFromForHtml() {
		String from = getFrom();
		from = encodeForHtml(from);
		return from;
	}

	public void setTo(String toStr) {
		this.toStr = toStr;
	}

	public void setInflated() {
		inflated = true;
	}

	public void trim() {
		// Clearing these makes the next getter call reload them from the headers.
		this.toStr = null;
		this.fromStr = null;
		this.subjectStr = null;
	}

}
