/*
 * Supplies a multipart part's byte length, file name and an input stream over its content.
 */
package com.velronia.commons.net.httpclient.methods.multipart;

import java.io.IOException;
import java.io.InputStream;

public interface PartSource {
	public  long         	getLength();
	public  String       	getFileName();
	public  InputStream 	createInputStream() throws IOException;
}
