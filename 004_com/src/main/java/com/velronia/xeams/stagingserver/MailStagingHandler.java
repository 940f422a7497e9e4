/*
 * Handles staging-server SMTP slave events by borrowing a pooled database connection, parsing the
 * message's header block and reading its X-LCID header. It uses that ID to query mail-log records,
 * locate the stored message file and add status flags to it. It may then raise a forgery alert,
 * but only for the HTTP-proxy path, when no X-SM_Proxy header is present, neither address is the
 * admin address and neither address is in a local domain. Both listener callbacks release the
 * connection in a finally block.
 */
package com.velronia.xeams.stagingserver;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.SmtpSlaveListener;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.xeams.alerts.ForgeryAlertNotifier;
import com.velronia.xeams.bean.MessageFileHolder;
import com.velronia.xeams.bean.MessageReason;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.db.ExMAILLOG;
import com.velronia.xeams.db.DefaultRecord;

import java.sql.Connection;
import java.sql.SQLException;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import unnamed.StringDecoder;

public class MailStagingHandler implements SmtpSlaveListener {
	
    /**
     * Returns early when either address is null or blank, when the disable.forgery.alerts property
     * matches, or when either address belongs to a local domain, so alerts go out only for mail
     * between two non-local addresses.
     */
    private void sendForgeryAlert(String sender, String recipient, 
			String subject, String headerBlock) {

		if ( sender == null || sender.trim().isEmpty() ) {
			return;
		}
		
		if ( recipient == null || recipient.trim().isEmpty() ) {
			return;
		}
		
		String x = System.getProperty("disable.forgery.alerts", "false");
		if ( x.equals(StringDecoder.decode("")) ) {
			return; 
		}
		
		boolean cRecipient = RelayPermissionChecker.getInstance().isLocalDomain(recipient);
		boolean cSender = RelayPermissionChecker.getInstance().isLocalDomain(sender);
		if ( cRecipient || cSender ) {
			return;
		}
		ForgeryAlertNotifier.getInstance().notifyForgery(sender, recipient, subject, headerBlock);		
	}
    
	private MessageFileHolder findMessageFile(Connection conn, String[] iLcids ) {
		
		
		// Only the first X-LCID value is used to build the query; any further values are ignored.
		String query = StringDecoder.decode("") + iLcids[0];
		DefaultRecord dRecord = new DefaultRecord(conn);
		try {
			LoggingFW.log(10000, this, StringDecoder.decode("") + query);
			int nRows = dRecord.loadWhere( query);
			// Each row needs a LOCALFILENAME and a MSGTYPE. MSGTYPE picks location 0 or 2 when it
			// matches a folder name, and 1 otherwise. The first such row returns, with location 6
			// if the file is not found at its chosen location.
			for ( int i=0; i<nRows; i++ ) {
				ExMAILLOG log = dRecord.getCurrent();
				if ( log.getLOCALFILENAME() != null ) {
					String folderName = log.getMSGTYPE();
					if ( folderName != null ) {
						int nLocation = 0;
						if ( folderName.equalsIgnoreCase("") ) {
							nLocation = 0;
						} else if ( folderName.equalsIgnoreCase("") ) {
							nLocation = 2;
						} else {
							nLocation = 1;
						}
						try {
							MessageFileHolder fHolder = new MessageFileHolder(log.getLOCALFILENAME(), nLocation, true);
							if ( fHolder.fileExists() ) {
								return fHolder;
							} else {
								return new MessageFileHolder(log.getLOCALFILENAME(), 6, true);
							}
						} catch (VelroniaException cnf ) {
							// Do nothing. So try the next one
						}
					}
					dRecord.movePrevious();
				} 
			}
		} catch (SQLException sqlE) {
			LoggingFW.log(40000, this, sqlE.getMessage(), sqlE);
		}
		// Null is also returned on SQLException or when no row has both fields set; callers must
		// check for null.
		return null; // File not found !!
		
	}
	
