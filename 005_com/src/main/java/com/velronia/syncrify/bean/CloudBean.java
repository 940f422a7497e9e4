package com.velronia.syncrify.bean;

/**
 * Provides commonly shared information across various cloud beans, like the list of provider names.
 */
public interface CloudBean {
	
	public static final String PROV_NAME_AWS 	= "Amazon AWS S3";
	public static final String PROV_NAME_AZURE 	= "Microsoft Azure Storage";
	public static final String PROV_NAME_CIFS 	= "SMB File Share";
	public static final String PROV_NAME_GSP	= "Google Cloud Storage";
	public static final String PROV_NAME_WASABI = "Wasabi";
}
