/*
 * Display names for the supported cloud storage providers, as interface constants that are
 * implicitly public, static and final.
 */
package com.velronia.syncrify.bean;

/**
 * Names of the supported cloud storage providers
 */
public interface CloudBean {
	public static String PROV_NAME_AWS = "Amazon AWS S3";
	public static String PROV_NAME_AZURE = "Microsoft Azure Storage";
	public static String PROV_NAME_GSP = "Google Cloud Storage";
	public static String PROV_NAME_CIFS = "SMB File Share";
	public static String PROV_NAME_WASABI = "Wasabi";

}