	private void processMessage(Connection conn, String srcFile, MailMessage2 mmOut, 
			String originalFrom, String originalTo, String xsmProxy,boolean httpProxy, boolean forwardRuleApplied, boolean replyAllRuleApplied) {
		if (mmOut == null){
			return ;
		}
		
		// The passed srcFile is discarded; the message's own header block is parsed here and later
		// sent as the alert's header text.
		srcFile = mmOut.getHeaderBlock();
		
		try {
			
			InternetHeaders headers = new InternetHeaders(TGlob.strToInputStream(srcFile));
			String[] iLcids = headers.getHeader("X-LCID");
			if ( iLcids == null || iLcids.length <= 0 ) {
				return;
			}
			// Mark the message file with the status flags
			MessageFileHolder fh = this.findMessageFile(conn, iLcids);
			if ( fh != null && fh.fileExists() ) {
				// Update the reason
				int flag = 0;
				// Example: httpProxy true with the forward rule gives 16 | 0x40 = 80; adding the
				// reply-all rule gives 80 | 0x1000 = 4176. Without httpProxy the base is 32.
				if ( httpProxy ) {
					flag  =  16;
				} else {
					flag = 32;
				}
				
				if ( forwardRuleApplied ) {
					flag = flag | 0x40;
				}
				
				if ( replyAllRuleApplied ) {
					flag = flag | 0x1000;
				}
				
				// The same flag is added once with each boolean value of the last argument.
				new MessageReason().addStatusFlag(fh.getTheFile().getAbsolutePath(), flag, true);
				new MessageReason().addStatusFlag(fh.getTheFile().getAbsolutePath(), flag, false);
			}

			
			// The xsmProxy argument is overwritten; getHeader returns null only when the message
			// has no X-SM_Proxy header, which is the only case that reaches the alert.
			xsmProxy = headers.getHeader("X-SM_Proxy", "");
			
			
			
			String adminEmailAddress = AppConfig.getInstance().getAdminEmail();
			if (adminEmailAddress.equalsIgnoreCase(originalFrom) || adminEmailAddress.equalsIgnoreCase(originalTo)) {
				return ;
			}
			
			// Calls from onSlaveEvent pass httpProxy false, so they only flag the file with 32 and
			// never alert.
			if (!httpProxy) {
				return ;
			}
			if (originalTo == null || originalTo.isEmpty()) {
				return;
			}

			if (xsmProxy != null) {
				return ;
			}
			
			// Forgery check now needed		
			sendForgeryAlert(originalFrom, originalTo, 
					headers.getHeader("Subject", " "), srcFile);
	
			return ;

		} catch (javax.mail.MessagingException e) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
		}
    }

    @Override
    public void onSlaveEvent(String result, MailMessage2 msg, String from, String to, String proxy) {

		// A connection is released only if one was obtained; any Throwable from processing is
		// logged, not rethrown.
		Connection conn;
		try {
			conn = ConnectionPool.getInstance().getConnection();
			try {
				processMessage(conn, result, msg, from, to, proxy, false, false, false);
			} catch (Throwable sqlE) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + sqlE.getMessage());
			} finally {
				ConnectionPool.getInstance().release(conn);
			}
		} catch (SQLException e1) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e1.getMessage());
			
		}
    }
	/**
	 * Looks for the message file matching the ID set on the X-LCID header
	 * and adds the status flags to it.
	 * @param result replaced by the header block of the message
	 * @param msg the message whose header block is examined
	 * @param from the original sender
	 * @param to the original recipient
	 * @param forwardRuleApplied boolean
	 * @param replyAllRuleApplied boolean
	 */
    @Override
    public void onSlaveEventFlagged(String result, MailMessage2 msg, String from, String to, boolean forwardRuleApplied, boolean replyAllRuleApplied) {

		Connection conn;
		try {
			conn = ConnectionPool.getInstance().getConnection();
			try {
				processMessage(conn, result, msg, from, to, null, true, forwardRuleApplied, replyAllRuleApplied);
			} catch (Throwable sqlE) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + sqlE.getMessage());

			} finally {
				ConnectionPool.getInstance().release(conn);
			}
		} catch (SQLException e1) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e1.getMessage());
		}
    }
}
