/*
 * Declares the server-side operations of the file front end as a single interface that
 * implementations fill in. Every method except reset receives the current HttpServletRequest as a
 * parameter, so an implementation reads request context from the argument of each call. Many
 * methods declare the checked ServiceException, and callers of those must handle it. The others
 * return status or result objects from the client package, plain strings, arrays, or a
 * java.io.File.
 */
package com.velronia.ajaxfe.rpc;

import com.velronia.ajaxfe.client.ServiceException;
import com.velronia.ajaxfe.client.FileInfo;
import com.velronia.ajaxfe.client.OperationStatus;
import com.velronia.ajaxfe.client.TaskBatch;
import com.velronia.ajaxfe.client.UploadResult;
import com.velronia.ajaxfe.client.NamedEntry;
import com.velronia.ajaxfe.client.FileItem;
import com.velronia.ajaxfe.client.UploaderOptions;
import com.velronia.ajaxfe.client.ItemSelection;
import com.velronia.ajaxfe.client.DocumentInfo;
import com.velronia.ajaxfe.client.ItemBundle;
import com.velronia.ajaxfe.client.ViewSettings;
import com.velronia.ajaxfe.client.Permissions;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ServiceApi {
	void notifyClient(HttpServletRequest request, String first, String second, String third);
	ItemSelection getAccountInfo(HttpServletRequest request, String rootPath);
	String formatRecords(HttpServletRequest request, String[] container, String outputFile, String delimiter, String[] argument);
	String fetchContent(HttpServletRequest request, String filePath, String argument, String summaryArg) throws ServiceException;
	String getEntryName(HttpServletRequest request, String argument, int number) throws ServiceException;
	/**
	 * Has the same fourteen parameters, in the same order and with the same types, as runQuery.
	 * This one returns a String and declares ServiceException, while runQuery returns a FileItem
	 * and declares no checked exception.
	 */
	String executeSearch(HttpServletRequest request, String rootPath, String pattern, String[] filters, boolean caseSensitive, int maxResults, boolean flagOne, String authorFilter, String directoryPath, String reportPath, String sqlFile, String query, String outputFile, boolean flagTwo) throws ServiceException;
	NamedEntry[] listFolders(HttpServletRequest request, String fileName, String rootPath) throws ServiceException;
	OperationStatus performOperation(HttpServletRequest request, String sourcePath, String destinationPath, String rootPath, boolean textContent);
	String renameItem(HttpServletRequest request, String fileName, String existingPath, String targetPath, String permission);
	/**
	 * The only operation with no request argument, so whatever it resets cannot depend on the
	 * calling request.
	 */
	void reset();
	ItemBundle findUser(HttpServletRequest request, String content, String path, String filePath);
	ViewSettings loadDocument(HttpServletRequest request, boolean targetPath, String filePath, String sqlFile, String content);
	String getPathPrefix(HttpServletRequest request, String argument, String path, String textContent) throws ServiceException;
	/**
	 * Unlike the other methods, the request comes second here, after a boolean.
	 */
	String buildPath(boolean content, HttpServletRequest request, String argument, String path, String[] fileNames) throws ServiceException;
	DocumentInfo getCurrentUser(HttpServletRequest request);
	String resolveLink(HttpServletRequest request, String pattern, String existingPath, String summaryArg, String filePath) throws ServiceException;
	/**
	 * Takes four strings and then two longs after the request. Swapped string arguments still
	 * type-check, so callers must keep the declared order.
	 */
	UploadResult getChunk(HttpServletRequest request, String fragments, String posArg, String countArg, String rootPath, long activeUploads, long folderPath);
	String getUserName(HttpServletRequest request) throws ServiceException;
	FileItem runQuery(HttpServletRequest request, String rootPath, String pattern, String[] filters, boolean caseSensitive, int maxResults, boolean textContent, String authorFilter, String directoryPath, String reportPath, String sqlFile, String query, String outputFile, boolean active);
	String getTemplate(HttpServletRequest request, String argument, String docPath) throws ServiceException;
	/**
	 * Returns a File rather than content and declares no checked exception, so failure must show
	 * in the returned value.
	 */
	File getUploadFile(HttpServletRequest request, String docPath, String baseUrl);
	boolean checkAccess(HttpServletRequest request, String endPos, String segmentPath, String startPos, String defaultPath);
	/**
	 * The only method that also receives the response, which lets an implementation write to it
	 * directly.
	 */
	UploaderOptions handleRequest(HttpServletRequest request, HttpServletResponse response);
	String buildUrls(HttpServletRequest request, String argument, String docPath, String fragment, String[] titles) throws ServiceException;
	String joinValues(HttpServletRequest request, String separator, String delimiter, String[] environment) throws ServiceException;
	TaskBatch mergeSettings(HttpServletRequest request, String argument, String rootPath, TaskBatch summaryArg) throws ServiceException;
	/**
	 * Returns an array, so an implementation can report several entries or none in one call.
	 */
	Permissions[] listRoots(HttpServletRequest request) throws ServiceException;
	String buildLinks(HttpServletRequest request, String filePath, String title, String[] message) throws ServiceException;
	FileInfo[] listEntries(HttpServletRequest request, String endPos, String summaryArg, String content) throws ServiceException;
}
