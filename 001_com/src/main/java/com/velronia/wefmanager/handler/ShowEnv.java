/*
 * Serves a diagnostic page whose view is picked by one request parameter: handle compares it,
 * ignoring case, against a chain of names and calls one private view, falling back to setting a
 * JVM system property when nothing matches or the parameter is absent. Each view reads its own
 * request parameters, gathers data from shared singletons such as the application config, cache
 * manager, log monitor and machine info, and ends with one of the inherited output calls
 * displayError, displayText or dispatchToJsp. The bit toggle writes a long config value and then
 * re-renders the license summary, which reads config flags back.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.cache.CacheManager;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.BitUtil;
import com.velronia.commons.util.LogMonitor;
import com.velronia.commons.util.MiscUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.util.MachineInfo;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.catalina.util.ServerInfo;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import unnamed.StringDecoder;

/**
 * 
 * This class is used to show the environment under which the server is running.
 * 
 * 
 */
public class ShowEnv extends SynaManHandler {

	/**
	 * Builds one page from optional echoes of two request parameters wrapped in fixed text,
	 * followed by either a fixed multi-line notice when the config file is absent or the whole
	 * file contents; a read failure is logged at level 40000 and leaves only the echoed text.
	 */
	private void showConfigFile() {
		StringBuffer sb = new StringBuffer();
		String plain = request.getParameter(StringDecoder.decode(""));
		String raw = request.getParameter(StringDecoder.decode(""));
		
		if (plain != null) {
			sb.append(StringDecoder.decode("")).append(plain).append(StringDecoder.decode(""));
		}
		
		if (raw != null) {
			sb.append(StringDecoder.decode("")).append(raw).append(StringDecoder.decode(""));
		}
		
		
		File configFile = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
		
		if (configFile.exists() == false) {
			sb.append(StringDecoder.decode(""));
			sb.append(StringDecoder.decode(""));
			sb.append(StringDecoder.decode(""));
			sb.append(StringDecoder.decode(""));
			sb.append(StringDecoder.decode(""));
			sb.append(StringDecoder.decode(""));
			sb.append(StringDecoder.decode(""));
		} else {
			try {
				String fileContent = MiscUtil.readFile(configFile);
				sb.append(fileContent);
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			}
		}
		
		displayError(StringDecoder.decode(""), sb.toString());
	}	
	
	@Override
	public boolean handle() {
		// The inherited handling runs before any parameter is read or any view is chosen.
		super.handle();

		// A null action skips every comparison and falls through to setSystemProperty; the first
		// matching name wins, so the order of the chain matters if two names could match.
		String action = request.getParameter(StringDecoder.decode(""));
		if ((action != null) && action.equalsIgnoreCase(StringDecoder.decode(""))) {
			showCacheStatus();
		} else if ((action != null) && action.equalsIgnoreCase(StringDecoder.decode(""))) {
			showFileHead();
		} else if ((action != null) && action.equalsIgnoreCase(StringDecoder.decode(""))) {
			showConfigFile();
		} else if ((action != null) && action.equalsIgnoreCase("")) {
			showLicenseSummary();
		} else if ((action != null) && action.equalsIgnoreCase(StringDecoder.decode(""))) {
			toggleConfigBit();
		} else if ((action != null) && action.equalsIgnoreCase(StringDecoder.decode(""))) {
			setLoggerLevel();
		} else if ((action != null) && action.equalsIgnoreCase(StringDecoder.decode(""))) {
			showMachineInfo();
		} else if ((action != null) && action.equalsIgnoreCase(StringDecoder.decode(""))) {
			showRequestHeaders();
		} else if ((action != null) && action.equalsIgnoreCase(StringDecoder.decode(""))) {
			showServerInfo();
		} else if ((action != null) && action.equalsIgnoreCase(StringDecoder.decode(""))) {
			showRecentLogs();
		} else if ((action != null) && action.equalsIgnoreCase(StringDecoder.decode(""))) {
			showRequestInfo();
		} else if ((action != null) && action.equalsIgnoreCase(StringDecoder.decode(""))) {
			showDecodedValue();
		} else {
			setSystemProperty();
		}
		// Returns true on every path, including when the chosen view reported an error.
		return true;
	}

