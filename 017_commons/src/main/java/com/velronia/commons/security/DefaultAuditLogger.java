/*
 * Supplies AuditLogManager with one audit log file per day, named by date, under TestData.
 */
package com.velronia.commons.security;

import com.velronia.commons.util.TGlob;

import java.io.File;

public class DefaultAuditLogger extends AuditLogManager {

	@Override
	public File getAuditLogFile() {
		return new File("TestData", TGlob.formatDateYYYYMMDD(System.currentTimeMillis()) + ".aul");
	}

}
