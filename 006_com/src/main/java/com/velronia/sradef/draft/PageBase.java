/*
 * Holds page state shared by servlet views: a debug mode, two prefixes, an error message, an
 * onload parameter string and a list of TemplateVariable sub-variables. Lookups over that list are
 * linear scans; countByPrefix counts matches and findSubVar returns the first match by name. The
 * domain methods read a value from the HTTP session and splice it, together with debugMode,
 * between StringDecoder fragments. ControllerLinks extends this class and reads debugMode
 * directly, so its links reflect whatever debug mode was set before they are built.
 */
package com.velronia.sradef.draft;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.velronia.sradef.template.TemplateVariable;

import unnamed.StringDecoder;

public class PageBase {
	protected String debugMode;
	protected String prefix;
	protected String importPrefix;
	protected String errorMessage;
	protected String onloadParameterString;
	public static final String DOMAIN_NAME_FOR_NEW_SITES = "DomainNameForNewSites";
	/**
	 * Starts as an empty list with capacity 10. setSubVars replaces the reference without copying,
	 * and getSubVars hands out this same list, so changes a caller makes are seen by countByPrefix
	 * and findSubVar.
	 */
	protected List <TemplateVariable> subVars = new ArrayList<TemplateVariable>(10);
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * @param prefix
	 * @return Actual count of the number of object that have the given prefix.
	 */
	public int countByPrefix(String prefix) {
		// The argument shadows the prefix field; only subVars entries whose own prefix equals the
		// argument are counted.
		int result = 0;
		for (int i = 0; i < subVars.size(); i++) {
			if ( subVars.get(i).getPrefix().equals(prefix) ) {
				result++;
			}
		}
		return result;
	}

	public void setImportPrefix(String importPrefix){
		this.importPrefix = importPrefix;
	}
	
	public void setSubVars(List <TemplateVariable> subVars){
		this.subVars = subVars;
	}
	
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	public void setOnloadParameterString(String onloadParameterString){
		this.onloadParameterString = onloadParameterString;
	}
	
	public String getImportPrefix(){
		return importPrefix;
	}
	
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	
	public String getPrefix() {
		return prefix;
	}
	
	public List <TemplateVariable> getSubVars() {
		return subVars;
	}
	
	public String getDomainHtml(HttpServletRequest request){
		// getSession() creates a session when the request has none. A missing domain attribute
		// becomes an empty string, so the text null is never appended.
		HttpSession session = request.getSession();
		String sessionDomain = (String) session.getAttribute(DOMAIN_NAME_FOR_NEW_SITES);
		if ( sessionDomain == null ) {
			sessionDomain ="";
		}
		return new StringBuilder(StringDecoder.decode("")).append(getDebugMode()).append(StringDecoder.decode("")).append(sessionDomain).append(StringDecoder.decode("")).append(getDebugMode()).append(StringDecoder.decode("")).append(sessionDomain).append(StringDecoder.decode("")).toString();
	}
	public String getDomainText(HttpServletRequest request){
		HttpSession session = request.getSession();
		String sessionDomain = (String) session.getAttribute(DOMAIN_NAME_FOR_NEW_SITES);
		if ( sessionDomain == null ) {
			sessionDomain ="";
		}
		// Builds exactly the same string as getDomainHtml.
		return new StringBuilder(StringDecoder.decode("")).append(getDebugMode()).append(StringDecoder.decode("")).append(sessionDomain).append(StringDecoder.decode("")).append(getDebugMode()).append(StringDecoder.decode("")).append(sessionDomain).append(StringDecoder.decode("")).toString();
	}

	public String getDebugMode() {
		return debugMode;
	}
	
	public String getOnloadParameterString(){
		return onloadParameterString;
	}
	
	public TemplateVariable findSubVar(String name){
		// Returns the first entry with an equal name, or null when none matches, so callers must
		// check for null.
		for (int i = 0; i < subVars.size(); i++) {
			if (subVars.get(i).getName().equals(name) ) {
				return subVars.get(i);
			}
		}
		return null;
	}
	
	public void setDebugMode(String debugMode){
		this.debugMode = debugMode;
	}
	
	

}