	/**
	 * Looks up a log4j logger by the given name and forces it to DEBUG; log4j creates a logger
	 * that does not exist yet, so any non-null name is accepted.
	 */
	private void setLoggerLevel() {
		String clazz = request.getParameter(StringDecoder.decode(""));
		if (clazz == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		
		Logger logger = Logger.getLogger(clazz);
		
		logger.setLevel(Level.DEBUG);
		displayError(StringDecoder.decode(""), StringDecoder.decode(""));
		
	}

	/**
	 * 
	 * Shows the current status of the cache
	 */
	private void showCacheStatus() {
		// The named entry is evicted before the report is built, so the report already reflects
		// the removal.
		String s = request.getParameter(StringDecoder.decode(""));
		if (s != null) {
			CacheManager.getInstance().removeEntry(s);
		}

		String p = request.getParameter(StringDecoder.decode(""));
		// Truncation is requested by the mere presence of the parameter, whatever its value.
		boolean truncate = (p != null);

		String report = CacheManager.getInstance().buildReport(truncate);
		displayError(StringDecoder.decode(""), report);
	}

	/**
	 * Sets or clears one flag in a long config value and persists it. Only the masks 1, 2, 4, 8,
	 * 16, 32 and 64 are accepted, each branch passing the bit number itself as the mask; any other
	 * number shows an error and saves nothing.
	 */
	private void toggleConfigBit() {
		try {
			// A missing or non-numeric bit number throws NumberFormatException, and a missing
			// on/off parameter throws NullPointerException at the equals call; both are caught by
			// the Throwable handler at the end, which shows the exception class name.
			int bitNo = Integer.parseInt(request.getParameter(StringDecoder.decode("")));
			String turnOn = request.getParameter(StringDecoder.decode(""));
			boolean turnOnFlag = turnOn.equals("");
			String configKey = "";
			// An unset key reads as 0, so the first toggle starts from a value with no bits set.
			long currValue = AppConfig.getInstance().getLongValue(configKey, 0L);
			long result = -1;
			if (bitNo == 4) {
				if (turnOnFlag) {
					result = BitUtil.setBits(currValue, 4L);
				} else {
					result =  BitUtil.clearBits(currValue, 4L);
				}
			} else if (bitNo == 1) {
				if (turnOnFlag) {
					result = BitUtil.setBits(currValue, 1L);
				} else {
					result = BitUtil.clearBits(currValue, 1L);
				}
			} else if (bitNo == 16) {
				if (turnOnFlag) {
					result = BitUtil.setBits(currValue, 16L);
				} else {
					result = BitUtil.clearBits(currValue, 16L);
				}
			} else if (bitNo == 2) {
				if (turnOnFlag) {
					result = BitUtil.setBits(currValue, 2L);
				} else {
					result = BitUtil.clearBits(currValue, 2L);
				}
			}
			
			else if (bitNo == 8) {
				if (turnOnFlag) {
					result = BitUtil.setBits(currValue, 8L);
				} else {
					result = BitUtil.clearBits(currValue, 8L);
				}
			} 
			
			else if (bitNo == 32) {
				if (turnOnFlag) {
					result = BitUtil.setBits(currValue, 32L);
				} else {
					result = BitUtil.clearBits(currValue, 32L);
				}
			} 
			
			else if (bitNo == 64) {
				if (turnOnFlag) {
					result = BitUtil.setBits(currValue, 64L);
				} else {
					result = BitUtil.clearBits(currValue, 64L);
				}
			} 
			
			else {
				displayError(StringDecoder.decode(""), StringDecoder.decode(""));
				return;
			}
			
			// result starts at -1, so the save is skipped if it never received a non-negative
			// value.
			if (result > -1) {
				try {
					// The new value is stored as a decimal string, and saveConfig follows so it is
					// written out as well as set.
					AppConfig.getInstance().setConfigValue(configKey, result + "", (short) 2);
					AppConfig.getInstance().saveConfig();
				} catch (InvalidInputException e) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
					displayError(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
					return;
				}
			}
			// On success the summary page is shown, reading the flags back from config.
			showLicenseSummary();
		} catch (Throwable e) {
			// Catching Throwable means parsing and null errors still produce a page instead of
			// propagating out of handle.
			displayError(StringDecoder.decode(""), e.getClass().getName() + StringDecoder.decode(""));
		}
	}
	
	/**
	 * Joins three lines from Tomcat's ServerInfo with CRLF: the server info string, the build and
	 * the server number.
	 */
	private void showServerInfo() {
		StringBuffer sb = new StringBuffer();
		sb.append(ServerInfo.getServerInfo());
		sb.append("\r\n").append(StringDecoder.decode("")).append(ServerInfo.getServerBuilt());
		sb.append("\r\n").append(StringDecoder.decode("")).append(ServerInfo.getServerNumber());
		displayText(sb.toString().toString());
	}

	/**
	 * A marker line is appended to the log monitor before its lines are read; each line is then
	 * joined with CRLF.
	 */
	private void showRecentLogs() {
		LogMonitor.getInstance().append(StringDecoder.decode(""));
		List list = LogMonitor.getInstance().getData(true);
		StringBuffer sb = new StringBuffer();
		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			String newLine = (String) iterator.next();
			sb.append(newLine + "\r\n");
		}
		displayText(sb.toString());
	}

	
	
	/**
	 * Returns one of two labelled strings depending on whether hasBits reports the mask set in
	 * configValue; the mask number itself is embedded in the text.
	 */
	private String describeBitFlag(long configValue, int bit) {
		if (BitUtil.hasBits(configValue, bit)) {
			return StringDecoder.decode("") + bit + StringDecoder.decode("") + StringDecoder.decode("");
		} else {
			return StringDecoder.decode("") + bit + StringDecoder.decode("")  + StringDecoder.decode("");
		}
	}

