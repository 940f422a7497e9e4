/*
 * Serves the access-log pages. handle routes on a mode parameter: no mode shows the search form, a
 * search mode runs loadLogs and then the form, and a detail mode shows the entries of one listed
 * file. loadLogs builds a parameterised query from the optional file-name pattern, date range and
 * access type, and stores the resulting beans as a list in the session. showLogDetail reads that
 * session list by a request index, so a detail request depends on an earlier search in the same
 * session and falls back to the form when the list is absent.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.query.SelectQuery;
import com.velronia.wefmanager.bean.AccessLogBean;
import com.velronia.wefmanager.bean.AccessLogBeanDetail;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.bean.UserLoginBean;
import com.velronia.wefmanager.db.AccessLogSearch;
import com.velronia.wefmanager.db.ExACCESS_LOG;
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

/**
 * The Class AccessLogs.
 */
public class AccessLogs extends SynaManDbHandler {

	/** The Constant EMPTY_VALUE. */
	private final static String EMPTY_VALUE = "";
	
	/**
	 * Dos file name to sql.
	 *
	 * @param filename the filename
	 * @return the string
	 */
	protected String dosFileNameToSql( String filename ){
		// Turns a DOS-style wildcard into a lower-cased SQL LIKE pattern, e.g. "Report*.TXT"
		// becomes "report%.txt"; the caller only passes non-blank names.
		String retValue = null;
		
		if ( filename.indexOf( '*' ) == -1 ){
			retValue = filename.toLowerCase();
		} else {
			retValue = filename.replace('*', '%').toLowerCase();
		}
		
		return retValue;
	}
	
	/**
	 * Load logs.
	 *
	 * @param conn the conn
	 * @throws SQLException the SQL exception
	 */
	private void loadLogs( final Connection conn ) throws SQLException{
		String filename = request.getParameter(EMPTY_VALUE);
		String accessType = request.getParameter("uid");		
		String fromTime = request.getParameter( StringDecoder.decode("") );
		String toTime = request.getParameter(StringDecoder.decode(""));
		
		long f = FileUtils.parseDate(fromTime);
		long t = FileUtils.parseDate(toTime);
		
		// A start date with no end date runs up to the current time; when no start date parses,
		// the date filter is left out entirely.
		if ( f > 0 ){
			if ( t == 0 ){
				t = System.currentTimeMillis();
			}
		}
		
		// A reversed range is swapped, so from 10 to 5 becomes 5 to 10.
		if ( f > t ){
			long temp = f;
			f = t;
			t = temp;
		}

		// Values are added in the same order as their clauses (file pattern, start, end, access
		// type), so they line up with the query's placeholders.
		List parameters = new ArrayList();
		StringBuffer query = new StringBuffer(246 );
	    query.append( StringDecoder.decode("")).append("\r\n");
		query.append( StringDecoder.decode("")).append("\r\n");
		query.append( StringDecoder.decode("") );
		
		if ( filename != null && filename.trim().length() > 0 ){			
			parameters.add(dosFileNameToSql(filename));
			query.append(StringDecoder.decode("")).append("\r\n");
		} 
		
		if ( f > 0 ) {
			parameters.add(new Timestamp(f));
			parameters.add(new Timestamp(t));
			query.append( StringDecoder.decode("")).append("\r\n");
		}
		
		// The access type comes from the "uid" parameter and filters only when present and not
		// empty.
		if ( accessType != null && ( ! accessType.equals(EMPTY_VALUE))) {
			parameters.add( accessType );
			query.append( StringDecoder.decode("")).append("\r\n");
		}		
		
		query.append(StringDecoder.decode("")).append("\r\n");
		
		boolean isAdmin = System.getProperty( "", StringDecoder.decode("")).equals(StringDecoder.decode(""));
		
		SelectQuery sel = new SelectQuery( conn );
		sel.prepareAndExecute( query.toString(), parameters );
		
		List list = new ArrayList();
		// Columns 0 to 4 map onto the bean's fields in order, and non-numeric hash or count values
		// become 0.
		for ( List row = sel.nextRow(); row != null; row = sel.nextRow() ){
			if ( isAdmin && row.get(2)!= null && ((String) row.get(2)).startsWith( StringDecoder.decode("") )){
				// rows with this file name prefix are not listed
			} else {
				AccessLogBean logBean = new AccessLogBean();
				logBean.tlf = ((String)row.get(0));
				logBean.absolutePath = ((String) row.get(1));
				logBean.fileName = ((String) row.get(2));
				logBean.pathHash = FileUtils.toInt(((String)row.get(3)), 0);
				logBean.count   = FileUtils.toInt(((String)row.get(4)), 0);
				logBean.computeRelativePath();
				list.add(logBean);
			}
		}
		// Stored in the session so that a later detail request's index refers to this exact list
		// order.
		request.getSession().setAttribute( EMPTY_VALUE, list);
	}
	
