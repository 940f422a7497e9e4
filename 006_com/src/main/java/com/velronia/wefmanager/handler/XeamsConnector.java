/*
 * Serves a binary mail-scanning exchange for allowed clients, or a license reply otherwise.
 * handle() first rejects clients that are neither local nor listed in XeamsIP with a 401. Requests
 * with an octet-stream Content-type go to processUpload. It reads a UTF XML header naming the
 * sender IP, sender and recipients, then a length and the message bytes into a temp file. It fills
 * in a missing sender or recipients from the message headers, checks the license, scans the file
 * with MailFilter and writes back a UTF XML reply, optionally followed by a result file. The
 * fields senderIp, sender and recipients are shared state, so parseRequestParams must run before
 * parseEmailHeaders and before the license check.
 */
package com.velronia.wefmanager.handler;

import com.velronia.ajaxfe.audit.Auditor;
import org.apache.tomcat.util.http.fileupload.impl.InvalidContentTypeException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.lookup.XmlBuilder;
import com.velronia.commons.util.lookup.XmlConfig;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.VersionManager;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.filter.MailFilter;
import com.velronia.wefmanager.filter.ScanResult;
import com.velronia.wefmanager.util.LicenseChecker;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.InternetHeaders;
import javax.servlet.ServletInputStream;

import unnamed.StringDecoder;

public class XeamsConnector extends BaseRequestHandler {

	public static final String MULTIPART = "multipart/";
	public static final String MULTIPART_MIXED = "multipart/mixed";
	public static final String MULTIPART_FORM_DATA = "multipart/form-data";
	public static final String OCTET_STREAM = "application/octet-stream";
	public static final String LOG_STR = "XeamsConnector";
	public static final String CONTENT_TYPE = "Content-type";

	/**
	 * Set during each upload by parseRequestParams, may be overwritten by parseEmailHeaders, and
	 * then read by the license check.
	 */
	private String senderIp;
	private String sender;
	private List<String> recipients;

