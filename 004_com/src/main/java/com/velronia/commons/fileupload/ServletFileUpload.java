/*
 * Adapts a FileUploader to serve as the ContentParser's factory. The parseRequest overload stores
 * the threshold, maximum size and repository, then delegates to the inherited parseRequest.
 */
package com.velronia.commons.fileupload;

import java.io.File;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ServletFileUpload extends ContentParser{
	private FileUploader uploader;
	
	public ServletFileUpload(FileUploader uploader)
	{
		this.uploader = uploader;
	}
	
	public ServletFileUpload()
	{
		this.uploader = new FileUploader();
	}
	
	/**
	 * The settings stay on the uploader and parser after this call, so later parses reuse them.
	 */
	public List<FileItem> parseRequest(HttpServletRequest req, int sizeThreshold, long sizeMaxThreshold, String repository) throws FileUploadException
	{
		setSizeThreshold(sizeThreshold);
		setSizeMax(sizeMaxThreshold);
		setRepositoryPath(repository);
		List<FileItem> items = parseRequest(req);
		return items;
	}
	
	public void setRepositoryPath(String path)
	{
		uploader.setRepository(new File(path));
	}
	/**
	 * Returns the path of the repository used by the uploader.
	 * @return path
	 */
	public String getRepositoryPath()
	{
		return uploader.getRepository().getPath();
	}
	
	public void setSizeThreshold(int sizeThreshold)
	{
		uploader.setSizeThreshold(sizeThreshold);	
	}
	@Override
	public void setFactory(FileItemFactory uploader)
	{
		// The cast means a factory that is not a FileUploader throws ClassCastException here.
		this.uploader = (FileUploader) uploader;
	}
	
	@Override
	public FileItemFactory getFactory()
	{
		return uploader;
	}
	
	public int getProgress()
	{
		return uploader.getProgress();
	}
	
	

}