	/* (non-Javadoc)
	 * @see com.velronia.wefmanager.handler.SynaManDbHandler#handle(java.sql.Connection)
	 */
	@Override
	protected boolean handle(Connection conn) throws SQLException{
		String mode = request.getParameter( StringDecoder.decode("") );
		if ( mode == null ){
			showLogList();
		} else if ( mode.equals(StringDecoder.decode(""))){
			try {
				loadLogs( conn );
			}catch ( SQLException se ){
				LoggingFW.log(40000, this, StringDecoder.decode("") + se.getMessage());
				displayInternalServerError();
				return true;
			}
			showLogList();
		} else if ( mode.equals(StringDecoder.decode("")) ){
			showLogDetail(conn);
		}
		return true;
	}	
	
	/**
	 * Show log detail.
	 *
	 * @param conn the conn
	 */
	private void showLogDetail( final Connection conn ){
		List list = (List) request.getSession().getAttribute(EMPTY_VALUE);
		if ( list == null ){
			showLogList();
			return;
		}
		
		int index = Integer.parseInt(request.getParameter(EMPTY_VALUE));

		// An index outside the stored list (for a list of 3, anything but 0 to 2) is logged with
		// the list size and falls back to the form.
		if ( index < 0 || index >= list.size() ){
			LoggingFW.log(40000, this, StringDecoder.decode("") + index + 
				StringDecoder.decode("") + list.size() );
			showLogList();
			return;
		}
		
		AccessLogBean logBean = (AccessLogBean) list.get(index);
		
		try {
			AccessLogSearch als = new AccessLogSearch( conn );
			List<AccessLogBeanDetail> details = new ArrayList<AccessLogBeanDetail>();
			// searchEntries returns the match count, and the loop reads the current row and then
			// advances exactly that many times.
			int count = als.searchEntries( logBean.pathHash, logBean.fileName, logBean.absolutePath);
			
			for ( int i = 0; i < count; i++ ){
				ExACCESS_LOG eal = als.getCurrent();
				AccessLogBeanDetail bean = new AccessLogBeanDetail(eal);
				details.add( bean );
				als.moveToNext();
			}
			
			request.setAttribute( StringDecoder.decode(""), details );
			request.setAttribute( StringDecoder.decode(""), logBean );
			dispatchToJsp( StringDecoder.decode("") );
			
		} catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			displayInternalServerError();
		}		
	}
	
	/**
	 * Show log list.
	 */
	private void showLogList(){
		LicBean lb = LicBean.getInstance();
		
		// License types below 3 get a different JSP and no user list.
		if ( lb.getLicType() < 3 ){
			dispatchToJsp( StringDecoder.decode(""));
			return;
		}
		
		
		List userList = UserManager.getInstance().getUsers();
		
		List list = new ArrayList();
		for ( Iterator it = userList.iterator(); it.hasNext(); ){
			UserHolder user = (UserHolder) it.next();
			UserLoginBean bean = new UserLoginBean();
			bean.fullName = user.getFullName();
			bean.login = user.getLogin();
			list.add(bean);
		}
		// Ordered by UserLoginBean's natural ordering.
		Collections.sort(list);
		
		// The default end date is tomorrow (now plus 86,400,000 ms), and the start is 180 days
		// back; 180L keeps 15,552,000,000 ms from overflowing int arithmetic.
		request.setAttribute( StringDecoder.decode(""), FileUtils.formatDate(System.currentTimeMillis()+24*60*60*1000, false));
		long sixMonthsBack = System.currentTimeMillis() - 180L*24*60*60*1000;
		request.setAttribute( StringDecoder.decode(""), FileUtils.formatDate((sixMonthsBack), false));
		request.setAttribute( StringDecoder.decode(""), list );
		
		dispatchToJsp( StringDecoder.decode(""));
	}
}