	@Override
	public boolean handle() {
		try {
			// Eliminate requests by unauthorized clients
			if (!isIpAllowed()) {
				LoggingFW.log(20000, this, StringDecoder.d("") + ClientIpResolver.getClientIp(request));
				send401();
				return true;
			}

			String ct = request.getHeader(XeamsConnector.CONTENT_TYPE);
			// Only a Content-type starting with application/octet-stream counts as an upload; a
			// missing header or any other type, multipart included, gets the license reply.
			if (ct != null && ct.startsWith(XeamsConnector.OCTET_STREAM)) {
				XeamsConnResult cr;
				cr = processUpload();
				// Only completed exchanges are audited; failures have already been logged inside
				// processUpload.
				if (cr.completed) {
					Auditor.getInstance().log(request, 21, StringDecoder.d("") + FileUtil.formatSize(cr.bytesReceived) + StringDecoder.d("") + FileUtil.formatSize(cr.bytesSent));
				}
			} else {
				// Display licensing information
				displayLicenseResult();
			}
		} catch (InvalidContentTypeException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		return true;
	}

	/** Return true if the client is local or listed in the XeamsIP setting */
	private boolean isIpAllowed() {
		boolean allowed = false;

		final String STR_ALLOWED = AppConfig.getInstance().getStringValue("XeamsIP");
		// An unset or empty XeamsIP denies every client, local ones too, because this test comes
		// before the local-address check.
		if (STR_ALLOWED == null || STR_ALLOWED.isEmpty()) {
			return allowed;
		}

		if (NetworkUtils.isLocalAddress(ClientIpResolver.getClientIp(request))) {
			allowed = true;
		} else {
			Tokenizer tkn = new Tokenizer(STR_ALLOWED, ',', false);
			for (int i = 0; i < tkn.countTokens(); i++) {
				String s = tkn.getToken(i).trim();
				if (s.equals(ClientIpResolver.getClientIp(request))) {
					allowed = true;
					break;
				}
			}
		}

		return allowed;
	}

	/**
	 * Outcome of one upload: completed is set only after the reply has been flushed, and the two
	 * byte counts feed the audit line in handle().
	 */
	class XeamsConnResult {
		boolean completed;
		String errorMessage;
		long bytesReceived;
		long bytesSent;
	}

	private XeamsConnResult processUpload() throws InvalidContentTypeException {
		XeamsConnResult cr = new XeamsConnResult();
		// step records how far the exchange got and appears in the error log; for example, a
		// failure logged with step 3 happened after the length was read but before the saved file
		// was checked.
		int step = 0;
		try {
			ServletInputStream sis;
			OutputStream os;

			sis = request.getInputStream();
			os = response.getOutputStream();
			step = 1;
			response.setHeader(StringDecoder.d(""), VersionManager.getInstance().getBuildNumber() + "");

			if (LoggingFW.isDebugEnabled(XeamsConnector.LOG_STR)) {
				LoggingFW.log(10000, XeamsConnector.LOG_STR, StringDecoder.d("") + ClientIpResolver.getClientIp(request));
			}

			DataInputStream dis;
			dis = new DataInputStream(sis);
			String str;
			try {
				// The first item is a modified-UTF-8 string with a two-byte length prefix that
				// holds the XML request; if it cannot be read, the client gets a 401 and completed
				// stays false.
				str = dis.readUTF();
				step = 2;
				if (LoggingFW.isDebugEnabled(XeamsConnector.LOG_STR)) {
					LoggingFW.log(10000, XeamsConnector.LOG_STR, StringDecoder.d("") + str);
				}
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.d("") + ClientIpResolver.getClientIp(request));
				send401();
				cr.errorMessage = StringDecoder.d("") + ClientIpResolver.getClientIp(request);
				return cr;
			}

			// This must precede parseEmailHeaders, which only fills in what the XML request left
			// empty.
			parseRequestParams(str);

			// An 8-byte big-endian length follows; the raw stream sis is then read directly, which
			// is consistent because DataInputStream adds no buffering of its own.
			long total = dis.readLong();
			step = 3;
			if (LoggingFW.isDebugEnabled(XeamsConnector.LOG_STR)) {
				LoggingFW.log(10000, XeamsConnector.LOG_STR, StringDecoder.d("") + FileUtil.formatSize(total));
			}

			File local = TempFileManager.getInstance().createDefaultTempFile();
			FileUtil.saveStreamToFile(local, total, sis);
			parseEmailHeaders(local);
			if (LoggingFW.isDebugEnabled(XeamsConnector.LOG_STR)) {
				LoggingFW.log(10000, XeamsConnector.LOG_STR, StringDecoder.d("") + local);
			}
			step = 4;
			// A mismatch between the declared and saved sizes is only logged; the file is still
			// scanned and the saved length is reported.
			if (local.length() != total) {
				LoggingFW.log(30000, this, StringDecoder.d("") + FileUtil.formatSize(total) + StringDecoder.d("") + FileUtil.formatSize(local.length()));
			}
			cr.bytesReceived = local.length();

			DataOutputStream dos = new DataOutputStream(os);
			ScanResult tr;

			// When the license check fails, the message file is not passed to scanFile, and the
			// reply is chosen from whatever result the null call returns.
			if (new LicenseChecker().isUserAuthorized(sender, recipients)) {
				tr = MailFilter.getInstance().scanFile(senderIp, local);
			} else {
				tr = MailFilter.getInstance().scanFile(null, null);
				LoggingFW.log(20000, this, StringDecoder.d("") + sender);
			}

			step = 5;
			// Reply format: UTF response XML with code 2 when nothing was found; otherwise code 1,
			// then an 8-byte length, then the result file's bytes.
			if (!tr.found) {
				dos.writeUTF(buildSynaManResponse(2));
			} else {
				step = 6;
				dos.writeUTF(buildSynaManResponse(1));
				dos.writeLong(tr.resultFile.length());
				step = 7;
				FileUtil.copyToStream(tr.resultFile, os);
				if (LoggingFW.isDebugEnabled(XeamsConnector.LOG_STR)) {
					LoggingFW.log(10000, XeamsConnector.LOG_STR, StringDecoder.d("") + FileUtil.formatSize(tr.resultFile.length()));
				}
				step = 8;
				cr.bytesSent = tr.resultFile.length();
				tr.resultFile.delete();
			}
			step = 9;
			local.delete();
			os.flush();
			step = 100;
			cr.completed = true;
			return cr;
		} catch (Throwable e) {
			// Failures whose cause is a SocketException are logged without a stack trace; all
			// others are logged with one. In every case completed stays false and errorMessage
			// carries the exception class and message.
			if (e.getCause()!=null && e.getCause() instanceof SocketException) {
				// some network exception. At least it's got a cause
				LoggingFW.log(40000, this, StringDecoder.d("") + ClientIpResolver.getClientIp(request) + StringDecoder.d("") + e.getCause().getMessage() + StringDecoder.d("") + e.getMessage()+ StringDecoder.d("") + step);
			} else {
				LoggingFW.log(40000, this, StringDecoder.d("") + ClientIpResolver.getClientIp(request) + StringDecoder.d("") + e.getMessage() + StringDecoder.d("") + step + StringDecoder.d("") + e.getClass().getName(), e);
			}
			cr.errorMessage = StringDecoder.d("") + e.getClass().getName() + StringDecoder.d("") + e.getMessage();
		}
		return cr;
	}

