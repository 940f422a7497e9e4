/*
 * Formats a file row from the VOCFILES fields as one CSV line, adding only this export to what
 * DaoCFILES provides.
 */
package com.velronia.syncrify.cloud;

import java.sql.Connection;

import unnamed.StringDecoder;

public class ExCFILES extends DaoCFILES {
	public ExCFILES(Connection connection) {
		super(connection);
	}

	public ExCFILES() {
		super();
	}

	public String saveToCSV() {
		String separator = StringDecoder.decode("");
		String quote = "" + "\"";

		// Each of the seven values is wrapped in double quotes and followed by the separator, the
		// last one included. A null UPLOADED_ON or MD5 becomes empty text, while other nulls print
		// as the word null.
		return quote + this.FILENAME + quote + separator + quote + this.FOLDERID
				+ quote + separator + quote + this.ACTION + quote + separator + quote
				+ (this.UPLOADED_ON == null ? "" : this.UPLOADED_ON.toString())
				+ quote + separator + quote + this.LMD + quote + separator + quote
				+ this.SIZE + quote + separator + quote
				+ (this.MD5 == null ? "" : this.MD5) + quote + separator;
	}
}
