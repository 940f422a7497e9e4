/*
 * Lists existing pages of one type. The type comes from the request parameter, otherwise from the
 * session, otherwise a default. It is then written back to the session, so later requests without
 * the parameter reuse it. A StringListQuery runs with a site prefix plus a suffix chosen by type,
 * and the query object itself is handed to the JSP.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.StringListQuery;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.SiteManager;
import com.velronia.sradef.util.PageHelper;

import java.sql.SQLException;

import unnamed.StringDecoder;

/**
 * Displays the list of existing pages.
 * 
 */
public class DisplayExistingPageList extends BaseRequestHandler
{
	private static final String EMPTY_STRING = ""; 

	/** Default method */
	@Override
	public boolean handle() {

		String type = request.getParameter(StringDecoder.decode(""));

		StringListQuery query = new StringListQuery(dbConnection);

		try {
			String prefix;
			// The site prefix is applied only in host-based setups; otherwise a fixed prefix is
			// used.
			if (StaticConfig.getInstance().isHostBased())
				prefix = PageHelper.getSitePrefix(SiteManager.getInstance().getSiteName(request));
			else
				prefix = StringDecoder.decode("");

			if (type == null) {  // type parameter not provided
				type = (String) request.getSession().getAttribute("");
				if (type == null)
					type = StringDecoder.decode("");
			}
            // The resolved type is saved even if the query below fails.
            request.getSession().setAttribute("", type);
			if (type.equals(StringDecoder.decode(""))) {
				query.execute(prefix + StringDecoder.decode(""));
			} else if (type.equals(StringDecoder.decode(""))) {
				query.execute(prefix + StringDecoder.decode(""));
			} else if (type.equals(StringDecoder.decode(""))) {
				query.execute(prefix + StringDecoder.decode(""));
			} else {
				// Any type that matches none of the known values falls through to this last query.
				query.execute(prefix + StringDecoder.decode(""));
			}
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			this.displayInternalServerError();
			return true;
		}

		// The query object is stored rather than a copied list, so the JSP reads the results from
		// it.
		request.setAttribute(StringDecoder.decode(""), query);
		dispatchToJsp(StringDecoder.decode(""));
		return true;
	}
}
