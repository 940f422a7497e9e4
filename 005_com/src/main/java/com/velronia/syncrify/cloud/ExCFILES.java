/*
 * Adds CSV output to the CFILES data access object, with constructors that pass an optional JDBC
 * connection up to the parent.
 */
package com.velronia.syncrify.cloud;

import java.sql.Connection;

import unnamed.StringDecoder;

public class ExCFILES extends DaoCFILES {

	public ExCFILES() {
		super();
	}
	
	public ExCFILES(Connection itsConnection) {
		super(itsConnection);
	}

	/**
	 * Returns the contents of this object in CSV format
	 */
	public String saveToCSV () {
		String sep = StringDecoder.xorDecode("");
		String quotes = "\"";

		// A null UPLOADED_ON or MD5 gives an empty quoted field, and a separator also follows the
		// last field.
		return quotes + FILENAME + quotes + sep + 
				quotes + FOLDERID + quotes + sep + 
				quotes + ACTION + quotes + sep + 
				quotes + (UPLOADED_ON == null ? "" : UPLOADED_ON.toString()) + quotes + sep + 
				quotes + LMD + quotes + sep + 
				quotes + SIZE + quotes + sep + 
				quotes + (MD5 == null ? "" : MD5) + quotes + sep ;
	}

}
