package com.velronia.sradef.plugin;

import com.velronia.sradef.db.ExSITE;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/** 
 * This class provides access to hooks in the application for customization. 
 */

public class HookRegistry {

	List<RequestListener> hooks = new ArrayList<>(5);
	
	private static HookRegistry instance = null;
	
	/** Singleton access */
	public static HookRegistry getInstance() {
		if (instance == null)
			instance = new HookRegistry();
		return instance;
	}
	
	
	/** Add a listener to this list. 
	 * @param listener to add
	 */
	public void addHook(RequestListener listener) {
		hooks.add(listener);
	}
	
	/**
	 * Passes the action to every registered hook before it is processed. */
	public void notifyBefore(String actionName, boolean transactional, Connection conn, HttpServletRequest request) throws SQLException {
		for (int i = 0; i < hooks.size(); i++) {
			RequestListener li = hooks.get( i );
			li.onRequest(actionName, transactional, conn, request);
		}
	}


	/**
	 * Passes the action to every registered hook after it is processed. */
	public void notifyAfter(String actionName, boolean transactional, Connection conn, HttpServletRequest request) throws SQLException {
		for (int i = 0; i < hooks.size(); i++) {
			RequestListener li = hooks.get( i );
			li.onResponse(actionName, transactional, conn, request);
		}
	}
	
	/**
	 * Passes the deployment details to every registered hook. */
	public void notifyDeploy(Connection conn, HttpServletRequest request, ExSITE oldSite, ExSITE newSite, String deployPackage, 
			String forceRecopy, String deployTemplates, String deployDBConstants, String deployDBData) {
		for (int i = 0; i < hooks.size(); i++) {
			RequestListener li = hooks.get( i );
			li.processRequest(conn, request, oldSite, newSite, deployPackage, forceRecopy, deployTemplates, deployDBConstants, deployDBData);
		}
	}
	
	private HookRegistry() {
	}
}
