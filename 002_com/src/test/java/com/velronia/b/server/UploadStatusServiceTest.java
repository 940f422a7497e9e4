/*
 * Checks the upload page's RPC servlet for one session: it reads that session's status from
 * FileUploadStatusManager, and then aborts the upload by file name. The servlet is not dispatched
 * by a container. Instead, its per-thread request slot is filled by hand with a proxy request
 * whose session has the chosen ID.
 */
package com.velronia.b.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velronia.ajaxfu.client.UploadingFileStatus;
import com.velronia.commons.fileupload.FileUploadStatus;
import com.velronia.commons.fileupload.FileUploadStatusManager;
import java.lang.reflect.Proxy;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.junit.Test;

/** The upload page's `service` RPC servlet: the session's upload status, and aborting the upload. */
public class UploadStatusServiceTest {

	/** The servlet as the RPC dispatch leaves it while it answers a call of the given session. */
	static ServiceServlet servletAnswering(String sessionId) {
		HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] { HttpSession.class },
				(p, m, a) -> m.getName().equals("getId") ? sessionId : null);
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getSession") ? session : null);
		// The anonymous subclass sets the inherited perThreadRequest in its instance initializer,
		// on the test's own thread. The servlet methods called later on that thread see this
		// request as the current call.
		return new ServiceServlet() {
			{
				perThreadRequest = new ThreadLocal<>();
				perThreadRequest.set(request);
			}
		};
	}

	@Test
	public void reportsAndAbortsTheSessionsUpload() {
		FileUploadStatus upload = new FileUploadStatus(false);
		upload.setSessionID("service-session");
		upload.setFileName("photos.zip");
		upload.setFilesize(2000);
		upload.setTransferredSoFar(1500);
		FileUploadStatusManager.getInstance().addFileStatus(upload);

		ServiceServlet servlet = servletAnswering("service-session");
		UploadingFileStatus status = servlet.getUploadingFileStatus();
		assertEquals("photos.zip", status.getFileName());
		// 1500 of 2000 bytes gives 1500 / 2000 = 75 percent done.
		assertEquals(75.0, status.getPercentDone(), 0.001);

		// Only the file name is given here; the first two arguments are empty. The assertion below
		// checks that the same status object registered above is now marked aborted.
		servlet.abortUploads("", "", "photos.zip");
		assertTrue(upload.isAborted());
		// A session with no registered upload gets a status with an empty file name.
		assertEquals("", servletAnswering("no-upload-session").getUploadingFileStatus().getFileName());
	}
}
