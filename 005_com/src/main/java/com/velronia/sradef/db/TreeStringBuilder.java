/*
 * Renders the category hierarchy as text through recursive queries. Each level selects the
 * children of a parent key and appends one entry per row, made of the key, an optional selection
 * marker and the indented name, then descends into that row before moving to its next sibling.
 * buildTree starts at parent -1 with -2 as the selected key, and buildTreeFrom marks the given
 * key. In host-based mode the query also takes categoryname when it is non-empty, and an
 * SQLException is logged and gives an empty string.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

/**
 * Builds a tree string from the category hierarchy stored in the database.
 */
public class TreeStringBuilder extends CategoryList {

	/**
	 * Initialize with a database connection
	 * @param con Connection
	 */
	public TreeStringBuilder( java.sql.Connection con ) {
		super( con );
	}

	/**
	 * Build the string representing the category tree
	 * @return String
	 */
	public String buildTree(String categoryname) {
		try {
			StringBuffer sb = new StringBuffer();
			sb.append( unnamed.StringDecoder.xorDecode( "" ) );
			// -2 is only compared with each row's key, so no marker appears unless a category has
			// key -2.
			return appendTree( sb, -1, 0, -2, categoryname ).toString();
		}
		catch ( java.sql.SQLException ex ) {
			LoggingFW.log( 40000, this, unnamed.StringDecoder.xorDecode( "" ), ex);
		}
		// Reached only after an SQLException has been logged, and any text already built is
		// discarded.
		return "";
	}
	
	public String buildTreeFrom( int selItem, String categoryname) {
		try {
			StringBuffer sb = new StringBuffer();
			sb.append( unnamed.StringDecoder.xorDecode( "" ) );
			return appendTree( sb, -1, 0,  selItem, categoryname ).toString();
		}
		catch ( java.sql.SQLException ex ) {
			LoggingFW.log( 40000, this, unnamed.StringDecoder.xorDecode( "" ), ex);
		}
		return "";
	}

	private StringBuffer appendTree( StringBuffer sb, int parentKey, int indent, int selItem, String categoryname ) throws java.sql.SQLException {
		// Each recursion level opens its own Statement, so the depth of the tree sets how many
		// statements are open at once.
		java.sql.Statement stmt  = connection.createStatement();
		java.sql.ResultSet rs = null;
		String sql = "";
		// Only host-based mode can add categoryname to the query; otherwise the filter is the
		// parent key alone.
		if(StaticConfig.getInstance().isHostBased()) {
			if(categoryname == null || categoryname.length() == 0){
			sql = new StringBuilder(unnamed.StringDecoder.xorDecode( "" )).append(parentKey).append(unnamed.StringDecoder.xorDecode( "" )).toString(); 
			}
				else{
				sql = new StringBuilder(unnamed.StringDecoder.xorDecode( "" )).append(parentKey).append(unnamed.StringDecoder.xorDecode( "" )).append(categoryname).append(unnamed.StringDecoder.xorDecode( "" )).toString(); 
			}
		}
		else {
			sql = new StringBuilder(unnamed.StringDecoder.xorDecode( "" )).append(parentKey).toString();
		}
		rs = stmt.executeQuery( sql );
		String str = indent( indent );
		while( rs.next() ) {
			// Column 1 must hold an integer as text; otherwise parseInt throws
			// NumberFormatException, which the SQLException handlers in buildTree and
			// buildTreeFrom do not catch.
			int key = Integer.parseInt(rs.getString( 1 ));
			String $selItem = "";
			if(key == selItem)
				$selItem = unnamed.StringDecoder.xorDecode( "" );
			
			sb.append(new StringBuilder(unnamed.StringDecoder.xorDecode( "" )).append(key).append($selItem).append(unnamed.StringDecoder.xorDecode( "" )).append(str).append(rs.getString( 2 )).toString() );
			// Raised for the child call and restored afterwards, so siblings keep the prefix str
			// that was computed before the loop; a child of a top-level row gets indent 1, and its
			// children get 2.
			indent += 1;
			appendTree( sb, Integer.parseInt( rs.getString( 1 ) ), indent, selItem ,categoryname );
			indent -= 1;
		}
		rs.close();
		stmt.close();
		indent = 0;
		return sb;
	}

	private String indent( int indent ) {
		StringBuffer sb = new StringBuffer();
		// Repeats one fixed piece indent times, so indent 2 gives two copies and 0 gives an empty
		// string.
		for( int i=1; i<=indent; i++ ) sb.append( unnamed.StringDecoder.xorDecode( "" ) );
		return sb.toString();
	}
}
