/*
 * Console driver that calls UploadClient operations one after another against a configured server:
 * a folder listing used as the login, a file upload, creating a folder entry, and sending one
 * chunk. A non-zero listing result ends the run.
 */
package com.velronia.wefmanager.t;

import com.velronia.commons.util.ByteCodec;
import com.velronia.wefmanager.upload.UploadClient;

import java.util.ArrayList;

import unnamed.StringDecoder;

public class UploadTester {

	public static void main(String[] args) {
		String urlBase = StringDecoder.decode("");
		String user = StringDecoder.decode("");
		String password = StringDecoder.decode("");
		String fileName = StringDecoder.decode("");
		
		byte[] buffer1 = ByteCodec.intToBytes(456);
		System.out.println(buffer1.toString());
		
		
		UploadClient updater = new UploadClient();
		
		// Test #1: Login
		int tURL = updater.listFolders(urlBase, user, password, new ArrayList());
		if (tURL != 0) {
			System.out.println(StringDecoder.decode(""));
			return;
		}

		if (!fileName.contains(fileName)) {
			System.out.println(StringDecoder.decode(""));
			return;
		}

		// Test #2: Send File
		updater.uploadFile(fileName);

		// Test #3: folder entry
		int r2;
		r2 = updater.createFolderEntry(StringDecoder.decode(""), StringDecoder.decode(""), false);
		// Success is reported only for a result of 0; other results print nothing and the run goes
		// on.
		if (r2 == 0) {
			System.out.println(StringDecoder.decode(""));
		}
		
		// Test #4: send a chunk
		r2 = updater.sendChunk("", StringDecoder.decode(""), true);
		if (r2 == 0) {
			System.out.println(StringDecoder.decode(""));
		}
	}
	

}