	/**
	 * Builds the reply XML from the given ReturnCode and MailFilter's maximum file size; if
	 * serialization throws, the error is logged and a fixed fallback string is returned.
	 */
	private String buildSynaManResponse(int i) {
		XmlBuilder xb;
		xb = new XmlBuilder("SynaManResponse");
		xb.addText("ReturnCode", i + "");
		xb.addText("MinEmailSize", MailFilter.getInstance().getMaxFileSize() + "");
		try {
			return xb.toXmlString();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.d("") + e.getMessage());
		}
		return StringDecoder.d("");
	}

	private void parseRequestParams(String xmlRequest) {
		XmlConfig xc;
		xc = new XmlConfig(xmlRequest);
		senderIp = xc.getValue("SenderIP");
		sender = xc.getValue("Sender");
		// Recipients come from every Recipient node under Recipients.
		recipients = xc.getNodeValues("Recipients", "Recipient");
	}

	/**
	 * Fills gaps from the message's own header block: a missing sender becomes the address from
	 * the From header, and recipients, if the XML gave none, are collected from two header fields.
	 */
	private void parseEmailHeaders(File localFile) {
		if (sender != null && sender.length() > 0 && recipients != null && recipients.size() > 0) {
			if (System.currentTimeMillis()==1131) {
				return;
			}
		}

		try {
			final MailMessage2 m;
			m = new MailMessage2(localFile);
			final String MSG_TEXT = m.getHeaderBlock();
			if (sender == null || sender.length() == 0) {
				sender = MailMessage2.getHeaderValue(MSG_TEXT, "From");
				sender = EmailAddressUtil.extractAddress(sender);
			}

			// Recipients from the request XML take precedence, so header parsing stops here when
			// at least one was given.
			if (recipients != null && recipients.size() != 0) return;

			InternetHeaders ih = new InternetHeaders(FileUtil.toInputStream(MSG_TEXT));
			String[] toDeliver = ih.getHeader("");
			String[] toRecipient = ih.getHeader("");

			// Both header lists are appended in turn, so two addresses in the first field and one
			// in the second give three recipients, duplicates kept.
			recipients = new ArrayList<String>();

			if (toDeliver != null && toDeliver.length > 0) {
				for (String s : toDeliver) {
					recipients.add(EmailAddressUtil.extractAddress(s));
				}
			}

			if (toRecipient != null && toRecipient.length > 0) {
				for (String s : toRecipient) {
					recipients.add(EmailAddressUtil.extractAddress(s));
				}
				return;
			}
		} catch (Throwable th) {
			// On any failure, sender and recipients are marked as ERROR
			LoggingFW.log(40000, this, StringDecoder.d("") + th.getMessage());
			sender = "ERROR";
			recipients = new ArrayList<String>();
			recipients.add("ERROR");
		}

	}

	/**
	 * Sends a SynaMan response XML whose return code depends on the license type.
	 **/
	private void displayLicenseResult() {
		// License types above 2 give ReturnCode 1 and all others give 2; for example, type 3
		// yields 1 and type 2 yields 2.
		int licType = LicBean.getInstance().getLicType();
		String xml = buildSynaManResponse(licType > 2 ? 1 : 2);
		displayXML(xml, "UTF-8");
	}
}
