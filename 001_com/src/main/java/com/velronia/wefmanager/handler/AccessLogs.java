/*
 * Lets a user search access-log records and drill into one of them. handle chooses by a form-id
 * parameter: none shows the search form, one value runs the search and then shows the form again,
 * and another shows the details of one result. loadAccessLogs builds a prepared query from the
 * submitted filters and keeps the resulting list in the HTTP session. showLogDetails later picks
 * an entry from that list by index and queries its detail rows, so a search must run before
 * details can be shown.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.db.SelectQuery;
import com.velronia.commons.util.FileUtil;
import com.velronia.wefmanager.bean.AccessLogBean;
import com.velronia.wefmanager.bean.AccessLogBeanDetail;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.bean.UserLoginBean;
import com.velronia.wefmanager.db.ExACCESS_LOG;
import com.velronia.wefmanager.db.AccessLogSearch;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class AccessLogs extends SynaManDbHandler {

	private static final String EMPTY_STRING = ""; 



	/**
	 * An SQLException from the search is logged and answered with an internal server error; any
	 * other form-id value writes nothing here. Always returns true.
	 */
	protected boolean handle(Connection con) throws SQLException {
		String formId = request.getParameter(StringDecoder.decode(""));
		if (formId == null) {
			showLogForm();
		} else if (formId.equals(StringDecoder.decode(""))) { 
			try {
				loadAccessLogs(con);
			} catch (SQLException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
				displayInternalServerError();
				return true;
			}
			showLogForm();
		} else if (formId.equals(StringDecoder.decode(""))) { 
			showLogDetails(con);
		}
		return true;
	}

	/**
	 * Below license type 3 a different JSP is shown and no user list or default dates are
	 * prepared.
	 */
	private void showLogForm() {
		if (LicBean.getInstance().getLicType() < 3) {
			dispatchToJsp(StringDecoder.decode("")); 
			return;
		}

		// Each user becomes a UserLoginBean holding full name and login; sorting relies on that
		// bean's natural ordering.
		List activeUsers = UserManager.getInstance().getUsers();
		List userLoginBeans = new ArrayList();
		for (Iterator iterator = activeUsers.iterator(); iterator.hasNext();) {
			UserHolder item = (UserHolder) iterator.next();
			UserLoginBean userLoginBean = new UserLoginBean();
			userLoginBean.fullName = item.getFullName();
			userLoginBean.login = item.getLogin();
			userLoginBeans.add(userLoginBean);
		}
		Collections.sort(userLoginBeans);

		// set default from and to values, to be shown on the screen
		String toDate = FileUtil.toDateString( System.currentTimeMillis() + (1000 * 3600 * 24), false);
		// The default range ends one day ahead (86,400,000 ms) and starts 180 days back; 6 × 30
		// days is 15,552,000,000 ms, beyond int range, hence the long literals.
		String fromDate = FileUtil.toDateString( System.currentTimeMillis() - (6L * 1000L * 3600L * 24L * 30), false);
		request.setAttribute(StringDecoder.decode(""), toDate); 
		request.setAttribute(StringDecoder.decode(""), fromDate); 
		request.setAttribute(StringDecoder.decode(""), userLoginBeans);
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * '*' becomes '%', SQL's multi-character wildcard, and the result is lowercased: "*.PDF"
	 * yields "%.pdf". A null argument throws NullPointerException; the caller passes only
	 * non-blank values.
	 */
	protected String dosFileNameToSql(String dosStr) {
		if (dosStr.indexOf('*') == -1) {
			return dosStr.toLowerCase();
		} else {
			return (dosStr.replace('*', '%')).toLowerCase();
		}
	}
	private void showLogDetails(Connection con) {

		// First we will try getting the access logs from the session
		List accessLogs = (List) request.getSession().getAttribute(""); 
		// Without a stored search list, the form is shown instead of details.
		if (accessLogs == null) {
			showLogForm();
			return;
		}

		String sIdx = request.getParameter("");
		AccessLogBean alb = null;
		// parseInt throws NumberFormatException on a missing or non-numeric index, and it is not
		// caught here; an out-of-range index is logged with the list size and leads back to the
		// form.
		int idx = Integer.parseInt(sIdx);
		if (idx < 0 || idx >= accessLogs.size()) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + idx + StringDecoder.decode("") + accessLogs.size());
			showLogForm();
			return;
		}
		alb = (AccessLogBean) accessLogs.get(idx);

		try {
			// findByKey returns the number of matches; each iteration reads current() before
			// next() advances, so the first match is read before the first advance.
			AccessLogSearch als = new AccessLogSearch(con);
			List accessLogDetailBeansAL = new ArrayList();
			int num = als.findByKey(alb.pathHash, alb.fileName, alb.absolutePath);
			for (int i = 0; i < num; i++) {
				ExACCESS_LOG accessLogObject; 
				accessLogObject = als.current();
				AccessLogBeanDetail accessLogbeanDetail = new AccessLogBeanDetail(accessLogObject);
				accessLogDetailBeansAL.add(accessLogbeanDetail);
				als.next();
			}

			request.setAttribute(StringDecoder.decode(""), accessLogDetailBeansAL); 
			request.setAttribute(StringDecoder.decode(""), alb); 
			dispatchToJsp(StringDecoder.decode("")); 
		} catch (SQLException e) {
			// Query failures are logged and answered with an internal server error instead of the
			// detail page.
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			displayInternalServerError();
			return;
		}
	}

	/**
	 * Results replace whatever list the session held before, so detail indexes always refer to the
	 * latest search.
	 */
	private void loadAccessLogs(Connection con) throws SQLException {
		// Get the different parameters
		String accessType = request.getParameter(""); 
		String userId = request.getParameter("uid"); 
		String startDate = request.getParameter(StringDecoder.decode("")); 
		String endDate = request.getParameter(StringDecoder.decode("")); 

		// Example: a start of 2000 and an end of 1000 are swapped to 1000..2000; a start with an
		// unparsable end (0) runs to now; a start of 0 adds no date filter, whatever the end.
		long debut = FileUtil.parseDateToMillis(startDate);
		long fin = FileUtil.parseDateToMillis(endDate);
		if (debut > 0 && fin == 0) {
			fin = System.currentTimeMillis();
		}
		if (debut > fin) {
			long temp = debut;
			debut = fin;
			fin = temp;
		}

		// Each filter appends its SQL fragment and its bound values to depotList in the same
		// order, keeping placeholders and parameters aligned; the date filter binds two
		// timestamps.
		List depotList = new ArrayList();
		StringBuffer query = new StringBuffer(246);
		query.append(StringDecoder.decode("")).append("\r\n"); 
		query.append(StringDecoder.decode("")).append("\r\n");
		query.append(StringDecoder.decode("")); 
		if ((accessType != null) && (accessType.trim().length() > 0)) {
			depotList.add(dosFileNameToSql(accessType));
			query.append(StringDecoder.decode("")).append("\r\n"); 
		}

		if (debut > 0) {
			depotList.add(new Timestamp(debut));
			depotList.add(new Timestamp(fin));
			query.append(StringDecoder.decode("")).append("\r\n"); 
		}

		if ((userId != null) && (!userId.equals(EMPTY_STRING))) {
			depotList.add(userId);
			query.append(StringDecoder.decode("")).append("\r\n"); 
		}
		query.append(StringDecoder.decode("")).append("\r\n"); 

		// The property's value, with a default when unset, decides whether rows whose file name
		// (column 2) has a certain prefix are dropped.
		boolean removeSystemLogs = System.getProperty("", StringDecoder.decode("")).equals(StringDecoder.decode("")); 
		SelectQuery sq = new SelectQuery(con);
		sq.executePrepared(query.toString(), depotList);

		List results = new ArrayList();
		// depotList is reused to hold each row; columns 0 to 4 fill the bean, and unparsable hash
		// or count values become 0. computeRelativePath runs only after those fields are set.
		while ((depotList = sq.nextRow()) != null) {
			if (removeSystemLogs && (depotList.get(2) != null)
					&& ((String) depotList.get(2)).startsWith(StringDecoder.decode(""))) { 
				continue;
			}
			AccessLogBean alb = new AccessLogBean();
			alb.tlf = (String) depotList.get(0);
			alb.absolutePath = (String) depotList.get(1);
			alb.fileName = (String) depotList.get(2);
			alb.pathHash = FileUtil.parseInt((String) depotList.get(3), 0);
			alb.count = FileUtil.parseInt((String) depotList.get(4), 0);
			alb.computeRelativePath();
			results.add(alb);
		}

		request.getSession().setAttribute("", results); 
	}
}
