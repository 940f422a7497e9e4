/*
 * Takes a multi-file upload into a repository path read from the session, and logs and audits each
 * stored file. handle stops early when the session holds no repository. It may resize the FileUtil
 * buffer from a system property, then hands the transfer to uploadFiles and puts the returned list
 * on the request. createUploadFile picks the destination for each name. When the target already
 * exists, a config flag chooses between a renamed file and deleting the existing one.
 */
package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.handler.FileUpload;
import com.velronia.sradef.newsite.ImageFile;

import java.io.File;
import java.util.List;

import unnamed.StringDecoder;

public class UploadFile extends FileUpload {
	static final String blankValue = "";

	@Override
	public boolean handle() {
		String repository = (String) request.getSession().getAttribute("");
		// A blank repository is logged and handle still returns true, so the request counts as
		// handled with no output.
		if (repository == null || repository.trim().length() == 0) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return true;
		}

		boolean useBestBufferSize = request.getParameter(StringDecoder.decode("")) != null
				&& request.getParameter(StringDecoder.decode("")).equals(blankValue);
		if (useBestBufferSize) {
			// A non-numeric property value makes parseInt throw, ending the upload before any file
			// is read.
			FileUtil.setBufferSize(
					Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""))));
		}
		long startTime = System.currentTimeMillis();

		LoggingFW.log(10000, this,
				StringDecoder.decode("") + repository);
		Auditor.getInstance().log(request, 20,
				(StringDecoder.decode("") + repository));

		List fileInfo = uploadFiles(request, blankValue, blankValue, repository);
		request.setAttribute("", fileInfo);
		// One total duration is measured for the whole batch, and every per-file log line reports
		// that same total.
		long timeToUpload = (System.currentTimeMillis() - startTime);

		if (fileInfo != null && fileInfo.size() > 0) {
			LoggingFW.log(10000, this, fileInfo.size() + StringDecoder.decode(""));
			for (int i = 0; i < fileInfo.size(); i++) {
				Auditor.getInstance().log(request, 12,
						(StringDecoder.decode("") + ((ImageFile) fileInfo.get(i)).getFileName()));
				LoggingFW.log(10000, this, StringDecoder.decode("") + ((ImageFile) fileInfo.get(i)).getNote()
						+ StringDecoder.decode("") + FileUtil.formatDuration(timeToUpload));
			}
		} else {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
		}

		return true;
	}

	@Override
	protected File createUploadFile(String repository, String parent, String fileName, StringBuffer errorMessage) {
		// The returned file is built from the name alone. The existence check instead looks under
		// the repository directory.
		File tempFile = new File(parent);

		File file = new File(repository, parent);
		if (file.exists()) {
			if (AppConfig.getInstance().getBooleanValue("")) {
				return new File(getRenamedFileSuffix(parent));
			} else {
				file.delete();
				return tempFile;
			}
		} else {
			return tempFile;
		}
	}
}
