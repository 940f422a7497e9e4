/*
 * Serves one IMAP client connection on its own thread. startWorking starts a thread that counts
 * the connection and sends a greeting. It then reads the socket line by line and passes each
 * tagged command to a handler, which checks the session state, splits the request into tokens,
 * calls the MailStore and writes untagged and tagged replies through one shared buffered stream.
 * The session state rises from non-authenticated (LOGIN) to authenticated to selected (SELECT or
 * EXAMINE), and handlers compare it numerically. APPEND and IDLE span several reads: APPEND leaves
 * the folder, flags, byte count and tag in fields that the main loop uses on its next passes, and
 * IDLE starts a polling thread that DONE interrupts. STARTTLS replaces the reader and writer
 * fields with streams of an SSL socket laid over the same connection.
 */
package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.contract.RestartableInputStream;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.util.AttackerIP;
import com.velronia.commons.util.SequenceGenerator;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.MatchingEngine;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ImapServerWorker {

	/**
	 * Ends every protocol line; the send overloads append it by default, so callers pass text
	 * without a terminator.
	 */
	private static final String CRLF = "\r\n";
	/**
	 * Log source used only while the selected folder is the inbox, so that folder's traffic can be
	 * traced on its own in send and in the dispatcher.
	 */
	private static final String IMAP_FOR_INBOX = "ImapForInbox";
	private static final String LOG_STR = "ImapServerWorker";
	private static final String MISSING_ARGUMENTS = "Required arguments are missing";
	private static final String INVALID_COMMAND = "Invalid command submitted";
	private static final String INVALID_ARGUMENT = "Invalid argument";
	private static final String CONN_ALREADY_ENCRYPTED = "Connection already encrypted";
	private static final String AUTHENTICATION_STATE_ERROR_DESCRIPTION = "Authentication is required before this command";
	private static final String SELECTED_STATE_ERROR_DESCRIPTION = "Selection of mail box is required before this command";

	/**
	 * The states are ordered integers so that isCommandIssuedInCorrectState can use one less-than
	 * test: the selected state (20) also meets an authenticated (10) requirement.
	 */
	private static final int STATE_NON_AUTHENTICATED = 0, STATE_AUTHENTICATED = 10, STATE_SELECTED = 20;
	/**
	 * Number of worker threads that are inside the run method started by startWorking; it changes
	 * only inside blocks synchronized on acMutex.
	 */
	private static int activeConnections;
	/**
	 * slPlain is an unencrypted socket, slSSL one that was encrypted from the start and slSTARTTLS
	 * one upgraded by STARTTLS; LOGIN reports both of the latter as encrypted to the store.
	 */
	private enum SecurityLevel {slPlain, slSSL, slSTARTTLS};

	/**
	 * Serves only as the monitor object that guards the increments and decrements of
	 * activeConnections.
	 */
	private static String acMutex = "activeConnectionsMutex";

	/**
	 * Counts threads from just before runWorkerThread until it returns or throws.
	 */
	public static int getActiveConnections() {
		return activeConnections;
	}

	public static final int TICKET_NUMBER_LENGTH = 8;
	public static final int SEQUENCE_NUMBER_LENGTH = 2;
	
	/**
	 * Seeded once when the class loads, from the named sequence; each constructor then increments
	 * it to give its worker a connection number.
	 */
	private static int lcid = SequenceGenerator.getInstance().nextNumber("lcid_for_imap_comm");

	/**
	 * Holds one of the STATE_ constants; LOGIN, SELECT, EXAMINE and LOGOUT change it.
	 */
	private int currentState;
	private Socket client;
	/**
	 * Tag of the command that is still pending across reads (APPEND or IDLE); its completion line
	 * is sent later with this tag.
	 */
	private String lastTag;
	/**
	 * Holds "append" while an APPEND literal is awaited; the performAppendOperation overloads
	 * reset it to empty, which returns the main loop to command parsing.
	 */
	private String lastImapCommand = "";
	/**
	 * The polling thread stores itself here so that DONE can interrupt it; idlingActive tells that
	 * thread whether an interrupt means stop.
	 */
	private Thread idleThread = null;
	private boolean idlingActive = false;
	/**
	 * Octet count announced by the pending APPEND; while it is above zero and the new append logic
	 * is on, the main loop reads that many raw bytes instead of a command line.
	 */
	private long dataToRecieve = 0;
	/**
	 * Time of the last NOOP that sent a status update; it limits those updates to one a minute.
	 */
	private long lastNoopTime = 0L;

	/**
	 * Set by SELECT, APPEND and, by default, EXAMINE; it is the target of the literal read after
	 * APPEND and the folder reported by NOOP.
	 */
	private String lastSelectedFolderName;	// Used for APPEND command
	/**
	 * Flags parsed from the APPEND request, stored with the literal and then cleared.
	 */
	private List<String> lastSelectedFlags;
	private SecurityLevel securityLevel;	// Used for STARTTLS

	/**
	 * Backing store for every command; runWorkerThread sets it to null once the session has ended.
	 */
	private MailStore theView;
	/**
	 * This worker's own connection number, written into the padded prefix of every command-log
	 * line.
	 */
	private int mylcid;
	private String clientIP = null;
	/**
	 * The reader and the raw stream wrap the same socket input: command lines come through the
	 * reader, and the new append path reads literals from the raw stream.
	 */
	private BufferedReader workerInputReader;
	private InputStream workerClientInputStream;
	/**
	 * STARTTLS replaces all three stream fields, so every later send and read goes through the
	 * encrypted socket.
	 */
	private BufferedOutputStream workerOutputStream;	


	/**
	 * The constructor does no I/O; secure=true marks the socket as encrypted from the start, and
	 * nothing is read until startWorking runs.
	 */
	public ImapServerWorker (Socket clientSocket, MailStore theView, boolean secure) {

		this.client = clientSocket;
		this.theView = theView;
		this.securityLevel = secure ? SecurityLevel.slSSL : SecurityLevel.slPlain;
		this.currentState = STATE_NON_AUTHENTICATED;

		// Each worker takes the next value of the shared static counter as its own number.
		lcid ++;
		this.mylcid = lcid;

	}

	/**
	 * Pads a header value with spaces up to the partial length the client asked for, so the
	 * announced literal matches the requested size. For example, a 90-character value with a
	 * partial length of 100 gets 10 spaces, and the log shows Before 90, After 100. Values that
	 * are already long enough, and requests at or above the fixed cap, come back unchanged.
	 */
	private String addSpacesIfNecessary ( CommandOption oneCommand, String value ) {

		if ( value.length() < oneCommand.getPartialLength() ) {

			if (oneCommand.getPartialLength() < 104857600L) {

				// Need to add extra spaces
				int remainingBytes = oneCommand.getPartialLength() - value.length();
				// After padding, value.length() has grown, so the log line below subtracts
				// remainingBytes to show the original length.
				value += TGlob.padString("", remainingBytes, ' ');

				LoggingFW.log ( 20000, this, 
						"Fixing length in IMAP. Before: " + (value.length() - remainingBytes) + 
						", After: " + value.length() + 
						", Command start:" + oneCommand.getPartialStartPos() +
						", Command Length: " + oneCommand.getPartialLength() );

			}

		}

		return value;

	}

	/**
	 * Closes the socket and sets the field to null even when close throws, so later calls find
	 * null and do nothing.
	 */
	private void close () {

		try {

			if (client != null)
				client.close();

		} catch (IOException ex) {

			LoggingFW.log (10000, LOG_STR, ex.getMessage(), ex);

		} finally {

			client = null;

		}

	}

	/**
	 * Index 2 is the first argument after the tag and the command, for example the mailbox in "A1
	 * APPEND INBOX {310}".
	 */
	private String extractFolderFromRequest(String request) {		// Takes the token at index 2
		return extractFolderFromRequest(request, 2);
	}

	/**
	 * Splits on spaces with double quotes grouping a quoted name into one token. It returns an
	 * empty string when the request has fewer than tokenNumber-1 tokens; otherwise it returns the
	 * trimmed token at that index.
	 */
	private String extractFolderFromRequest(String request, int tokenNumber) {

		TokenHolder tokens = new TokenHolder(request, " ", '"', false);
		if (tokens.getTokenCount() < tokenNumber-1)
			return "";
		else
			return tokens.getTokenAt(tokenNumber).trim();

	}

	/**
	 * Builds the bracketed connection number that is padded to eight characters by
	 * TGlob.padStringR and written before every command-log line.
	 */
	private String getFormattedLcid() {
		return "[" + TGlob.padStringR(mylcid + "", 8, ' ') + "]";
	}

	/**
	 * Builds the FLAGS list from the names that listFolderNames returns, each with a backslash in
	 * front. For example, {"Seen","Deleted"} becomes "(\Seen \Deleted)" and an empty array becomes
	 * "()". Without a store, the fixed two-flag list is returned.
	 */
	private String getSupportFlagsString () {

		if (theView != null) {

			String[] flags = theView.listFolderNames();

			if (flags.length == 0) 
				return "()";
			else {

				StringBuffer answer = new StringBuffer(512);
				answer.append("(");

				for (int i = 0; i < flags.length; i++) {

					if (i > 0)
						answer.append(" ");

					answer.append("\\").append(flags[i]);

				}

				answer.append(")");
				return answer.toString();

			}

		}
		else
			return "(\\Seen \\Deleted)";

	}

	/**
	 * Turns one sequence-set element into [start, end]. "5" gives [5,5] and "851:858" gives
	 * [851,858]. In "10:*" the end does not parse, so the result is [10, Integer.MAX_VALUE]. A
	 * start that is not numeric throws NumberFormatException to the caller.
	 */
	private long[] getUIDFromRange (String range) {

		long[] values = new long[2];

		try {

			// The element is first parsed as a single int; anything else, including a range or a
			// number beyond int range, falls through to the range branch.
			int uid = Integer.parseInt(range);
			values[0] = uid;
			values[1] = uid;

		} catch (NumberFormatException nfe) {

			TokenHolder inner = new TokenHolder(range, ":");
			int start = Integer.parseInt(inner.getTokenAt(0));

			long end = 0;
			try {

				end = Long.parseLong(inner.getTokenAt(1));

			} catch (NumberFormatException ne) {

				// Marks an open-ended range such as "*" so that the store reads up to the highest
				// value.
				end = Integer.MAX_VALUE;

			}

			values[0] = start;
			values[1] = end;

		}

		return values;

	}

	/**
	 * Returns two untagged lines joined by CRLF; sendLines splits them again so that each is
	 * written with its own terminator.
	 */
	private String getUntaggedStatusUpdate(String folderName) {

		return "* " + theView.getMessageCount(folderName, "EXISTS") + " EXISTS" + CRLF +
		"* " + theView.getMessageCount(folderName, "RECENT") + " RECENT";

	}

	/**
	 * APPEND needs the authenticated state and at least two tokens. When the target folder does
	 * not exist, it replies OK at once and no literal is read. Otherwise it saves the folder,
	 * octet length, flags and tag, sets lastImapCommand to "append" and sends the continuation,
	 * and processCommands then reads the literal.
	 */
	private void handleAPPEND(String tag, String request) throws IOException {

		if (!isCommandIssuedInCorrectState(STATE_AUTHENTICATED)) {

			sendBAD(tag, AUTHENTICATION_STATE_ERROR_DESCRIPTION);
			return;

		}

		if (!isValid(request, 2)) {

			sendBAD(tag, MISSING_ARGUMENTS);
			return;

		}

		String mailBoxName = extractFolderFromRequest(request);

		if (!theView.folderExists(mailBoxName)) {

			send(tag + " OK Append completed", true);

		} else {

			lastSelectedFolderName = mailBoxName;
			// Reads the {n} octet count from the request; ImapRequestParser returns -1 when it
			// finds none.
			dataToRecieve = ImapRequestParser.parseOctetLength(request);
			lastSelectedFlags = ImapRequestParser.parseFlags(request);

			// With a count of zero, the main loop skips the raw-stream path; the first line that
			// arrives (at least two characters once CRLF is added) completes the append through
			// the line-collecting path.
			if (dataToRecieve == -1) {

				dataToRecieve = 0L;
				LoggingFW.log ( 40000, LOG_STR, "Unable to recieve data length from client" );

			}

			lastImapCommand = "append";
			lastTag = tag;
			send("+ Ready for append literal", true);

		}

	}

	/**
	 * Replies with the tag followed by whatever getCurrentFolder returns; there is no state check
	 * and the state does not change.
	 */
	private void handleAUTHENTICATE(String tag, String request) throws IOException {

		send(tag + " " + theView.getCurrentFolder(), true);

	}

	/**
	 * The capability text comes from getNamespace, which is passed true on an unencrypted
	 * connection; only the tagged line is flushed, so both lines leave together.
	 */
	private void handleCAPABILITY (String tag, String request) throws IOException {

		send("* CAPABILITY " + theView.getNamespace( securityLevel == SecurityLevel.slPlain ), false);
		send(tag + " OK CAPABILITY completed", true);

	}

	/**
	 * CHECK needs a selected folder, then calls checkpoint on the store and replies OK.
	 */
	private void handleCHECK(String tag, String request) throws IOException {

		if (!isCommandIssuedInCorrectState(STATE_SELECTED)) {

			sendBAD(tag, SELECTED_STATE_ERROR_DESCRIPTION);
			return;

		}

		if (!isValid(request, 2)) {

			sendBAD(tag, MISSING_ARGUMENTS);

		}

		theView.checkpoint();
		send(tag + " OK CHECK Completed", true);

	}

	/**
	 * CLOSE calls reset on the store; currentState stays at selected.
	 */
	private void handleCLOSE(String tag, String request) throws IOException {

		if (!isCommandIssuedInCorrectState(STATE_SELECTED)) {

			sendBAD(tag, SELECTED_STATE_ERROR_DESCRIPTION);
			return;

		}

		if (!isValid(request, 2)) {

			sendBAD(tag, MISSING_ARGUMENTS);
			return;

		}

		theView.reset();
		send(tag + " OK CLOSE Completed", true);

	}

	/**
	 * Plain COPY passes withUID false; UID COPY reaches the same operation through handleUID with
	 * the tokens shifted by one.
	 */
	private void handleCOPY(String tag, String request) throws IOException {

		if (!isCommandIssuedInCorrectState(STATE_SELECTED)) {

			sendBAD(tag, SELECTED_STATE_ERROR_DESCRIPTION);
			return;

		}

		performCOPYOperation(tag, request, false);

	}

	/**
	 * CREATE needs three tokens (tag, command, name) and takes the name from index 2. A null from
	 * getOwner means success; any other value is sent as the NO reason.
	 */
	private void handleCREATE(String tag, String request) throws IOException {

		if (!isCommandIssuedInCorrectState(STATE_AUTHENTICATED)) {
			sendBAD(tag, AUTHENTICATION_STATE_ERROR_DESCRIPTION);
			return;
		}

		if (!isValid(request, 3)) {
			send(tag + " BAD Invalid or missing options for CREATE command", true);
			return;
		}

		String newFolderName = extractFolderFromRequest(request, 2);
		String reason = theView.getOwner(newFolderName);

		if (reason == null) {

			send(tag + " OK CREATE completed", true);

		} else {

			send(tag + " NO " + reason, true);

		}

	}

	/**
	 * Same pattern as CREATE, with getDirectory: null means OK, and any other value gives a fixed
	 * NO text instead of the returned string.
	 */
	private void handleDELETE(String tag, String request) throws IOException {

		if (!isCommandIssuedInCorrectState(STATE_AUTHENTICATED)) {
			sendBAD(tag, AUTHENTICATION_STATE_ERROR_DESCRIPTION);
			return;
		}

		if (!isValid(request, 3)) {
			send(tag + " BAD Invalid or missing options for CREATE command", true);
			return;
		}

		String folderName = extractFolderFromRequest(request, 2);
		String reason = theView.getDirectory(folderName);

		if (reason == null) {
			send(tag + " OK Folder deleted", true);
		} else {
			send(tag + " NO cannot delete folders", true);
		}

	}


	/**
	 * Ends IDLE: the polling thread's sleep is interrupted, and once idlingActive is false its
	 * catch block leaves the loop. The tagged OK uses the tag saved by handleIDLE.
	 */
	private void handleDONE() throws IOException {

		// Interrupt the thread - it is time to die
		if (idleThread != null)
			idleThread.interrupt();

		idlingActive = false;
		send(lastTag + " OK IDLE terminated", true);
		idleThread = null;

	}

	/**
	 * EXAMINE reports a folder like SELECT but answers with fixed flags and READ-ONLY, does not
	 * check that the folder exists and does not reset the recent count. The
	 * select.folder.for.examine property (default true) decides whether the folder becomes
	 * lastSelectedFolderName. It always moves the state to selected.
	 */
	private void handleEXAMINE(String tag, String request) throws IOException {

		if (!isCommandIssuedInCorrectState(STATE_AUTHENTICATED)) {
			sendBAD(tag, AUTHENTICATION_STATE_ERROR_DESCRIPTION);
			return;
		}

		if (!isValid(request, 3)) {
			sendBAD( tag, MISSING_ARGUMENTS );
			return;
		}

		TokenHolder tokens = new TokenHolder(request, " ", '"', false);
		String mailboxname = tokens.getTokenAt(2);

		if (System.getProperty("select.folder.for.examine", "true").equals("true"))
			lastSelectedFolderName = mailboxname;

		long totalCount = theView.getSize(mailboxname);
		long nextUID = theView.getMessageCount(mailboxname, "UIDNEXT");
		long recent = theView.getMessageCount(mailboxname, "RECENT");

		send("* FLAGS (\\Seen \\Deleted)",false);
		send("* " + totalCount + " EXISTS", false);

		// The UIDNEXT line is sent only when the store returns a value that is not negative.
		if (nextUID >= 0)
			send("* OK [UIDNEXT " + nextUID + "] Predicted next UID", false);

		send("* " + recent + " RECENT", false);
		send("* OK [PERMANENTFLAGS (\\Deleted \\Seen)]", false);
		send(tag + " OK [READ-ONLY] SELECT completed", true);

		currentState = STATE_SELECTED;

	}


	/**
	 * Sends one untagged EXPUNGE for each number that getUids returns, in list order, and then the
	 * tagged OK.
	 */
	private void handleEXPUNGE(String tag, String request) throws IOException {

		if (!isCommandIssuedInCorrectState(STATE_SELECTED)) {

			sendBAD(tag, SELECTED_STATE_ERROR_DESCRIPTION);
			return;

		}

		if (!isValid(request, 2)) {

			sendBAD(tag, MISSING_ARGUMENTS);

		}

		List <Integer> uids = theView.getUids();
		for (int i = 0; i < uids.size(); i++) {

			send("* " + uids.get(i).toString() + " EXPUNGE", false);

		}

		send(tag + " OK EXPUNGE completed", true);

	}

	/**
	 * Wraps performFetchOperation: any exception, MessagingException included, is logged with the
	 * elapsed time and the client IP and becomes a tagged BAD.
	 */
	private void handleFetch (String tag, String request) throws IOException, MessagingException {

		if (!isCommandIssuedInCorrectState(STATE_SELECTED)) {

			sendBAD(tag, SELECTED_STATE_ERROR_DESCRIPTION);
			return;

		}

		long startTime = System.currentTimeMillis();

		try {

			performFetchOperation(tag, request, false);

		} catch (Exception e) {

			String totalTime = TGlob.formatTimeWithUnits(System.currentTimeMillis() - startTime);

			LoggingFW.log(40000, LOG_STR, "Unable to perform FETCH operation. Command: [" + request + "]" + 
					". Total time: " + totalTime + ", IP: " + clientIP + ". Error: " + e.getMessage());

			sendBAD(tag, "Invalid argument");

		}

	}

	/**
	 * Sends the continuation at once and starts a thread that polls the store every 10 seconds for
	 * at most 30 minutes. The thread writes untagged EXISTS and RECENT through the same output
	 * stream that the main loop uses. The tag is kept for DONE's reply; no state check is made.
	 */
	private void handleIDLE(String tag, String request) throws IOException {

		send("+ idling", true);

		Runnable task = new Runnable() {

			public void run() {

				// Set from inside run, so a DONE handled before this line runs finds idleThread
				// null and interrupts nothing.
				idleThread = Thread.currentThread();
				idlingActive = true;
				long threadStartTime = System.currentTimeMillis();

				LoggingFW.log (10000, LOG_STR, "Idling started and waiting. Folder: " + lastSelectedFolderName);

				while (true) {

					if (theView == null) {

						LoggingFW.log (20000, this, "IDLE thread terminated because view was null");
						break;

					} else {

						// When getStatus reports a value above zero, that value is sent as EXISTS
						// and its sequence as RECENT, and both are flushed at once.
						FolderStatus results = theView.getStatus();
						if (results.getValue() > 0) {

							try {

								send("* " + results.getValue() + " EXISTS", true);
								send("* " + results.getSequence() + " RECENT", true);
								LoggingFW.log (10000, LOG_STR, "New email found for " + lastSelectedFolderName + ". Total: " + results.getValue());

							}  catch (IOException e) {

								LoggingFW.log (10000, LOG_STR, "IOException occurred while IDLING. " + e.getMessage());

							}

						}

					}


					// After 30 minutes from the thread's start, the loop ends on its own and no
					// tagged reply is sent.
					if (threadStartTime < System.currentTimeMillis() - 30 * 60 * 1000) {

						break;

					}

					try {

						Thread.sleep(10000);

					} catch (InterruptedException e) {

						// An interrupt that arrives while idlingActive is still true is ignored,
						// and polling goes on.
						if (!idlingActive) {

							break;

						}

					}

				}	// While (true)

				LoggingFW.log (10000, LOG_STR, "Terminating idling");

			}	// Function run()

		};	// Runnable

		Thread idleT = new Thread(task);
		idleT.setName("idle-" + System.currentTimeMillis());
		idleT.start();
		lastTag = tag;

	}


	/**
	 * LIST needs the authenticated state and three tokens; the reference is taken from index 2 and
	 * the mailbox pattern from index 3 once quotes are handled.
	 */
	private void handleLIST(String tag, String request) throws IOException {

		if (!isCommandIssuedInCorrectState(STATE_AUTHENTICATED)) {

			sendBAD(tag, AUTHENTICATION_STATE_ERROR_DESCRIPTION);
			return;

		}

		if (!isValid(request, 3)) {

			sendBAD(tag, MISSING_ARGUMENTS);
			return;

		}

		// Rewrites an empty quoted argument "" as " " so that it still makes a token and the
		// mailbox pattern stays at index 3; the trim below turns it back into an empty string.
		String modifiedRequest = TGlob.replaceStr(request, "\"\"", "\" \"");
		TokenHolder tk = new TokenHolder(modifiedRequest, " ", '"', false);

		String reference = tk.getTokenAt(2).trim();
		String mailboxname = tk.getTokenAt(3).trim();

		//===================================================

		List<ImapFolderHolder> listBoxes;

		// An empty pattern gets a single entry with an empty name; every LIST line uses "/" as the
		// delimiter.
		if (mailboxname.equals("")) {

			// This is the hierarchy delimiter
			listBoxes = new ArrayList<ImapFolderHolder>(2);
			listBoxes.add(new ImapFolderHolder("", 2));

		} else {

			listBoxes = theView.listMailboxes(reference, mailboxname);

		}

		for (int i = 0; i < listBoxes.size(); i++) {

			ImapFolderHolder oneHolder = listBoxes.get(i);
			send("* LIST (" + oneHolder.toString() + ") " + "\"/\"" + " \"" + oneHolder.getFolderName() + "\"", false);

		}

		send(tag + " OK LIST completed", true);

	}

	/**
	 * LOGIN needs exactly four space-separated tokens, so a quoted user or password that contains
	 * a space fails this count. On an unencrypted socket, when isConnected is true and
	 * imap.disable.plain.login.without.ssl is on (default true), it refuses. Otherwise copyFolder
	 * receives the user, password, IP and an encrypted flag, and true moves the state to
	 * authenticated.
	 */
	private void handleLOGIN(String tag, String request) throws IOException {

		TokenHolder tokens = new TokenHolder(request, " ");
		if (tokens.getTokenCount() != 4) {

			sendBAD(tag, "Excepted parameters not found");
			return;

		}

		boolean disablePlainLogin = System.getProperty("imap.disable.plain.login.without.ssl", "true").equalsIgnoreCase("true");

		if (securityLevel == SecurityLevel.slPlain && theView.isConnected() && disablePlainLogin) {

			send(tag + " NO Must encrypt connection", true);
			return;

		}

		// The tag is read again from the request tokens, after the quotes have been removed from
		// the user and the password.
		tag = tokens.getTokenAt(0);
		String userId = tokens.getTokenAt(2);
		String pwd = tokens.getTokenAt(3);

		userId = ImapServerUtilityMethods.getInstance().removeQuotes(userId);			
		pwd = ImapServerUtilityMethods.getInstance().removeQuotes(pwd);			

		if (theView.copyFolder(userId, pwd, clientIP, securityLevel == SecurityLevel.slSSL || securityLevel == SecurityLevel.slSTARTTLS)) {

			send(tag + " OK LOGIN completed", true);
			currentState = STATE_AUTHENTICATED;		// A successful LOGIN command may change the state to Authenticated

		} else {

			// A failed login answers BAD and leaves the state at non-authenticated.
			send(tag + " BAD LOGIN failed", true);

		}

	}


	/**
	 * Returns true so that the dispatcher ends the read loop. Send failures are ignored because
	 * the connection is closing anyway; the state is reset, the store flushed and the socket
	 * closed. The streams are closed afterwards, once processCommands leaves its loop.
	 */
	private boolean handleLOGOUT(String tag, String request) throws IOException {

		if (!isValid(request, 2)) {

			send(tag + " BAD invalid command", true);
			return false;

		}

		try {

			send("* BYE " + theView.getNamespace(false) + " Server logging out", false);
			send(tag + " OK LOGOUT completed", true);

		} catch ( IOException e ) {

			// Ignore this exception
		}

		currentState = STATE_NON_AUTHENTICATED;

		theView.flush();
		close();
		return true;

	}

	/**
	 * LSUB takes the reference and the mailbox as the text between the first and the second pair
	 * of double quotes. For example, A LSUB "" "*" gives the reference "" and the mailbox "*", and
	 * these go to listSubscribedFolders.
	 */
	private void handleLSUB(String tag, String request) throws IOException {

		if (!isCommandIssuedInCorrectState(STATE_AUTHENTICATED)) {
			sendBAD(tag, AUTHENTICATION_STATE_ERROR_DESCRIPTION);
			return;
		}

		if (!isValid(request, 3))
			sendBAD(tag, MISSING_ARGUMENTS);

		int firstArgStartIndex = request.indexOf("\"");
		int firstArgEndIndex   = request.indexOf("\"", firstArgStartIndex + 1);
		int secondArgStartIndex = request.indexOf("\"", firstArgEndIndex + 1);
		int secondArgEndIndex   = request.indexOf("\"", secondArgStartIndex + 1);

		String reference = request.substring(firstArgStartIndex + 1, firstArgEndIndex);
		String mailboxname = request.substring(secondArgStartIndex + 1, secondArgEndIndex);

		List<ImapFolderHolder> listBoxes = theView.listSubscribedFolders(reference, mailboxname);

		for (int i = 0; i < listBoxes.size(); i++) {

			ImapFolderHolder oneHolder = listBoxes.get(i);
			send("* LSUB (" + oneHolder.toString() + ") " + "\"/\"" + " \"" + oneHolder.getFolderName() + "\"", false);

		}

		send(tag + " OK LIST completed", true);

	}

	/**
	 * NOOP is accepted in any state. A status update is sent only when the session is
	 * authenticated, a folder has been selected and a minute has passed since the last update. The
	 * display.count.imap.noop property can stop the output, but the timer is reset either way.
	 */
	private void handleNOOP(String tag, String request) throws IOException {

		if (isCommandIssuedInCorrectState(STATE_AUTHENTICATED)) {

			if ( lastNoopTime < (System.currentTimeMillis() - 60000 ) && lastSelectedFolderName != null) {

				// If count display is disabled, skip the status update
				if (System.getProperty("display.count.imap.noop", "true").equals("true")) {

					String statusStr = getUntaggedStatusUpdate (lastSelectedFolderName);
					sendLines(statusStr, false);

				}

				lastNoopTime = System.currentTimeMillis();

			}

		}

		send(tag + " OK NOOP completed", true);

	}

	/**
	 * RENAME needs four tokens: the old name at index 2 and the new one at index 3. A null from
	 * getHeader4 means success, and any other value is the NO reason.
	 */
	private void handleRENAME(String tag, String request) throws IOException {

		if (!isCommandIssuedInCorrectState(STATE_AUTHENTICATED)) {
			sendBAD(tag, AUTHENTICATION_STATE_ERROR_DESCRIPTION);
			return;
		}

		if (!isValid(request, 4)) {

			send(tag + " BAD Invalid or missing options for CREATE command", true);
			return;

		}

		String oldFolderName = extractFolderFromRequest(request);
		String newFolderName = extractFolderFromRequest(request, 3);

		String reason = theView.getHeader4(oldFolderName, newFolderName);

		if (reason == null) {

			send(tag + " OK folder renamed", true);

		} else {

			send(tag + " NO " + reason, true);

		}

	}

	/**
	 * The state and argument checks for plain SEARCH are done inside performSEARCHOperation.
	 */
	private void handleSEARCH(String tag, String request) throws IOException {

		performSEARCHOperation(tag, request, false);

	}

	/**
	 * SELECT needs the authenticated state and a mailbox at index 2; a size of -1 from getSize
	 * means the folder is unknown and gives BAD. It then sends FLAGS, EXISTS, UIDVALIDITY,
	 * UIDNEXT, RECENT and PERMANENTFLAGS, and moves to the selected state.
	 */
	private void handleSELECT(String tag, String request) throws IOException {

		if (!isCommandIssuedInCorrectState(STATE_AUTHENTICATED)) {

			sendBAD(tag, AUTHENTICATION_STATE_ERROR_DESCRIPTION);
			return;

		}

		if (!isValid(request, 3)) {

			sendBAD(tag, MISSING_ARGUMENTS);
			return;

		}

		TokenHolder tokens = new TokenHolder(request, " ", '"', false);
		String mailBoxName = tokens.getTokenAt(2);
		// Set before the existence check, so a failed SELECT still changes the folder that later
		// NOOP and APPEND use.
		lastSelectedFolderName = mailBoxName;

		long totalCount = theView.getSize(mailBoxName);
		if (totalCount == -1) {			// This means the folder is not found

			sendBAD(tag, "SELECT failed: Can't open mailbox " + mailBoxName + ". No such mailbox");
			return;

		}
		long nextUID = theView.getMessageCount( mailBoxName, "UIDNEXT");
		long recent = theView.getMessageCount(mailBoxName, "RECENT");
		long uidValidity = theView.getMessageCount(mailBoxName, "UIDVALIDITY");
		// updateQuota is called with RECENT and 0 only after the recent count has been read, so
		// the reply still carries the count from before that call.
		theView.updateQuota(mailBoxName, "RECENT", 0L);

		send("* FLAGS " + getSupportFlagsString(), false );
		send("* " + totalCount + " EXISTS", false);

		// UIDVALIDITY is reported only when it is positive.
		if (uidValidity > 0)
			send("* OK [UIDVALIDITY " + uidValidity + "] UID validity status", false);

		if ( nextUID >= 0 )
			send("* OK [UIDNEXT " + nextUID + "] Predicted next UID", false);

		send("* " + recent + " RECENT",false);
		send("* OK [PERMANENTFLAGS " + getSupportFlagsString() + "]", false);
		send(tag + " OK [READ-WRITE] SELECT completed", true);

		currentState = STATE_SELECTED;

	}


	/**
	 * STARTTLS is refused only when the socket was encrypted from the start. The existing socket
	 * is wrapped in server mode with the default factory; the TLS handshake takes place on the
	 * first read or write of the new streams.
	 */
	private void handleSTARTTLS(String tag, String request) throws IOException {

		if ( securityLevel == SecurityLevel.slSSL ) {

			sendBAD(tag, CONN_ALREADY_ENCRYPTED);
			return;

		}

		LoggingFW.log (10000, LOG_STR, "Starting STARTTLS");
		SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

		// Lays TLS over the connected socket with autoClose true, so closing the SSL socket also
		// closes the plain one under it.
		SSLSocket sslSocket = (SSLSocket)factory.createSocket(client, null, client.getPort(), true);
		sslSocket.setUseClientMode(false);	

		try {

			// The OK must be written through the old plain stream before the stream fields are
			// replaced; sending it after the swap would put it inside the encrypted channel the
			// client has not started yet.
			send (tag + " OK Begin TLS negotiation now", true);

			workerClientInputStream = sslSocket.getInputStream();
			workerInputReader = new BufferedReader (new InputStreamReader (workerClientInputStream));
			// Same 255-byte output buffer as the one created in runWorkerThread.
			workerOutputStream = new BufferedOutputStream(sslSocket.getOutputStream(), 255);
			securityLevel = SecurityLevel.slSTARTTLS;
			LoggingFW.log (10000, this, "STARTTLS started for " + clientIP);

		} catch ( IOException ex ) {

			LoggingFW.log (40000, this, "Unable to create reader/writer for IMAP-STARTTLS. " + ex.getMessage());
			close();
			return;

		}

	}

	/**
	 * STATUS takes the mailbox from index 2 and the items between "(" and ")". For example, A
	 * STATUS INBOX (MESSAGES UNSEEN) gives "(MESSAGES UNSEEN"; after the "(" is removed, each item
	 * goes to getMessageCount and the reply is * STATUS "INBOX" (MESSAGES 12 UNSEEN 3). Replies
	 * use token 0 as the tag.
	 */
	private void handleSTATUS (String tag, String request) throws IOException {

		if (!isCommandIssuedInCorrectState(STATE_AUTHENTICATED)) {
			sendBAD(tag, AUTHENTICATION_STATE_ERROR_DESCRIPTION);
			return;
		}

		if (!isValid(request, 3)) {

			sendBAD(tag, MISSING_ARGUMENTS);
			return;

		}

		TokenHolder tokens = new TokenHolder(request, " ", '"', false);
		String mailboxname = tokens.getTokenAt(2);
		String optionString = MatchingEngine.extract(request, "\\([^\\)]*");	// Gets everything from ( up to )

		// A missing list, or one that is only "(" after trimming, answers BAD.
		if (optionString == null || optionString.trim().length() < 2) {

			send(tokens.getTokenAt(0) + " BAD Invalid or missing options for STATUS command", true);
			return;

		}

		optionString = optionString.substring(1);				// removes ( from the first character

		TokenHolder optionTokens = new TokenHolder(optionString, " ");
		StringBuffer resultString = new StringBuffer (512);
		resultString.append("* STATUS \"" + mailboxname + "\" (");

		for (int i = 0; i < optionTokens.getTokenCount(); i++) {

			long result = theView.getMessageCount(mailboxname, optionTokens.getTokenAt(i));

			if (i == 0) {

				resultString.append(optionTokens.getTokenAt(i) + " " + result);

			} else {

				resultString.append(" " + optionTokens.getTokenAt(i) + " " + result);

			}

		}	// for

		resultString.append(")");
		send(resultString.toString(), false);
		send(tokens.getTokenAt(0) + " OK STATUS COMPLETED", true);

	}	// Function handleSTATUS()

	/**
	 * STORE needs a selected folder; UID STORE reaches the same operation through handleUID.
	 */
	private void handleSTORE(String tag, String request) throws IOException {

		if (!isCommandIssuedInCorrectState(STATE_SELECTED)) {

			sendBAD(tag, SELECTED_STATE_ERROR_DESCRIPTION);
			return;

		}

		performSTOREOperation(tag, request, false);

	}

	/**
	 * SUBSCRIBE takes the folder at index 2; a null from getQuotaRoot means success, and any other
	 * value is the NO reason.
	 */
	private void handleSUBSCRIBE(String tag, String request) throws IOException {

		if (!isCommandIssuedInCorrectState(STATE_AUTHENTICATED)) {
			sendBAD(tag, AUTHENTICATION_STATE_ERROR_DESCRIPTION);
			return;
		}

		if (!isValid(request, 3)) {

			send(tag + " BAD Invalid or missing options for CREATE command", true);
			return;

		}

		String folderName = extractFolderFromRequest(request);
		String reason = theView.getQuotaRoot(folderName);

		if (reason == null) {

			send(tag + " OK SUBSCRIBE completed", true);

		} else {

			send(tag + " NO " + reason, true);

		}

	}


	/**
	 * UID needs a selected folder and four tokens. It skips the tag and "UID", and the third token
	 * chooses FETCH, COPY, STORE or SEARCH. Any exception from these becomes a tagged BAD, and
	 * sendBAD absorbs send errors, so this method throws nothing checked.
	 */
	private void handleUID(String tag, String request) {

		if (!isCommandIssuedInCorrectState(STATE_SELECTED)) {

			sendBAD(tag, SELECTED_STATE_ERROR_DESCRIPTION);
			return;

		}

		if (!isValid(request, 4)) {

			sendBAD(tag, MISSING_ARGUMENTS);
			return;

		}

		long startTime = System.currentTimeMillis();

		try {

			// Request would be like this: "AA UID FETCH 1 (UID RFC822.SIZE FLAGS BODY.PEEK[HEADER.FIELDS (Subject)])"
			StringTokenizer st = new StringTokenizer(request, " ");
			// The tag is read again from the request so that the replies match it, even though the
			// dispatcher already passed one.
			tag = st.nextToken();
			String secondCommand = st.nextToken().toUpperCase();
			secondCommand = st.nextToken().toUpperCase();

			if (secondCommand.equals("FETCH")) {

				performFetchOperation (tag, request, true);

			} else if (secondCommand.equals("COPY")) {				

				performCOPYOperation(tag, request, true);

			} else if (secondCommand.equals("STORE")) {

				performSTOREOperation (tag, request, true);

			} else if (secondCommand.equals("SEARCH")) {

				performSEARCHOperation (tag, request, true);

			}

		} catch (Exception e) {

			String totalTime = TGlob.formatTimeWithUnits(System.currentTimeMillis() - startTime);

			LoggingFW.log(40000, LOG_STR, "Unable to perform UID operation. Command: [" + request + "]" + 
					". Total time: " + totalTime + ", IP: " + clientIP + ". Error: " + e.getMessage());

			sendBAD(tag, "Invalid argument");

		}

	}

	/**
	 * UNSUBSCRIBE takes the folder at index 2; a null from readMessage means success. Its OK text
	 * is the same as SUBSCRIBE's.
	 */
	private void handleUNSUBSCRIBE(String tag, String request) throws IOException {

		if (!isCommandIssuedInCorrectState(STATE_AUTHENTICATED)) {
			sendBAD(tag, AUTHENTICATION_STATE_ERROR_DESCRIPTION);
			return;
		}

		if (!isValid(request, 3)) {

			send(tag + " BAD Invalid or missing options for CREATE command", true);
			return;

		}

		String folderName = extractFolderFromRequest(request);
		String reason = theView.readMessage(folderName);

		if (reason == null) {

			send(tag + " OK SUBSCRIBE completed", true);

		} else {

			send(tag + " NO " + reason, true);

		}

	}


	/**
	 * Allows a command when the current state is at least the required one: selected (20) may
	 * issue LIST (10), while non-authenticated (0) may not.
	 */
	private boolean isCommandIssuedInCorrectState (int commandState) {

		if (currentState < commandState)		// Can't perform this action before logging in
			return false;

		return true;

	}

	/**
	 * Counts space-separated tokens without grouping quotes, so a quoted name that contains spaces
	 * counts as several tokens.
	 */
	private boolean isValid (String request, int expectedTokenCount) {

		// Make sure there are at least "expectedTokenCount" number of tokens

		TokenHolder tokens = new TokenHolder(request, " ");
		if (tokens.getTokenCount() >= expectedTokenCount) {

			return true;

		}

		return false;

	}

	/**
	 * The new append path passes the literal as a temporary file; both overloads clear the append
	 * markers so that the next line is parsed as a command again.
	 */
	private void performAppendOperation(String folderName, File dataFile) {

		theView.importMessages(folderName, dataFile, lastSelectedFlags);
		lastImapCommand = "";
		lastSelectedFlags = null;

	}

	/**
	 * The line-collecting append path passes the collected text, CRLFs included, to storeFlags
	 * together with the saved flags.
	 */
	private void performAppendOperation(String folderName, String data) {

		theView.storeFlags(folderName, data, lastSelectedFlags);
		lastImapCommand = "";
		lastSelectedFlags = null;

	}

	/**
	 * The range and the destination sit one token further along in the UID form. Each
	 * comma-separated element is passed to countMessages, and only the value from the last element
	 * is kept. For example, with V COPY 851:858,900 archive, the call for 900 decides OK or NO.
	 * With no elements, the result stays -1 and NO is sent.
	 */
	private void performCOPYOperation(String tag, String request, boolean withUID) throws IOException {

		// Example:
		// V COPY 851:858 archive

		TokenHolder holder = new TokenHolder(request, " ", '"', false);

		int shift = 0;
		if (withUID)
			shift = 1;

		String range = holder.getTokenAt(2 + shift);
		String mailBoxToCopy = holder.getTokenAt(3 + shift);

		mailBoxToCopy = ImapServerUtilityMethods.getInstance().removeQuotes(mailBoxToCopy.trim());

		TokenHolder ranges = new TokenHolder(range, ",");
		int result = -1;

		for (int i = 0; i < ranges.getTokenCount(); i++) {

			long[] oneRange = getUIDFromRange(ranges.getTokenAt(i));
			result = theView.countMessages(mailBoxToCopy, oneRange[0], oneRange[1], withUID);

		}

		if (result != -1) {

			if (withUID) {

				send(tag + " OK UID completed", true);

			} else {

				send(tag + " OK COPY completed", true);

			}

		} else {

			send(tag + " NO operation was not performed successfully", true);

		}

	}

	/**
	 * The range and the item list are parsed first; a null item list gives BAD. Messages for every
	 * range element are collected, and any Throwable there gives BAD. For each message, an
	 * untagged FETCH is built in OutputLines, with the content opened once and rendered item by
	 * item; seen flags, temporary-content cleanup and the tagged OK follow.
	 */
	private void performFetchOperation(
			String tag, 
			String request, 
			boolean withUID) 
					throws IOException, MessagingException {

		TokenHolder holder = new TokenHolder(request, " ", '"', false);
		LoggingFW.log(10000, LOG_STR, "Handing fetch: " + request);

		int shift = 0;
		if (withUID) {

			shift = 1;

		}

		String range = holder.getTokenAt(2 + shift);
		// Everything after the range is the item list, for example "(UID RFC822.SIZE FLAGS
		// BODY.PEEK[HEADER.FIELDS (Subject)])".
		String remainingCommand = holder.getRemainingDataAfter(2 + shift);
		CommandParser fetchParser = new CommandParser(remainingCommand);

		List<CommandOption> possibleFetchCommands = fetchParser.getCommandList();
		if (possibleFetchCommands == null) {

			send(tag + " BAD Fetch Command Not Consistant", true);
			return;

		}

		List<BodyPart3> messages = new ArrayList<BodyPart3>();
		TokenHolder ranges = new TokenHolder(range, ",");

		try {

			for (int i = 0; i < ranges.getTokenCount(); i++) {

				long[] oneRange = getUIDFromRange(ranges.getTokenAt(i));
				messages.addAll(theView.fetchMessages(oneRange[0], oneRange[1], withUID));

			}

		} catch (Throwable t) {

			LoggingFW.log(40000, this, "Unable to FETCH ranges due to " + t.getClass().getName() + 
					". Error: " + t.getMessage() + ", request: " + request);
			sendBAD (tag, INVALID_ARGUMENT);
			return;

		}

		// extra.crlf.when.peeking is added to each announced full-body size, and a value above
		// zero also writes a CRLF after the closing parenthesis; a value that is not numeric
		// throws here and handleFetch answers BAD.
		int extraCRLF = Integer.parseInt(System.getProperty("extra.crlf.when.peeking", "0"));
		// Set once a full-body item has written the closing parenthesis itself; it is declared
		// outside the message loop, so it stays set for the later messages of the same FETCH.
		boolean endingBracketHasAlreadyBeenAdded = false;
		// Set by BODY[], RFC822 or BODY items and checked only once all messages are written, when
		// it marks every fetched message Seen.
		boolean markMessageRead = false;	// Do not mark a message read if user requests RFC822.HEADER. 


		for (int msgIdx = 0; msgIdx < messages.size(); msgIdx++) {

			BodyPart3 oneMessage = messages.get(msgIdx);
			boolean isFirstToken = true;

			OutputLines lines = new OutputLines();
			// The message's getTimestamp value is written where IMAP expects the sequence number,
			// and getModified where it expects the UID.
			lines.addText("* " + oneMessage.getTimestamp() + " FETCH (");

			if (withUID) {

				lines.addText("UID " + oneMessage.getModified());
				isFirstToken = false;

			}

			byte[] messageBytes = new byte[0];
			InputStream messageInputStream = null;
			try {

				// Get the message as InputStream (if available). This is then passed to JavaMail on-demand as the stream
				// is NOT loaded in the memory.
				//
				for (int i = 0; i < possibleFetchCommands.size(); i++) {

					CommandOption oneCommand = possibleFetchCommands.get(i);
					if (oneCommand.getOption().equalsIgnoreCase("FLAGS") || 
							oneCommand.getOption().equalsIgnoreCase("UID"))
						continue;

					messageInputStream = oneMessage.openStream();
					if (messageInputStream == null) {

						messageBytes = oneMessage.readContent();

					}

					LoggingFW.log ( 10000, LOG_STR, "Reading message bytes - " + Thread.currentThread().getName() );
					break;

				}

				for (int i = 0; i < possibleFetchCommands.size(); i++) {

					CommandOption oneCommand = possibleFetchCommands.get(i);

					// messageBytes starts as an empty array, so items are skipped here only when
					// readContent has returned null and no stream exists.
					if (messageBytes == null && messageInputStream == null)
						continue;

					// Each item builds a fresh IMAPEmail that reads from the start, so a
					// restartable stream is rewound first; other streams are passed on as they
					// are.
					if (messageInputStream != null && messageInputStream instanceof RestartableInputStream) {

						((RestartableInputStream)messageInputStream).repositionToStart();

					}

					IMAPEmail parseRequest = new IMAPEmail(messageBytes, messageInputStream, oneMessage.getLength()); 

					if (oneCommand.getOption().equalsIgnoreCase("ENVELOPE")) {

						LoggingFW.log (10000, LOG_STR, "Handling ENVELOPE for: " + request);
						String envelopeString = parseRequest.getENVELOPEString();

						if (isFirstToken) {

							isFirstToken = false;
							lines.addText(envelopeString);

						} else {

							lines.addText(" " + envelopeString);

						}

						LoggingFW.log (10000, LOG_STR, "Envelope: " + envelopeString);

					} else if (oneCommand.getOption().equalsIgnoreCase("FLAGS")) {

						LoggingFW.log (10000, LOG_STR, "Handling FLAGS for: " + request);
						if (isFirstToken) {

							isFirstToken = false;
							lines.addText(oneCommand.getReturnedCommandName() + " (" + oneMessage.joinTokens() + ")");

						} else {

							lines.addText(" " + oneCommand.getReturnedCommandName() + " (" + oneMessage.joinTokens() + ")");

						}

					} else if (oneCommand.getOption().equalsIgnoreCase("INTERNALDATE")) {

						LoggingFW.log (10000, LOG_STR, "Handling INTERNALDATE for: " + request);
						if (isFirstToken) {

							isFirstToken = false;
							lines.addText(parseRequest.getINTERNALDATE());

						} else {

							lines.addText(" " + parseRequest.getINTERNALDATE());

						}

					} else if (oneCommand.getOption().equalsIgnoreCase("RFC822.SIZE")) {

						LoggingFW.log (10000, LOG_STR, "Handling RFC822.SIZE for: " + request);
						if (isFirstToken) {

							isFirstToken = false;
							lines.addText(parseRequest.getRFC822_SIZE());

						} else {

							lines.addText(" " + parseRequest.getRFC822_SIZE());

						}

					} else if (oneCommand.getOption().equalsIgnoreCase("BODY.PEEK[]") || oneCommand.getOption().equalsIgnoreCase("BODY[]") || oneCommand.getOption().equalsIgnoreCase("RFC822")) {	// BODY.PEEK[] or BODY[]

						LoggingFW.log (10000, LOG_STR, "Handling BODY.PEEK[], BODY[] or RFC822 for: " + request);
						if (oneCommand.getOption().equalsIgnoreCase("body[]") || oneCommand.getOption().equalsIgnoreCase("rfc822")) {

							markMessageRead = true;

						}

						byte[] messageByte = parseRequest.getMessageBytes();

						int totalBytes = messageByte.length;
						boolean haveToTrim = false;

						if (oneCommand.getPartialStartPos() >= 0 && oneCommand.getPartialLength() > 0) {

							// Truncate in case the requested length exceeds the actual bytes available
							int candidateBytes = oneCommand.getPartialLength();

							// If more bytes then requested exists, truncate it
							if (candidateBytes + oneCommand.getPartialStartPos() > totalBytes) {

								candidateBytes = totalBytes - oneCommand.getPartialStartPos();

							}

							if (candidateBytes > 0) {

								haveToTrim = true;
								totalBytes = candidateBytes;

							} else if (candidateBytes < 0) {

								totalBytes = 0;

							} else {

								totalBytes +=2;

							}

						}


						if (isFirstToken) {

							isFirstToken = false;
							lines.addText(oneCommand.getReturnedCommandName() + " {" + (totalBytes + extraCRLF) + "}");

						} else {

							lines.addText(" " + oneCommand.getReturnedCommandName() + " {" + (totalBytes + extraCRLF) + "}");

						}

						// Push the lines into the output stream
						send(lines.getMemBuffer(), workerOutputStream, false);

						if (totalBytes > 0) {

							if (haveToTrim) {

								int startPos = oneCommand.getPartialStartPos();
								workerOutputStream.write(messageByte, startPos, totalBytes);

							} else {

								workerOutputStream.write(messageByte);

							}

						}

						endingBracketHasAlreadyBeenAdded = true;
						// The closing parenthesis and its CRLF end this message's response here.
						// The buffered lines are cleared so that the end-of-message send does not
						// repeat what has already been written.
						send(")".getBytes (), workerOutputStream, false);
						if (extraCRLF > 0)
							workerOutputStream.write(CRLF.getBytes());

						// Optionally write one more CRLF
						boolean oneMore = System.getProperty("extra.crlf.times2.when.peeking", "false").equalsIgnoreCase("true");
						if (oneMore) {

							workerOutputStream.write(CRLF.getBytes());

						}

						workerOutputStream.flush();
						lines.clearAllLines();

						// BODY[] and RFC822 also set the seen flag at once, addressed by UID for
						// UID FETCH and by sequence number otherwise.
						if (oneCommand.getOption().equalsIgnoreCase("BODY[]") || oneCommand.getOption().equalsIgnoreCase("RFC822")) {

							List<String> flags = new ArrayList<String>();
							flags.add("seen");

							if (withUID)
								theView.fetchMessagesWithFields(oneMessage.getModified(), oneMessage.getModified(), true, flags, true, false);
							else
								theView.fetchMessagesWithFields(oneMessage.getTimestamp(), oneMessage.getTimestamp(), true, flags, false, false);

						}

					} else if (oneCommand.getOption().equalsIgnoreCase("bodystructure")) {

						// Body structure is built by parsing the bytes into a MimeMessage through
						// JavaMailWrapper and ImapBodyStructure. On any failure, an empty
						// structure is sent, and the raw content is saved to a "suspicious" file
						// named with the current millisecond count in the working directory, for
						// later inspection.
						LoggingFW.log (10000, LOG_STR, "Handling BODYSTRUCTURE for: " + request);
						String bodyStructure;
						try {

							ImapBodyStructure att = new ImapBodyStructure();
							JavaMailWrapper jmw = new JavaMailWrapper();

							MimeMessage message = jmw.createMimeMessage(parseRequest.getMessageBytes());
							att.parseMessage(message);
							bodyStructure = att.getBody(true);

						} catch (Exception ex) {

							bodyStructure = "";
							File suspiciousMessageFile = new File("suspicious" + System.currentTimeMillis() + ".eml");

							LoggingFW.log ( 40000, LOG_STR, "Body structure is Garbage. Request: " + request +
									", UID: " + oneMessage.getModified() + 
									", File name: " + suspiciousMessageFile.getAbsolutePath() + 
									", Error: " + ex.getMessage(),
									ex);

							TGlob.saveBytesToFile(suspiciousMessageFile, oneMessage.readContent());

						}

						if (isFirstToken) {

							isFirstToken = false;
							lines.addText(oneCommand.getReturnedCommandName() + " " + 
									bodyStructure);

						} else {

							lines.addText(" " + oneCommand.getReturnedCommandName() + " " + 
									bodyStructure);

						}

					} else if (oneCommand.getOption().equalsIgnoreCase("RFC822.HEADER") ||
							(oneCommand.getOption()).equalsIgnoreCase("BODY") &&
							(oneCommand.getSection().equalsIgnoreCase("HEADER"))) {

						// Header items: the header is read from the message bytes, cut to the
						// partial range and padded up to its length. For <0.100>, a 250-character
						// header becomes its first 100 characters, and a 60-character header stays
						// whole and then gets 40 spaces.
						LoggingFW.log (10000, LOG_STR, "Handling RFC822.HEADER or BODY for: " + request);

						String value = ImapServerUtilityMethods.readEmailHeader(parseRequest.getMessageBytes());
						value = truncateResultsIfNecessary(oneCommand, value);
						value = addSpacesIfNecessary(oneCommand, value);

						if (isFirstToken) {

							isFirstToken = false;
							lines.addText(oneCommand.getReturnedCommandName() + " {" + (value.length() + 0) + "}" + CRLF + value);

						} else {

							lines.addText(" " + oneCommand.getReturnedCommandName() + " {" + (value.length() + 0) + "}" + CRLF + value);

						}

					} else if (oneCommand.getOption().equalsIgnoreCase("BODY") ||
							oneCommand.getOption().equalsIgnoreCase("BODY.PEEK") ||
							oneCommand.getOption().equalsIgnoreCase("RFC822.TEXT")) {

						// Section items: getBODY picks the requested part, which is then cut to
						// the partial range and appended as a literal with its byte count. Only
						// BODY sets markMessageRead; BODY and RFC822.TEXT also set seen at once,
						// while BODY.PEEK changes no flag.
						LoggingFW.log (10000, LOG_STR, "Handling BODY, BODY.PEEK or RFC822.TEXT for: " + request);
						if (oneCommand.getOption().equalsIgnoreCase("body")) {

							markMessageRead = true;

						}

						byte[] memBuf = parseRequest.getBODY(oneCommand);
						memBuf = truncateResultsIfNecessary(oneCommand, memBuf);

						if (isFirstToken) {

							isFirstToken = false;
							lines.addText(oneCommand.getReturnedCommandName() + " {" + (memBuf.length + 0) + "}" + CRLF);
							lines.addBytes(memBuf);

						} else {

							lines.addText(" " + oneCommand.getReturnedCommandName() + " {" + (memBuf.length + 0) + "}" + CRLF);
							lines.addBytes(memBuf);

						}

						// Handle "Set Seen Flag"
						if (oneCommand.getOption().equalsIgnoreCase("BODY") || 
								oneCommand.getOption().equalsIgnoreCase("RFC822.TEXT")) {

							List<String> flags = new ArrayList<String>();
							flags.add("seen");

							if (withUID)
								theView.fetchMessagesWithFields(oneMessage.getModified(), oneMessage.getModified(), true, flags, true, false);
							else
								theView.fetchMessagesWithFields(oneMessage.getTimestamp(), oneMessage.getTimestamp(), true, flags, false, false);

						}

					} else if (oneCommand.getOption().equalsIgnoreCase("UID")) {	// Response must include UID

						// Under UID FETCH the UID was already written at the start of the
						// response, so an explicit UID item adds it only to a plain FETCH.
						LoggingFW.log (10000, LOG_STR, "Handling UID for: " + request);
						if (!withUID) {

							if (isFirstToken) {

								isFirstToken = false;
								lines.addText(oneCommand.getReturnedCommandName() + " " + oneMessage.getModified());

							} else {

								lines.addText(" " + oneCommand.getReturnedCommandName() + " " + oneMessage.getModified());

							}

						}

					}	// Else if block

				}	// For loop

			} finally {	// Try block

				// The stream is closed after all items of this message, even when an item throws.
				if (messageInputStream != null)
					messageInputStream.close();

			}

			if (!endingBracketHasAlreadyBeenAdded)
				lines.addText(")");

			byte[] memBufBytes = lines.getMemBuffer();
			// The limit of 512 applies only to the copy in the command log; the whole buffer is
			// written, followed by CRLF.
			if (memBufBytes.length > 0)		// Must have data to send
				send(memBufBytes, workerOutputStream, false, 512, true);

		}

		// Once all responses are out, each fetched message is marked Seen by sequence number if
		// any item required it, and its temporary content is deleted either way.
		for (int i = 0; i < messages.size(); i++) {

			BodyPart3 oneMessage = messages.get(i);
			List<String> flags = new ArrayList<String>();
			flags.add("Seen");

			if (markMessageRead) {		// Don't mark message read if user only requested header

				theView.fetchMessagesWithFields(oneMessage.getTimestamp(), oneMessage.getTimestamp(), true, flags, false, false);

			}

			oneMessage.deleteIfTemporary();

		}

		LoggingFW.log ( 10000, LOG_STR, "About to send OK for: " + request);
		if (withUID) {

			send(tag + " OK UID FETCH completed", true);

		} else {

			send(tag + " OK FETCH completed", true);

		}

		LoggingFW.log ( 10000, LOG_STR, "Done fetching - " + Thread.currentThread().getName() );

	}

	/**
	 * SEARCH needs a selected folder and three tokens, and splits without quote grouping. With
	 * CHARSET, the charset is the next token and the criteria follow it, so A UID SEARCH CHARSET
	 * UTF-8 TEXT x gives "TEXT x". Results are joined with spaces; when there are none, only the
	 * tagged OK is sent.
	 */
	private void performSEARCHOperation(String tag, String request, boolean withUID) throws IOException {

		if (!isCommandIssuedInCorrectState(STATE_SELECTED)) {
			sendBAD(tag, SELECTED_STATE_ERROR_DESCRIPTION);
			return;
		}

		if (!isValid(request, 3)) { 

			sendBAD (tag, MISSING_ARGUMENTS);
			return;

		}

		int shift = 0;
		if (withUID)
			shift = 1;

		// i.e. request would be X000 SEARCH OR SUBJECT "report" SUBJECT "lunch" UNSEEN
		TokenHolder tokens = new TokenHolder(request, " ");
		String searchString = "";
		String charSet = "";

		if (tokens.getTokenAt(2 + shift).equalsIgnoreCase("charset")) {

			charSet = tokens.getTokenAt(3 + shift);
			searchString = tokens.getRemainingDataAfter(3 + shift);

		} else {

			searchString = tokens.getRemainingDataAfter(1 + shift);

		}

		long[] results = theView.search(charSet, new SearchCriteria(searchString), withUID);

		StringBuffer finalResult = new StringBuffer();
		if (results == null || results.length == 0) {

			finalResult.append(" ");

		} else {

			for (int i = 0; i < results.length; i++){

				finalResult.append(" " + results[i]);

			}

			send("* SEARCH" + finalResult.toString(), false);

		}

		if (withUID) {

			send(tag + " OK UID completed", true);

		} else {

			send(tag + " OK SEARCH completed", true);

		}

	}

	/**
	 * The option token's first character chooses the mode: "-" removes the flags, "+" or anything
	 * else (plain FLAGS too) adds them. For VA UID STORE 1539747:1539747 +FLAGS (\Seen), the shift
	 * is 1, the range is token 3, the option is token 4 and the flags are "(\Seen)".
	 */
	private void performSTOREOperation(String tag, String request, boolean withUID) throws IOException {

		// Example request: VA UID STORE 1539747:1539747 +FLAGS (\Seen)

		TokenHolder holder = new TokenHolder(request, " ", '"', false);

		String range = "";

		int shift = 0;
		if (withUID) {

			shift = 1;

		}

		range = holder.getTokenAt(2 + shift);

		String optionRequested = "";
		optionRequested = holder.getTokenAt(3 + shift);

		String flagWork = optionRequested.substring(0, 1);
		String flags = "";

		flags = holder.getRemainingDataAfter(3 + shift);

		List<BodyPart3> messageHolder = new ArrayList<BodyPart3>();
		TokenHolder ranges = new TokenHolder(range, ",");
		List<String> givenFlags = ImapRequestParser.parseFlags(flags);
		boolean returnAffected = false;

		// Untagged FETCH replies are sent only for exactly +FLAGS or -FLAGS; .SILENT variants and
		// plain FLAGS return only the tagged line.
		if (optionRequested.equalsIgnoreCase("+FLAGS") || 
				optionRequested.equalsIgnoreCase("-FLAGS")) {

			returnAffected = true;

		}

		for (int i = 0; i < ranges.getTokenCount(); i++) {

			long[] oneRange = getUIDFromRange(ranges.getTokenAt(i));

			if (flagWork.equals("+")) {

				messageHolder.addAll(theView.fetchMessagesWithFields(
						oneRange[0],
						oneRange[1],
						true, 
						givenFlags, 
						withUID,
						returnAffected));

			} else if (flagWork.equals("-")) {

				messageHolder.addAll(theView.fetchMessagesWithFields(
						oneRange[0],
						oneRange[1],
						false, 
						givenFlags, 
						withUID,
						returnAffected));

			} else { 

				messageHolder.addAll(theView.fetchMessagesWithFields(
						oneRange[0], 
						oneRange[1],
						true,
						givenFlags, 
						withUID,
						returnAffected));

			}

		}

		// Each message the store returns is reported with its flag list, and also with its UID in
		// the UID form.
		if (returnAffected) {

			for (int i = 0; i < messageHolder.size(); i++) {

				BodyPart3 oneHolder = messageHolder.get(i);

				if (withUID) {

					send("* " + oneHolder.getTimestamp() + " FETCH (FLAGS (" +  oneHolder.joinTokens() 
							+ ") UID " + oneHolder.getModified() + ")", false);

				} else {

					send("* " + oneHolder.getTimestamp() + " FETCH (FLAGS (" +  oneHolder.joinTokens() + "))", false);

				}

			}

		}

		if (withUID) {

			send(tag + " OK UID completed", true);

		} else {

			send(tag + " OK STORE completed", true);
		}

	}

	/**
	 * Main loop for a client connection that uses the IMAP protocol.
	 */
	private void processCommands() {

		// Runs one session: it sends the greeting, then loops reading either an APPEND literal or
		// a command line until the client closes, LOGOUT returns true, or an exception ends it.
		// The streams and the socket are closed afterwards, and the duration is logged.
		String request =    "";
		String command = "";
		String tag = "";

		long startTime = System.currentTimeMillis();
		ImapCommandLogger.getInstance().
		fromClient(getFormattedLcid() + 
				" ************** New Connection from: " + 
				clientIP + ":" + client.getLocalPort() +
				" ************** ");

		try {

			send("* OK Velronia IMAP4rev1 server ready " + TGlob.formatDate(System.currentTimeMillis()), true);

		} catch (SSLException se) {

			// An SSLException on the greeting means the client spoke plain text to an encrypted
			// port; with auto.block.ip.on.imap.server on, its IP is registered for delayed
			// blocking.
			boolean autoBlackList = System.getProperty("auto.block.ip.on.imap.server", "false").equalsIgnoreCase("true");
			if (autoBlackList) {

				AttackerIP.getInstance().addDelayedAttacker(clientIP, AttackerIP.AttackerType.atImapPlainOnSSLPort);

				LoggingFW.log (20000, this, "Plain communication detected on an SSL socket for secure IMAP. ClientIP: " + clientIP + " Error: " + 
						se.getMessage() + ". This IP will get blocked if this behavior continues.");

			} else {

				LoggingFW.log (40000, this, "Plain communication detected on an SSL socket. Error: " + se.getMessage());

			}

		} catch ( IOException ex ) {

			LoggingFW.log (40000, LOG_STR, ex.getMessage(), ex);

		}

		String forceful = "";
		StringBuffer appendCommandData = new StringBuffer();

		// Read the email and process it
		try {

			while (true) {

				// The property is read again on every pass, so a change takes effect in the middle
				// of a session.
				boolean useNewAppendLogic = System.getProperty("new.imap.append.logic", "true").equals("true");
				// New append path: exactly dataToRecieve bytes are read from the raw stream into a
				// temporary file. A short read is logged and not stored. The line after the
				// literal is expected to be empty. OK is sent with the saved tag either way, and
				// the file and the count are cleared.
				if (useNewAppendLogic && lastImapCommand.equalsIgnoreCase("append") && dataToRecieve > 0) {

					File tempFile = TempFileManager.getInstance().createTempFile();
					TGlob.inputStreamToFile(tempFile, dataToRecieve, workerClientInputStream);
					if (tempFile.length() != dataToRecieve) {

						LoggingFW.log (30000, this, "New incoming data for APPEND is less than expected. Expected: " + dataToRecieve + 
								", actual: " + tempFile.length() + ". Skipping append.");

					} else {

						performAppendOperation(lastSelectedFolderName, tempFile);
						LoggingFW.log (10000, LOG_STR, "Successfully appended " + tempFile.length() + " bytes to " + lastSelectedFolderName);

					}

					// Throw away last line
					String crlf = workerInputReader.readLine();

					// A blank line should be expected AFTER the data
					if (crlf == null || !crlf.isEmpty()) {

						if (crlf == null) {

							LoggingFW.log (30000, this, "Unable to get a blank line AFTER append. Data is null");

						} else {

							LoggingFW.log (30000, this, "Unable to get a blank line AFTER append. Length: " + crlf.length() + "[" + crlf + "]");

						}

					}

					send(lastTag + " OK append completed", true);
					tempFile.delete();
					dataToRecieve = 0;

				} else {

					// A null line means the client closed the connection, which ends the loop.
					request = workerInputReader.readLine();

					if (request == null)
						break;

					// close is called on the store before every command line is handled.
					if (theView != null) {

						// May not exist in some cases
						theView.close();

					}

					// Lines that contain " login " are hidden in the general log, and the command
					// log below masks the password.
					LoggingFW.log (10000, LOG_STR, "CLIENT -->: " + (request.toLowerCase().indexOf(" login ") >= 0 ? "[LOGIN command hidden]" : request));

					// Line-collecting append path: each line is stored with CRLF added until the
					// total reaches dataToRecieve+2. For {12} and the line "Hello World!", 12+2=14
					// reaches 14 and the append runs. Lengths count characters, not bytes.
					if (lastImapCommand.equalsIgnoreCase("append")) {

						// Appending into one line - assumes the client uses CRLF
						appendCommandData.append(request + CRLF);

						// totalBytesRead should be dataToRecieve + 2. This 2 bytes come from CRLF that we are adding to the request.
						// This allows us to distinguish between a blank line submitted by the user vs CRLF for end of command
						int appendDataLen = appendCommandData.length();
						if (appendDataLen >= dataToRecieve + 2) {

							performAppendOperation(lastSelectedFolderName, appendCommandData.toString());
							send(lastTag + " OK append completed", true);
							appendCommandData.setLength(0);

						}

					} else {		// lastImapCommand is not APPEND

						// The tag and the command are the first two whitespace tokens; a one-token
						// line sets only the command, and the tag keeps its earlier value.
						StringTokenizer st = new StringTokenizer(request);
						if (st.countTokens() >= 2) {
							tag = st.nextToken();
							command = st.nextToken().toUpperCase();

						} else if (st.countTokens() == 1){

							command = st.nextToken().toUpperCase();

						}

						if (request.toLowerCase().indexOf(" login ") >= 0) {

							String hiddenPwd = "";
							TokenHolder tokens = new TokenHolder(request, " ", '"', true);

							// Rebuilds the login line with the final token, the password, replaced
							// by xxxxxx for the command log.
							for (int i = 0; i < tokens.getTokenCount(); i++) {

								if ( i == tokens.getTokenCount() - 1 ) {

									hiddenPwd += "xxxxxx";

								} else {

									hiddenPwd += tokens.getTokenAt(i) + " ";

								}

							}

							ImapCommandLogger.getInstance().fromClient( getFormattedLcid() + " C --> " + hiddenPwd );

						} else {

							ImapCommandLogger.getInstance().fromClient( getFormattedLcid() + " C --> " + request );

						}

						// Only a LOGOUT that passes its checks returns true and ends the loop.
						if (processCommands(workerOutputStream, request, command, tag)) 
							break;

					}

				}	// Else new append logic

			}	// While(true)

		} catch (SocketTimeoutException sto) {

			// A read timeout sends BYE before closing, and the closing log line is marked as
			// forced.
			try {

				send("* BYE " + theView.getNamespace(false) + " Server logging out", false);

			} catch (IOException e) {

				LoggingFW.log(40000, this, "Unable to send the BYE command to the client after timeout. " + e.getMessage());

			}

			LoggingFW.log ( 10000, this, "Forcefully terminating client connection from IP: " + clientIP );
			forceful = "[FORCED: " + sto.getMessage() + "] ";

		} catch (Exception ex) {

			LoggingFW.log (
					10000, 
					LOG_STR, 
					"Error occurred in processing. Terminating client connection. " + ex.getMessage(), 
					ex);

		}

		try {

			// The output stream is closed first, which flushes any buffered reply; errors are
			// ignored because the socket is closed next.
			workerOutputStream.close();
			workerInputReader.close();

		} catch (IOException e) {
			// Ignore
		}

		close();
		long endTime = System.currentTimeMillis() - startTime;
		ImapCommandLogger.getInstance().
		fromClient(getFormattedLcid() + " ~~~~~~~~~~~~~~ Connection closed: " + 
				forceful + clientIP + 
				" (" + endTime + " ms)~~~~~~~~~~~~~~ ");

	}

	// SelectedFolder is only used for DEBUGGING INBOX
	private boolean processCommands ( OutputStream out, String request, String command, String tag) throws IOException {

		// Sends each command to its handler by its upper-cased name; a true return ends the
		// session. IDLE is accepted only while imap.idle.enabled is true, otherwise it falls
		// through to BAD like any unknown command. A MessagingException from FETCH still gets a
		// tagged OK so that the client is not left waiting.
		if ( lastSelectedFolderName != null && lastSelectedFolderName.equalsIgnoreCase("inbox")) {

			LoggingFW.log (10000, IMAP_FOR_INBOX, "[" + mylcid + "] C --> " + (command.equals("LOGIN") ? "[LOGIN command hidden]" : request));

		}

		//==========================================================

		if (command.equals("CAPABILITY")) {

			handleCAPABILITY(tag, request);
			return false;

		} else if (command.equals("STARTTLS")) {

			handleSTARTTLS(tag, request);
			return false;

		} else if (command.equals("NOOP")) {

			handleNOOP(tag, request);
			return false;

		} else if (command.equals("LOGOUT")) {

			return handleLOGOUT(tag, request);

		} else if (command.equals("LOGIN")) {

			handleLOGIN(tag, request);
			return false;

		} else if (command.equals("AUTHENTICATE")) {

			handleAUTHENTICATE(tag, request);
			return false;

		} else if (command.equals("SELECT")) {

			handleSELECT(tag, request);
			return false;

		} else if (command.equals("EXAMINE")) {

			handleEXAMINE(tag, request);
			return false;

		} else if (command.equals("CREATE")) {

			handleCREATE(tag, request);
			return false;

		} else if (command.equals("DELETE")) {

			handleDELETE(tag, request);
			return false;

		} else if (command.equals("RENAME")) {

			handleRENAME(tag, request);
			return false;

		} else if (command.equals("SUBSCRIBE")) {

			handleSUBSCRIBE(tag, request);
			return false;

		} else if (command.equals("UNSUBSCRIBE")) {

			handleUNSUBSCRIBE(tag, request);
			return false;

		} else if (command.equals("LIST")) {

			handleLIST(tag, request);
			return false;

		} else if (command.equals("LSUB")) {

			handleLSUB(tag, request);
			return false;

		} else if (command.equals("STATUS")) {

			handleSTATUS(tag, request);
			return false;

		} else if (command.equals("APPEND")) {

			handleAPPEND(tag, request);
			return false;

		} else if (command.equals("UID")) {

			handleUID(tag, request);
			return false;

		} else if (command.equals("CHECK")) {

			handleCHECK(tag, request);
			return false;

		} else if (command.equals("CLOSE")) {

			handleCLOSE(tag, request);
			return false;

		} else if (command.equals("SEARCH")) {

			handleSEARCH(tag, request);
			return false;

		} else if (command.equals("FETCH")) {

			try {

				handleFetch(tag, request);

			} catch (MessagingException me) {

				LoggingFW.log(40000, me, "Unable to fetch this message");
				send(tag + " OK Fetch Completed", true);	// Send a tag back

			}

			return false;

		} else if (command.equals("STORE")) {

			handleSTORE(tag, request);
			return false;

		} else if (command.equals("COPY")) {

			handleCOPY(tag, request);
			return false;

		} else if (command.equals("EXPUNGE")) {

			handleEXPUNGE(tag, request);
			return false;

		} else if (System.getProperty("imap.idle.enabled", "true").equalsIgnoreCase("true") && command.equals("IDLE")) {

			handleIDLE(tag, request);
			return false;

		} else if (command.equals("DONE")) {

			handleDONE();
			return false;

		} else {

			// Unknown command
			sendBAD(tag, INVALID_COMMAND);
			return false;

		}

	}

	private void runWorkerThread () {

		// The client IP is set here before any logging or blocking check uses it.
		clientIP = client.getInetAddress().getHostAddress();

		// A blocked IP is disconnected at once, without a greeting.
		if (AttackerIP.getInstance().isAttacker(clientIP)) {

			close();
			return;

		}

		Thread.currentThread().setName("IMAP-" + lcid + " - " + clientIP);

		try {

			workerClientInputStream = client.getInputStream();
			workerInputReader = new BufferedReader (new InputStreamReader (workerClientInputStream));
			// Replies go through a 255-byte buffer, so nothing reaches the client until a flush, a
			// full buffer or a close.
			workerOutputStream = new BufferedOutputStream(client.getOutputStream(), 255);

		} catch (IOException ex) {

			LoggingFW.log (40000, LOG_STR, "Unable to create reader/writer for incoming email. " , ex);
			close();
			return;

		}

		// After the session ends, expunge is called on the store and the reference is dropped.
		processCommands();
		if (theView != null) {

			theView.expunge();
			theView = null;

		}

	}

	private int send(byte[] buffer, OutputStream out, boolean doFlush) throws IOException {

		// Default form: nothing is cut in the log copy, and CRLF is always appended.
		return send(buffer, out, doFlush, -1, true);

	}

	/**
	 * Writes the buffer and, when asked, a CRLF, then flushes if doFlush is set. The log copy is
	 * decoded as UTF-8 and, above maxSize characters, is cut with a note of the original length.
	 * The return value is the buffer length plus 2 whether or not CRLF was written.
	 */
	private int send(byte[] buffer, OutputStream out, boolean doFlush, int maxSize, boolean addExtraCRLF) throws IOException {

		String tBuf = new String(buffer, "UTF-8");

		if (maxSize > 0)	{

			if (tBuf.length() > maxSize) {

				int originalLength = tBuf.length();
				tBuf = tBuf.substring(0, maxSize) + "... Truncated. Original length: " + originalLength;

			}

		}

		ImapCommandLogger.getInstance().toClient(getFormattedLcid() + " S <-- " + tBuf);

		int bufferLength = buffer.length;
		// A buffer that already ends in a newline still gets the CRLF; the log entry notes it.
		if (bufferLength > 2 && buffer[bufferLength - 1] == '\n')
			LoggingFW.log (30000, this, "Buffer already has a NEW LINE. ");

		out.write(buffer);

		if (addExtraCRLF)
			out.write(CRLF.getBytes());

		if (doFlush)
			out.flush();

		return buffer.length + 2;

	}

	private int send(String msg, boolean doFlush) throws IOException {

		if ( lastSelectedFolderName != null && lastSelectedFolderName.equalsIgnoreCase("inbox")) {

			LoggingFW.log (10000, IMAP_FOR_INBOX, "[" + mylcid + "] S <-- " + msg);

		}

		// getBytes() here uses the platform's default charset.
		return send(msg.getBytes(), workerOutputStream, doFlush);

	}


	/**
	 * Send errors are logged and absorbed, so callers such as the state checks need no exception
	 * handling.
	 */
	private void sendBAD(String tag, String reason) {

		try {

			send(tag + " BAD " + reason, true);

		} catch (IOException ex) {

			LoggingFW.log (40000, LOG_STR, ex.getMessage(), ex);

		}

	}

	/**
	 * Splits the text with TGlob.breakLines and sends each piece with its own CRLF; the returned
	 * size sums each send's length plus 2.
	 */
	private int sendLines(String lines, boolean doFlush) throws IOException {

		int size = 0;
		String[] brokenLines = TGlob.breakLines(lines);
		for (String line:brokenLines) {

			size += send(line, doFlush);

		}

		return size;

	}

	/**
	 * Starts one thread per connection. The counter goes up before the work and down after it, and
	 * because every Throwable from runWorkerThread is caught, the decrement always runs.
	 */
	public void startWorking() {

		Runnable task = new Runnable () {

			public void run() {

				synchronized (acMutex) {

					activeConnections ++;

				}

				try {

					runWorkerThread();

				} catch (Throwable t) {

					LoggingFW.log(10000, LOG_STR, "Generic error occurred in IMAP Worker Thread: " + t.getMessage() );

				}

				synchronized (acMutex) {

					activeConnections --;

				}

			}

		};

		new Thread (task).start();

	}

	/**
	 * Applies a partial range <start.length> to bytes; null becomes empty. For 1000 bytes,
	 * <100.50> gives offsets 100 to 149, <990.50> gives 990 to 999, <0.5000> gives everything and
	 * <1200.50> gives nothing.
	 */
	private byte[] truncateResultsIfNecessary(CommandOption oneCommand, byte[] value) throws IOException {

		// X FETCH 133 (BODY.PEEK[HEADER.FIELDS (X-Priority) ])
		if (value == null)
			return "".getBytes();

		// Without a partial range, or with empty data, the bytes come back unchanged.
		if (value.length > 0 && 
				oneCommand.getPartialStartPos() >= 0 && 
				oneCommand.getPartialLength() > 0) {

			int startPos = oneCommand.getPartialStartPos();
			int length = oneCommand.getPartialLength();
			int actualDataLength = value.length;

			// If more bytes then requested exists, truncate it
			if (startPos + length > actualDataLength) {

				// Reset the value back to original
				if (startPos == 0) {

					return value;


				} else if (startPos >= actualDataLength) {

					return "".getBytes();

				} else {

					return Arrays.copyOfRange(value, startPos, actualDataLength);

				}

			} else {

				return Arrays.copyOfRange(value, startPos, startPos + length);

			}

		} 

		// Nothing to truncate
		return value;

	}

	/**
	 * The same partial-range rule for text: for "Subject: hi", <3.4> gives "ject", and a range
	 * that starts at 0 and runs past the end returns the whole string.
	 */
	private String truncateResultsIfNecessary(CommandOption oneCommand, String value) throws IOException {

		if (value.length() > 0 && 
				oneCommand.getPartialStartPos() >= 0 && 
				oneCommand.getPartialLength() > 0) {

			int startPos = oneCommand.getPartialStartPos();
			int length = oneCommand.getPartialLength();

			// If more bytes then requested exists, truncate it
			if (startPos + length > value.length()) {

				// Reset the value back to original
				if (startPos == 0) {

					return value;


				} else {

					return value.substring(startPos);

				}

			} else {

				return value.substring(startPos, startPos + length);

			}



		} 

		// Nothing to truncate
		return value;


	}

}
