/*
 * Checks the upload progress that AjaxFacade reports for a request's session. A status is put into
 * the shared FileUploadStatusManager under a session ID, and then read back through getClientState
 * with requests built for that session and for another one. The reported size is a percentage: a
 * quarter while a quarter is transferred, 99 while the upload is still renaming even with every
 * byte in, and zero with an empty title for a session that has no upload.
 */
package com.velronia.ajaxfe.server;

import static org.junit.Assert.assertEquals;

import com.velronia.ajaxfe.client.DocumentInfo;
import com.velronia.commons.fileupload.FileUploadStatus;
import com.velronia.commons.fileupload.FileUploadStatusManager;
import java.lang.reflect.Proxy;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.junit.Test;

/** The file manager's upload-progress call (fileman RPC: AjaxFacade -> FileBrowser -> the session's upload status). */
public class UploadProgressJobTest {

	/**
	 * Both objects are dynamic proxies that answer only the methods the facade needs: the session
	 * gives the ID, and the request gives that session and a loopback remote address. Every other
	 * method returns null.
	 */
	static HttpServletRequest requestOfSession(String id) {
		HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] { HttpSession.class },
				(p, m, a) -> m.getName().equals("getId") ? id : null);
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(p, m, a) -> m.getName().equals("getSession") ? session : m.getName().equals("getRemoteAddr") ? "127.0.0.1" : null);
	}

	@Test
	public void reportsTheSessionsUploadAndNothingForAnotherSession() {
		FileUploadStatus upload = new FileUploadStatus(false);
		upload.setSessionID("upload-session");
		upload.setFileName("report.pdf");
		upload.setFilesize(4000);
		upload.setTransferredSoFar(1000);
		// The manager is a process-wide singleton, so this status stays registered under its
		// session ID for the rest of the run.
		FileUploadStatusManager.getInstance().addFileStatus(upload);

		DocumentInfo info = AjaxFacade.getInstance().getClientState(requestOfSession("upload-session"));
		assertEquals("report.pdf", info.getTitle());
		// 1000 of 4000 bytes transferred gives 1000 / 4000 = 25 percent.
		assertEquals(25.0, info.getSize(), 0.001);

		upload.setUploadState(FileUploadStatus.FileUploadState.renaming);
		upload.setTransferredSoFar(4000);
		// All 4000 bytes are in, but the renaming state keeps the figure at 99 rather than 100.
		assertEquals("still renaming: not shown as done", 99.0, AjaxFacade.getInstance().getClientState(requestOfSession("upload-session")).getSize(), 0.001);

		// No status was added for this session ID, so the lookup finds nothing.
		DocumentInfo none = AjaxFacade.getInstance().getClientState(requestOfSession("other-session"));
		assertEquals("", none.getTitle());
		assertEquals(0.0, none.getSize(), 0.001);
	}
}
