package com.velronia.sradef.db;

import com.velronia.sradef.api.Topic;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;

import java.sql.Connection;

/**
 * The purpose of this class is to hook up to the Topic interface if necessary
 */
public class ExMAPCATEGORY extends DaoMAPCATEGORY implements Topic {

	public ExMAPCATEGORY(Connection dbConn) {
		super(dbConn);
	}
	@Override
	public String getShortNameUrl () {
		return getAnchorHref ();
	}
	public ExMAPCATEGORY() {
		super();
	}
	@Override
	public String getAnchorString (String anchorText, String extra) {
		StringBuffer sb = new StringBuffer (512);
		boolean useCustomUrl = AppConfig.getInstance().getBooleanValue  (unnamed.G.L("")); 
		if (useCustomUrl) {
			sb.append (unnamed.G.L("")).append(getSHORTNAME()).append(unnamed.G.L(""))
			.append(extra).append(unnamed.G.L("")).append(anchorText).append(unnamed.G.L(""));
		} else {
			sb.append (unnamed.G.L(""))
			.append (StaticConfig.getInstance().getControllerPath()).append(unnamed.G.L("")).append(getSHORTNAME()).append("")
			.append(extra).append(unnamed.G.L("")).append(anchorText)
			.append(unnamed.G.L(""));
		}
		return sb.toString();
	}
	/**
	 * Returns a url built from the SHORTNAME field, either on its own or appended to the
	 * controller path, depending on the app config
	 * @return String
	 */
	public String getAnchorHref () {
		if (AppConfig.getInstance().getBooleanValue  (unnamed.G.L(""))) {
			return getSHORTNAME()+unnamed.G.L("");
		}
		return StaticConfig.getInstance().getControllerPath()+unnamed.G.L("")+getSHORTNAME();
	}
	@Override
	public long getLastModified () {
		// To effectively disable caching
		return System.currentTimeMillis ();
	}
}
