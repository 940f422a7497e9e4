package com.velronia.xeams.webfront.servlet.helper;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.CostBean;
import com.velronia.xeams.bean.MessageFileHolder;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.rulesengine.RulesEngine;
import com.velronia.xeams.rulesengine.RulesRegistry;
import com.velronia.xeams.rulesengine.bayesian.BayesianStore;
import com.velronia.xeams.util.CacheManager;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * The web admin's dispatcher (written from its callers): FrontController keeps one in each session and hands it
 * every request with the connection of that request; it runs the handler the operation names and shows the page the
 * handler answers with. The admin handler reports through it (a page, a page with a message); the rules engine's
 * outbound learner uses it for a profile and user to load the user's messages and teach the profile's word lists;
 * the purchase page sets the package counts that cover a number of users.
 */
public class CostUpdater implements Serializable {

	private static final long serialVersionUID = 1L;

	private transient HttpServlet servlet;
	private transient Connection connection;
	private int profileId = 1;
	private int maxMessages = Integer.MAX_VALUE;
	private String userEmail;

	public CostUpdater(HttpServlet servlet) {
		this.servlet = servlet;
	}

	/** A dispatcher working for a user of a profile, loading at most maxMessages messages a call. */
	public CostUpdater(int profileId, int maxMessages, String userEmail, Connection connection) {
		this.profileId = profileId;
		this.maxMessages = maxMessages;
		this.userEmail = userEmail;
		this.connection = connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}

	/** Runs the handler the request's operation names and answers with its page. */
	public void process(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		String op = req.getParameter(StringDecoder.decode(""));
		HandlerResponse hr;
		if (op == null || op.isEmpty()) {
			displayPage(StringDecoder.decode(""), req, res);
			return;
		} else if (op.equals(StringDecoder.decode(""))) {
			hr = new BroadcastTemplateHelper(req).process();
		} else if (op.equals(StringDecoder.decode(""))) {
			hr = new BuildUpgradeHandler(req).handleRequest();
		} else if (op.equals(StringDecoder.decode(""))) {
			hr = new DnsApiRequestHandler(req).handleRequest();
		} else if (op.equals(StringDecoder.decode(""))) {
			hr = new LetsEncryptHelper(req).process();
		} else if (op.equals(StringDecoder.decode(""))) {
			hr = new RegistrationHandler(req).handleRequest();
		} else if (op.equals(StringDecoder.decode(""))) {
			hr = new WatchdogSettingsHelper(req).handleRequest();
		} else {
			new AdminRequestHandler(this, true).handleRequest(req, res);
			return;
		}
		respond(hr, req, res);
	}

	/** Shows the handler's answer: its text, or its page (forwarded, or redirected to its target). */
	private void respond(HandlerResponse hr, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		if (hr == null) {
			return;
		}
		if (hr.errorMessage != null) {
			req.setAttribute(RequestHandlerBase.ERROR_MESSAGE_ATTR, hr.errorMessage);
		}
		if (hr.infoMessage != null) {
			req.setAttribute(RequestHandlerBase.MESSAGE_ATTR, hr.infoMessage);
		}
		if (hr.noCache) {
			res.setHeader("Cache-Control", "no-cache");
		}
		if (hr.text != null) {
			res.getWriter().write(hr.text);
			return;
		}
		if (hr.target != null && !hr.forward) {
			res.sendRedirect(res.encodeRedirectURL(hr.target));
			return;
		}
		String page = hr.jspPage != null ? hr.jspPage : hr.page != null ? hr.page : hr.view != null ? hr.view : hr.forwardPage;
		if (page != null) {
			forward(page, req, res);
		}
	}

	/** Forwards the request to the page. */
	public void forward(String page, HttpServletRequest req, HttpServletResponse res) {
		try {
			RequestDispatcher rd = servlet != null && page.startsWith("/") ? servlet.getServletContext().getRequestDispatcher(page)
					: req.getRequestDispatcher(page);
			rd.forward(req, res);
		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + page + StringDecoder.decode("") + e.getMessage());
		}
	}

	public void displayPage(String page, HttpServletRequest req, HttpServletResponse res) {
		forward(page, req, res);
	}

	/** Shows the page with the message. */
	public void dispatchWithMessage(String page, String message, HttpServletRequest req, HttpServletResponse res) {
		req.setAttribute(RequestHandlerBase.MESSAGE_ATTR, message);
		forward(page, req, res);
	}

	/**
	 * Adds to the list the profile's messages of the file type dated from the given date on that are
	 * addressed to the email address (all of them when it is null), at most the dispatcher's maximum.
	 */
	public void loadMessages(String fromDate, String email, List list, int fileType) {
		int added = 0;
		for (MessageFileHolder holder : CacheManager.getInstance().getCache(profileId).getFilesAfterDate(fileType, fromDate)) {
			if (added >= maxMessages) {
				break;
			}
			if (email != null) {
				holder.fillSubjectToFrom();
				String to = holder.getTo();
				if (to == null || to.toLowerCase().indexOf(email.toLowerCase()) < 0) {
					continue;
				}
			}
			list.add(holder);
			added++;
		}
	}

	/**
	 * Teaches the word lists of the profile the message: as good mail (kind 0) or as spam.
	 */
	public void learnMessage(int profileId, byte[] message, int kind, String fileName, String folder, String owner) {
		RulesEngine re = RulesRegistry.getInstance().getRuleSet(profileId);
		if (re == null || re.getBayesian() == null) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + profileId + StringDecoder.decode("") + fileName);
			return;
		}
		BayesianStore store = re.getBayesian();
		String text = new MailParser(message).toFullText();
		if (kind == 0) {
			store.getHamCorpus().update(text);
		} else {
			store.getSpamCorpus().update(text);
		}
		store.save();
		LoggingFW.log(10000, this, StringDecoder.decode("") + fileName + StringDecoder.decode("") + owner
				+ (userEmail == null ? "" : StringDecoder.decode("") + userEmail));
	}

	/**
	 * Sets the count of each package so that together they cover the number of users: the largest
	 * packages first, each as many times as it fits in what is left.
	 */
	public void updateCost(List<CostBean> costs, int numUsers) {
		List<CostBean> sorted = new ArrayList<CostBean>(costs);
		sorted.sort(Comparator.comparingInt(CostBean::getMultiplier).reversed());
		int left = numUsers;
		for (CostBean cost : sorted) {
			int m = cost.getMultiplier();
			if (m <= 0 || left < m) {
				continue;
			}
			cost.setDefaultValue(String.valueOf(left / m));
			left = left % m;
		}
	}
}
