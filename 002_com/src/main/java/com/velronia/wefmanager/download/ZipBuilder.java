package com.velronia.wefmanager.download;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;

/**
 * Puts together what a public link's download gives: the named files of a folder, copied into a new folder under the
 * work folder, which the caller then zips (web.PublicLinkAction). Written from its caller.
 */
public class ZipBuilder {

	/** Where downloads are put together and their archives made. */
	public static String workFolder = new File(System.getProperty("java.io.tmpdir"), "linkDownloads").getPath();

	/**
	 * Copies the named files of the folder into a new folder of the work folder and returns that folder.
	 *
	 * @throws ErrorCodeException when a named file lies outside the folder or cannot be copied
	 */
	public File createZip(HttpServletRequest request, String mountingPoint, File folder, String[] names, String creator)
			throws ErrorCodeException {
		File target = new File(workFolder, FileUtils.randomString(16));
		target.mkdirs();
		if (names == null) return target;
		try {
			String base = folder.getCanonicalPath() + File.separator;
			for (String name : names) {
				File source = new File(folder, name);
				if (!source.getCanonicalPath().startsWith(base)) throw new ErrorCodeException("not inside " + folder + ": " + name);
				if (source.isFile()) Files.copy(source.toPath(), new File(target, source.getName()).toPath());
			}
		} catch (IOException e) {
			throw new ErrorCodeException(e.getMessage(), e);
		}
		return target;
	}
}
