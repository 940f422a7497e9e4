/*
 * Serves the broadcast template pages: process reads the request's method parameter and hands off
 * to one handler, which fills request or session attributes and then sets a forward page or writes
 * text on the shared HandlerResponse. Templates are listed, read, rendered, saved, updated and
 * deleted through the BroadcastTemplates singleton. Sending wraps the body in the contents of two
 * optional config files, builds one MIME message per recipient and routes it through the outbound
 * queue. A preview mails only the admin addresses and keeps title and body in the session, where
 * handlePreview and handleSettings read them later.
 */
package com.velronia.xeams.webfront.servlet.helper;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.Base64FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.BroadcastTemplateBean;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.util.OutboundQueue;
import com.velronia.xeams.util.BroadcastTemplates;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Every handler reads its parameters from, and writes its attributes to, the request passed to the
 * constructor.
 */
public class BroadcastTemplateHelper extends RequestHandlerBase {
	
	private static final String emptyMarker = "";
	private static final String emptyPrefix = "";
	private static final String emptySuffix = "";
	private static final String emptyHeader = "";
	private static final String emptyFooter = "";
	private static final String emptyLabel = "";

	/**
	 * Returns bodyText with the text of two files under the config path placed before and after
	 * it; a file that is missing or fails to read leaves its default text in place, and a read
	 * failure is only logged, so sending still goes ahead.
	 */
	private String loadConfigContents(String bodyText) {
		File fooFile = new File(AppConfig.getConfigPath(), StringDecoder.decode(""));
		File barFile = new File(AppConfig.getConfigPath(), StringDecoder.decode(""));
		String fooText = StringDecoder.decode("");
		String barText = StringDecoder.decode("");
		if (fooFile.exists()) {
			try {
				fooText = TGlob.getFileContents(fooFile);
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + fooFile + StringDecoder.decode("") + e.getMessage());
			}
		}
		if (barFile.exists()) {
			try {
				barText = TGlob.getFileContents(barFile);
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + barFile + StringDecoder.decode("") + e.getMessage());
			}
		}
		
		return fooText + bodyText + barText;
	}

	public BroadcastTemplateHelper(HttpServletRequest req) {
		super(req);
	}

	/**
	 * Sets up the template editor page; an edit loads the contents and title of the template whose
	 * ID is in the request, while a create, or an edit with a negative ID, forwards to the editor
	 * with no template data.
	 */
	private void prepareTemplate(HandlerResponse resp, boolean createNew) {
		boolean isEdit = !createNew;
		
		request.setAttribute("", "");
		
		// Send back a template to edit
		if (isEdit) {
			// -1 is the fallback passed to strToInt, and the check below treats it like any other
			// negative ID, so nothing is loaded.
			int fileID = TGlob.strToInt(request.getParameter(StringDecoder.decode("")), -1);
			if (fileID >= 0) {
				BroadcastTemplateBean be = BroadcastTemplates.getInstance().getTemplate(fileID);
				String fileContents = BroadcastTemplates.getInstance().readTemplate(fileID);
				
				request.setAttribute(StringDecoder.decode(""), fileContents);
				request.setAttribute(StringDecoder.decode(""), "" + fileID);
				
				// The contents and ID are set even when no bean is found; only the title depends
				// on the bean.
				if (be != null) {
					request.setAttribute("", be.getTitle());
				}
			}
		}
		
		resp.setForwardPage(StringDecoder.decode(""));
	}
	
	@Override
	public HandlerResponse process() {
		// Each branch returns at once, so the first matching method value wins, and a null or
		// unmatched method falls through to the settings page.
		HandlerResponse resp = new HandlerResponse(this.request);

		String method = request.getParameter("");
		
		// Send selected template
		if (method != null && method.equals(StringDecoder.decode(""))) {
			handleSend(resp);
			return resp;
		}

		// Preview selected template
		if (method != null && method.equals(StringDecoder.decode(""))) {
			handlePreview(resp);
			return resp;
		}
		
		// List the templates
		if (method != null && method.equals(StringDecoder.decode(""))) {
			handleList(resp);
			return resp;
		}
		
		// Create New template
		if (method != null && method.equals(StringDecoder.decode(""))) {
			prepareTemplate(resp, true);
			return resp;
		}
		
		// Edit template
		if (method != null && method.equals(StringDecoder.decode(""))) {
			prepareTemplate(resp, false);
			return resp;
		}
		
		// Delete template
		if (method != null && method.equals(StringDecoder.decode(""))) {
			handleVerify(resp);
			return resp;
		}
		
		// Save a template file
		if (method != null && method.equals(StringDecoder.decode(""))) {
			handleSave(resp);
			return resp;
		}
		
		// Default action is to show the settings page.
		handleSettings(resp);
		return resp;
	}


	/**
	 * Prepare the settings page with the template list and the current
	 * title and body, taken from the request or from the session.
	 * 
	 * @param resp
	 */
	private void handleSettings(HandlerResponse resp) {
		List<BroadcastTemplateBean> list = BroadcastTemplates.getInstance().listTemplates();
		request.setAttribute(StringDecoder.decode(""), list);
		
		String title = null;
		String body = null;
		
		// Plain parameters
		if (request.getParameter("") != null) {
			title = request.getParameter("");
		}
		
		if (request.getParameter("") != null) {
			body = request.getParameter("");
		}

		// Base64 encoded parameters take precedence
		if (request.getParameter("") != null) {
			title = new String(Base64FileUtils.decode(request.getParameter("").toCharArray()), StandardCharsets.UTF_8);
		}
		
		if (request.getParameter("") != null) {
			body = new String(Base64FileUtils.decode(request.getParameter("").toCharArray()), StandardCharsets.UTF_8);
		}

		// Fall back to the values kept in the session.
		if (body == null && request.getSession().getAttribute("") != null) {
			body  = (String) request.getSession().getAttribute("");
		}
		
		if (title == null && request.getSession().getAttribute("") != null) {
			title  = (String) request.getSession().getAttribute("");
		}
		
		// Only the body is set on the request here; the title is kept only in the session below.
		request.setAttribute(StringDecoder.decode(""), body);
		
		// Keep the values in the session
		if (title != null || (body != null && list.size() > 0)) {
			request.getSession().setAttribute("", title);
			request.getSession().setAttribute("", body);
		}

		resp.setForwardPage(StringDecoder.decode(""));
		resp.setNoCache(true);
	}

	/**
	 * Shows the template list, or the blank editor when the store returns null or an empty list.
	 */
	private void handleList(HandlerResponse resp) {
		List<BroadcastTemplateBean> list = BroadcastTemplates.getInstance().listTemplates();
		
		// When no template, we will redirect to the template editor.
		if (list == null || list.size() == 0) {
			prepareTemplate(resp, true);
		} else {
			request.setAttribute(StringDecoder.decode(""), list);
			resp.setForwardPage(StringDecoder.decode(""));
		}
	}


	/**
	 * Writes the preview text straight to the response rather than forwarding; a session body left
	 * by a send preview is written once and both session values are then removed, so the next
	 * preview renders a stored template instead.
	 */
	private void handlePreview(HandlerResponse resp) {
		// A body kept in the session takes precedence.
		if (request.getSession().getAttribute("") != null) {
			String s = (String) request.getSession().getAttribute("");
			
			resp.writeText(request, s);
			
			request.getSession().removeAttribute("");
			request.getSession().removeAttribute("");
			return;
		}

		// Template IDs of 1 or below give an empty preview.
		int templateID = TGlob.strToInt(request.getParameter(StringDecoder.decode("")), -1);
		if (templateID <= 1) {
			resp.writeText(request, "");
			return;
		}
		
		// raw is true unless the parameter is present; the parameter's value itself is never read.
		boolean raw = request.getParameter(StringDecoder.decode("")) != null ? false : true;
		String body = BroadcastTemplates.getInstance().renderTemplate(templateID, raw);

		resp.writeText(request, body);
	}

	/**
	 * Save the template content, as a new file or over an existing one.
	 * 
	 * @param resp
	 */
	private void handleSave(HandlerResponse resp) {
		String templateBody = request.getParameter(StringDecoder.decode(""));
		String templateTitle = request.getParameter(StringDecoder.decode(""));
		String fileID = request.getParameter(StringDecoder.decode(""));

		// Without a body the editor is shown again with a message, and a missing file ID makes it
		// the create form, because createNew is fileID == null.
		if (templateBody == null) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			prepareTemplate(resp, fileID == null);
		} else {
			if (fileID == null) {
				BroadcastTemplates.getInstance().saveTemplateFile(templateTitle, templateBody);
			} else {
				// If strToInt yields a negative ID, the update is skipped without any message, yet
				// the settings page is still shown.
				int id = TGlob.strToInt(fileID, -1);
				if (id >= 0) {
					BroadcastTemplates.getInstance().updateTemplate(id, templateTitle, templateBody);
				}
			}
			handleSettings(resp);
		}
	}

	/**
	 * Deletes the template named in the request, sets a result message only for a non-negative ID,
	 * and always ends in handleList, which shows the editor if no template is left.
	 */
	private void handleVerify(HandlerResponse resp) {
		int fileID = TGlob.strToInt(request.getParameter(StringDecoder.decode("")), -1);
		if (fileID >= 0) {
			boolean bSuc = BroadcastTemplates.getInstance().deleteTemplate(fileID);
			if (bSuc) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			} else {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}
		}
		handleList(resp);
	}

	/**
	 * Without a file ID the submitted body is mailed; with one, title and body are saved as a new
	 * template file and the settings page is shown instead of sending.
	 */
	private void handleSend(HandlerResponse resp) {
		String fileID = request.getParameter(StringDecoder.decode(""));
		String title = request.getParameter("");
		String body = request.getParameter(StringDecoder.decode(""));

		if (fileID == null) {
			// The body is converted to plain text for the emptiness check, so markup with no
			// visible text counts as empty and is refused.
			String raw = TGlob.htmlToText(body);
			if (body == null || body.trim().isEmpty() == true
							|| raw.trim().isEmpty() == true) {		// Body text is empty. Pop alert and return
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				handleSettings(resp);
				return;
			}
			
			boolean preview = request.getParameter(StringDecoder.decode("")) != null ? true : false;
			boolean sendToFile = request.getParameter(StringDecoder.decode("")) != null ? true : false;
			// sendToAdmins is true when its parameter is absent, and it is passed on as the isHTML
			// argument of collectRecipients.
			boolean sendToAdmins = request.getParameter(StringDecoder.decode("")) == null ? true : false;

			List<String> list = collectRecipients(title, body, preview, sendToFile, sendToAdmins);
			
			StringBuffer sb = new StringBuffer();
			for (String element : list) {
				sb.append(element).append(StringDecoder.decode(""));
			}
			
			String sentTo = preview ? StringDecoder.decode("") + AppConfig.getInstance().getAdminEmail() + StringDecoder.decode("") : StringDecoder.decode("");
			// The recipient text ends with the recipient count, and each entry already carries any
			// failure mark added by collectRecipients.
			String listOfRecipent = sb.toString() + StringDecoder.decode("") + list.size() + "";
			if (preview) {
				// Storing body and title lets the following settings page and preview pick them up
				// from the session.
				request.getSession().setAttribute("", body);
				request.getSession().setAttribute("", title);
				resp.showMessage(request, StringDecoder.decode(""), sentTo, listOfRecipent, StringDecoder.decode(""));
				return;
			}
			
			resp.showMessage(request, StringDecoder.decode(""), sentTo, listOfRecipent, "");
			return;
		}
			
		BroadcastTemplates.getInstance().saveTemplateFile(title, body);
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		handleSettings(resp);
	}

	/**
	 * Sends the message and returns the list of recipients.
	 * 
	 * @param subject
	 * @param body
	 * @param isPreview Send to the administrators only
	 * @param isToFile
	 * @param isHTML
	 */
	private List<String> collectRecipients(String subject, String body, boolean isPreview, 
				boolean isToFile, boolean isHTML) {
		
		// The recipient list is fetched before the preview check, so a preview returns it
		// unchanged while mailing only the admin addresses.
		List<String> sendToLog = BroadcastTemplates.getInstance().getRecipientAddresses(isToFile, isHTML);
		
		// Add the config contents
		body = loadConfigContents(body);
		// bcc and from can be overridden by system properties, and from defaults to the first
		// admin address.
		String bcc = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		String from = System.getProperty(StringDecoder.decode(""), AppConfig.getInstance().getAdminEmailFirst());
		if (isPreview) {
			List<String> list = AppConfig.getInstance().getAdminEmails();
			for (String to : list) {
				sendMail(subject, body, bcc, from, to);
			}
			return sendToLog;
		}
		
		// The index loop lets a failed address be replaced in place by a marked copy, which keeps
		// the list's order and size.
		for (int i = 0; i < sendToLog.size(); i++) {
			String to = sendToLog.get(i);
			if (sendMail(subject, body, bcc, from, to) == false) {
				sendToLog.set(i, to + StringDecoder.decode(""));
			}
		}
		
		return sendToLog;
	}
	
	/**
	 * Send the mail messages
	 * 
	 * @return true when it's a success.
	 */
	private boolean sendMail(String subject, String body, String bcc, String from, String to) {
		try {
			// Builds one message for a single recipient; only a VelroniaException counts as a
			// failure, which is logged with the address and makes the method return false.
			MimeMessage mm = EmailAddressUtil.createMessage("", body, subject, to, "", "", bcc, from, true, false, null);
			
			MailMessage2 mm2 = new MailMessage2(EmailAddressUtil.toBytes(mm));
			OutboundQueue.getInstance().routeMessage(mm2, to, true);
			return true;
			
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + to + StringDecoder.decode("") + e.getMessage());
		}
		return false;
	}


}
