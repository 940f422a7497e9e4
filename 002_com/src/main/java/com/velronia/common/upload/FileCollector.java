package com.velronia.common.upload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

/**
 * Collects the files of a multipart request into a folder, within a size limit per file and a limit on the file
 * count. Written from its callers.
 */
public class FileCollector {

	private long maxFileSize = Long.MAX_VALUE;
	private int maxFileCount = Integer.MAX_VALUE;
	private String directory;

	public void setMaxFileSize(long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	public void setMaxFileCount(int maxFileCount) {
		this.maxFileCount = maxFileCount;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	/** Saves each uploaded file of the request into the folder under its own name; returns them as CacheItems. */
	public List<CacheItem> collect(HttpServletRequest request) throws CacheException {
		List<CacheItem> items = new ArrayList<CacheItem>();
		try {
			for (Part part : request.getParts()) {
				String name = part.getSubmittedFileName();
				if (name == null || (name = new File(name.replace('\\', '/')).getName()).isEmpty())
					continue;
				if (part.getSize() > maxFileSize)
					throw new CacheException(name + ": " + part.getSize() + " > " + maxFileSize);
				if (items.size() >= maxFileCount)
					throw new CacheException(name + ": more than " + maxFileCount);
				File dir = new File(directory);
				dir.mkdirs();
				File target = new File(dir, name);
				try (InputStream in = part.getInputStream()) {
					Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				items.add(new CacheItem(target));
			}
		} catch (IOException | ServletException e) {
			throw new CacheException(e.getMessage(), e);
		}
		return items;
	}
}