	/**
	 * Encryption key, host name and creation date are shown only when the boolean config value
	 * read into development is true; otherwise a fixed message replaces all three.
	 */
	private void showMachineInfo() {
		String table = "";
		boolean development = AppConfig.getInstance().getBooleanValue(table);

		StringBuffer sb = new StringBuffer();
		if (development) {
			sb.append(StringDecoder.decode(""))
			.append(MachineInfo.getInstance().getEncryptionKey()).append(StringDecoder.decode(""));
			sb.append(StringDecoder.decode(""))
			.append(MachineInfo.getInstance().getHostName()).append(StringDecoder.decode(""));
			sb.append(StringDecoder.decode(""))
			.append(MiscUtil.formatDate(MachineInfo.getInstance().getCreationDate()));
		} else {
			sb.append(StringDecoder.decode(""));
		}
		displayError(StringDecoder.decode(""), sb.toString());
	}

	/**
	 * Echoes an optional parameter together with its length, its hex form and the request
	 * character encoding, so the raw characters the container decoded can be compared; two fixed
	 * attributes are always set before forwarding to a JSP.
	 */
	private void showRequestInfo() {
		String data = request.getParameter(StringDecoder.decode(""));
		if (data != null) {
			request.setAttribute(StringDecoder.decode(""),
					StringDecoder.decode("") + data + StringDecoder.decode("") + data.length() + StringDecoder.decode("") + MiscUtil.toHexString(data)
					+ StringDecoder.decode("") + request.getCharacterEncoding());
		}
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));

	}
	
	/**
	 * Reads at most 10000 bytes from the start of the file named by the request and shows it as
	 * plain text; a missing name or a VelroniaException becomes an error page.
	 */
	private void showFileHead() {
		String fileName = request.getParameter(StringDecoder.decode(""));
		if (fileName == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		} 
		
		try {
			int maxByteCount = 10000;
			String head = MiscUtil.readFileHead(fileName, maxByteCount);
			displayText(head);
		} catch (VelroniaException e) {
			displayError(StringDecoder.decode(""), e.getMessage());
		}
	}

	
	
	/**
	 * Without a value, forwards to a JSP with two fixed attributes; with one, shows the result of
	 * MiscUtil.decode, or the exception message after a fixed prefix.
	 */
	private void showDecodedValue() {
		String value = request.getParameter(StringDecoder.decode(""));
		if (value == null) {
			request.setAttribute(StringDecoder.decode(""),  StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}
		
		try {
			displayText(MiscUtil.decode(value));
			return;
		} catch (VelroniaException e) {
			displayText(StringDecoder.decode("") + e.getMessage());
			return;

		}
	}

	
	/**
	 * Collects descriptions of the seven masks 1 to 64 plus the user count from LicBean into a
	 * HashMap and renders it as an HTML table; HashMap keeps no insertion order, so rows need not
	 * follow the order of the puts.
	 */
	private void showLicenseSummary() {
		StringBuffer sb = new StringBuffer();

		String table = "";
		long configValue = AppConfig.getInstance().getLongValue(table, 0L);
		
		Map flags = new HashMap();
		
		flags.put(StringDecoder.decode(""), describeBitFlag(configValue, 4));
		flags.put(StringDecoder.decode(""), describeBitFlag(configValue, 1));
		flags.put(StringDecoder.decode(""), describeBitFlag(configValue, 16));
		flags.put(StringDecoder.decode(""), describeBitFlag(configValue, 2));
		flags.put(StringDecoder.decode(""), describeBitFlag(configValue, 8));
		flags.put(StringDecoder.decode(""), describeBitFlag(configValue, 32));
		flags.put(StringDecoder.decode(""), describeBitFlag(configValue, 64));
		
		flags.put(StringDecoder.decode(""), LicBean.getInstance().getUserCount() + "");
	
		sb.append(MiscUtil.toHtmlTable(flags, StringDecoder.decode("")));
		displayError(StringDecoder.decode(""), sb.toString());
	}

	/**
	 * Sets a JVM-wide property, seen by every later System.getProperty call in the process, only
	 * when the key is non-empty and a value is given; the JSP is forwarded to in every case, so a
	 * bare request just shows the page.
	 */
	private void setSystemProperty() {
		String key = request.getParameter(StringDecoder.decode(""));
		String value = request.getParameter(StringDecoder.decode(""));
		if ((key != null) && (key.length() > 0) && (value != null)) {
			System.setProperty(key, value);
		}
		dispatchToJsp(StringDecoder.decode(""));
	}

	
	/**
	 * Lists each header name once; for a repeated header, getHeader returns only its first value.
	 */
	private void showRequestHeaders() {
		StringBuffer sb = new StringBuffer();
        
		Enumeration headerNames = request.getHeaderNames();
		while (headerNames.hasMoreElements()) {
            String name = (String) headerNames.nextElement();
            String value = request.getHeader(name);
            sb.append(StringDecoder.decode("")).append(name)
            .append(StringDecoder.decode("")).append(value)
            .append(StringDecoder.decode(""));
        }
        displayError(StringDecoder.decode(""), sb.toString());
	}

	
}
