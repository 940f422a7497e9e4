/*
 * Declares a contract of request-driven service operations that a caller invokes with the current
 * HttpServletRequest; every method except reset receives that request, so an implementation works
 * from the caller's request rather than from state passed between calls. Methods that declare
 * ServiceException report failure through that checked type, which callers must catch or rethrow.
 * The others can signal trouble only through their return value or an unchecked exception.
 */
package com.velronia.ajaxfe.service;

import com.velronia.ajaxfe.client.ActionResult;
import com.velronia.ajaxfe.client.ByteRange;
import com.velronia.ajaxfe.client.ConfigEntry;
import com.velronia.ajaxfe.client.ConfigItem;
import com.velronia.ajaxfe.client.CookieData;
import com.velronia.ajaxfe.client.FileEntry;
import com.velronia.ajaxfe.client.RequestFilter;
import com.velronia.ajaxfe.client.ResponseHandler;
import com.velronia.ajaxfe.client.Route;
import com.velronia.ajaxfe.client.ServiceException;
import com.velronia.ajaxfe.client.StreamHandle;
import com.velronia.ajaxfe.client.TaskHandle;
import com.velronia.ajaxfe.client.UserSession;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface AjaxService {
	/**
	 * getAccount declares no ServiceException, so a missing account can only show up in the
	 * returned UserSession or as an unchecked exception.
	 */
	UserSession getAccount(HttpServletRequest request);

	/**
	 * applyFilter takes an existing RequestFilter as f3 and returns a RequestFilter, so its result
	 * can be fed into a later call.
	 */
	RequestFilter applyFilter(HttpServletRequest request, String f1, String f2, RequestFilter f3)
			throws ServiceException;

	ConfigItem[] listItems(HttpServletRequest request, String f1, String f2) throws ServiceException;

	ActionResult createResult(HttpServletRequest request, boolean f1, String f2, String f3, String f4);

	String joinPaths(HttpServletRequest request, String[] f1, String f2, String f3, String[] f4);

	FileEntry[] listEntries(HttpServletRequest request, String f1, String f2, String f3) throws ServiceException;

	String buildKey(HttpServletRequest request, String f1, String f2, String f3, String f4);

	String getHeaderValue(HttpServletRequest request, String f1, String f2) throws ServiceException;

	String readParameter(HttpServletRequest request, String f1) throws ServiceException;

	String renderPage(boolean f1, HttpServletRequest request, String f2, String f3, String[] f4)
			throws ServiceException;

	StreamHandle openStream(HttpServletRequest request, String f1, String f2, String f3);

	/**
	 * reset takes no request and no arguments, so it can only act on state that the implementing
	 * object holds itself.
	 */
	void reset();

	String loadSnapshot(HttpServletRequest request, String f1, String f2, String[] f3) throws ServiceException;

	String formatMessage(HttpServletRequest request, String f1, String f2, String f3) throws ServiceException;

	CookieData getCookieData(HttpServletRequest request, String f1);

	String getBody(HttpServletRequest request) throws ServiceException;

	/**
	 * startTask and createSession take the same fourteen parameters in the same order. startTask
	 * returns a TaskHandle without declaring ServiceException, while createSession returns a
	 * String and may throw.
	 */
	TaskHandle startTask(HttpServletRequest request, String f1, String f2, String[] f3, boolean f4, int f5,
			boolean f6, String f7, String f8, String f9, String f10, String f11, String f12, boolean f13);

	String buildArgs(HttpServletRequest request, String f1, String f2, String[] f3) throws ServiceException;

	void writeLog(HttpServletRequest request, String f1, String f2, String f3);

	String buildQuery(HttpServletRequest request, String f1, String f2, String f3, String f4) throws ServiceException;

	String loadBundle(HttpServletRequest request, String f1, String f2, String f3, String[] f4)
			throws ServiceException;

	boolean isAllowed(HttpServletRequest request, String f1, String f2, String f3, String f4);

	/**
	 * handleRequest is the only method here that also receives the HttpServletResponse, so it
	 * alone can write to the client directly.
	 */
	ResponseHandler handleRequest(HttpServletRequest request, HttpServletResponse response);

	String lookupValue(HttpServletRequest request, String f1, String f2, String f3) throws ServiceException;

	Route[] getRoutes(HttpServletRequest request) throws ServiceException;

	String fetchLine(HttpServletRequest request, String f1, int f2) throws ServiceException;

	File resolveFile(HttpServletRequest request, String f1, String f2);

	String createSession(HttpServletRequest request, String f1, String f2, String[] f3, boolean f4, int f5,
			boolean f6, String f7, String f8, String f9, String f10, String f11, String f12, boolean f13)
			throws ServiceException;

	/**
	 * readRange carries its two bounds f5 and f6 as long, so offsets past the int range fit. Like
	 * openStream, it declares no ServiceException.
	 */
	ByteRange readRange(HttpServletRequest request, String f1, String f2, String f3, String f4, long f5, long f6);

	/**
	 * loadConfig names its request parameter f1, so each later argument name is shifted by one
	 * compared with the sibling methods.
	 */
	ConfigEntry loadConfig(HttpServletRequest f1, String f2, String f3, String f4, boolean f5);
}
