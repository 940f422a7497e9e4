package com.velronia.sradef.util;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.sradef.db.ExMAPPING;

import java.sql.Connection;
import java.sql.SQLException;

import unnamed.StringDecoder;

public class MappingPathResolver {
	/**
	 * 
	 * @param tag_idx Database serial ID of the content
	 * @return Returns path of hierarchy of mapping from the top level mappings.
	 */
	public String resolvePath(String tag_idx) {
		if (!FileUtils.isNumeric(tag_idx))
			return ""; 
		
		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return "";
		}
		
		try {
			return buildPathFromId(conn, Integer.parseInt(tag_idx));
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return "";
		} finally {
			ConnectionPool.getInstance().releaseConnection(conn);
		}
	}
	
	private String buildPathFromId(Connection conn, int id) throws SQLException {
		ExMAPPING mapping = new ExMAPPING(conn);
		String path = "";
		if (mapping.fetchByPk(new Integer(id))) {
			ExMAPPING parent = mapping.fetchParent();
			int i = 0;
			// Walks up at most 10 parent levels
			while (i++ < 10) {
				if (parent == null) {
					break;
				}
				
				path = StringDecoder.decode("") + parent.getShortNameUrl() + StringDecoder.decode("") + extractLabel(parent.getSUBJECT()) + 
						StringDecoder.decode("") + path;
				if ((parent = parent.fetchParent()) != null) {
					path = StringDecoder.decode("") + path;					
				}
			}
		}
		
		return path;
	}

	/**
	 * Extracts the label from the value of the SUBJECT field.
	 * @param subject Value of SUBJECT field.
	 */
	private String extractLabel(String subject) {
		if (subject == null)
			return "";

		int p = subject.indexOf('-');
		if (p == -1) {
			p = subject.indexOf(':');
		}
		
		if (p >= 0) {
			return subject.substring(0, p - 1).trim();
		}
		
		Tokenizer st = new Tokenizer(subject, StringDecoder.decode(""));
		if (st.countTokens() > 1) {
			return st.getToken(0) + StringDecoder.decode("") + st.getToken(1);
		} else {
			return subject.trim();
		}
	}
}
