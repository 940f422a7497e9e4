package com.velronia.syncrify.handler;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.syncrify.client.StatusCodes;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.SyncriBoxRegistry;
import com.velronia.syncrify.util.SyncFolderRecord;

import java.util.List;

import unnamed.StringDecoder;

/**
 * Handles Syncri Box requests: either lists the stored records for a user
 * or stores a new file entry.
 */
public class SyncriBoxHandler extends PageHandler implements StatusCodes {

	static final String newline = "\r\n";
	
	
	/**
	 * Build the XML to send the response to client
	 */
	private void sendUserFileList( final String user, final String device, final String filepath ) {
		
		// Ensure that valid user and device information was sent by the client
		if (UserManagerFactory.getInstance().createUserManager().fetchUserHolder(user, device) == null) {
			String userDeviceDescription = 
				System.getProperty( StringDecoder.decode(""), "").equals("") ? 
					"" : (user + StringDecoder.decode("") + device + StringDecoder.decode(""));
			LoggingFW.log(40000, this, 
					StringDecoder.decode("")
					+ userDeviceDescription
			);
			displayXML( buildStatusXml(-2, StringDecoder.decode("") ), "");
			return;
		} 
		
		long since = 0;
		String sinceLiteral = request.getParameter(StringDecoder.decode(""));
		if (sinceLiteral!= null) {
			since = Long.parseLong(sinceLiteral);
		}
		
		List<SyncFolderRecord> records = SyncriBoxRegistry.getInstance().collectUpdates(user, since, filepath, ClientIpResolver.getClientAddress(request));
		
		StringBuffer recordStr = new StringBuffer();
		for (SyncFolderRecord record : records) {
			recordStr.append(record.toXml());
		}
		
		// build the XML to send back and send it for display
		String xmlstr = createXml(1, StringDecoder.decode(""), recordStr.toString());
		displayXML(xmlstr);
	}

	private static String buildStatusXml(int status, String msg) {
		return createXml(status, msg, null);
	}

	public static String createXml(int status, String msg, String contentXml) {
		StringBuffer sbXml = new StringBuffer();
		
		long tim = SyncriBoxRegistry.getInstance().getLastId();
		sbXml.append(StringDecoder.decode("") ).append(newline); 
		sbXml.append(StringDecoder.decode("") ).append(newline);
		sbXml.append(StringDecoder.decode("") ).append(status).append(StringDecoder.decode("") ).append(newline);
		sbXml.append(StringDecoder.decode("") ).append(tim).append(StringDecoder.decode("") ).append(newline);
		sbXml.append(StringDecoder.decode("") ).append(msg).append(StringDecoder.decode("") ).append(newline);
		if (contentXml != null && !contentXml.isEmpty()) {
			sbXml.append(StringDecoder.decode("")).append(contentXml).append(StringDecoder.decode("") );
		}
		sbXml.append(StringDecoder.decode("") ).append(newline);
		return sbXml.toString();
	}
	
	
	/**
	 * Handles request to store the file entry sent by the client.
	 */
	private void storeFileEntry(String user, String device, String filepath) {
		String size = request.getParameter(StringDecoder.decode("") );
		String file = request.getParameter(StringDecoder.decode(""));
		String isAllowOverwrite = request.getParameter(StringDecoder.decode(""));

		// If the server did not get the information it was supposed to get, generate error and 'walk away'
		if (size == null || file == null) {
			LoggingFW.log(40000, this, 
					StringDecoder.decode(""));
			return;
		} 
		
		// Ensure that valid user and device information was sent by the client
		if (UserManagerFactory.getInstance().createUserManager().fetchUserHolder(user, device) == null) {
			String userDeviceDescription = 
				System.getProperty( StringDecoder.decode(""), "").equals("") ? 
					"" : (user + StringDecoder.decode("") + device + StringDecoder.decode(""));
			LoggingFW.log(40000, this, 
					StringDecoder.decode("")
					+ userDeviceDescription
			);
			return;
		} 

		SyncriBoxRegistry.getInstance().storeArtifact(user, size, file, filepath, ClientIpResolver.getClientAddress(request), (
				isAllowOverwrite != null && isAllowOverwrite.equals("")
		) );
		displayXML( buildStatusXml(0, StringDecoder.decode("") ), "");
	}
	 
	 
	@Override
	public boolean handle() {
	
		String method = request.getParameter(StringDecoder.decode("") ); // What is to be done
		String user = request.getParameter( "uid");
		String device = request.getParameter( "" );
		String filepath = request.getParameter( StringDecoder.decode(""));
		
		if (user == null || device == null) {
			displayXML( buildStatusXml(-1, StringDecoder.decode("") ), "");
			return false;
		}
		
		if (method == null || !method.equals(StringDecoder.decode(""))) {
			storeFileEntry(user, device, filepath);
		} else {
			sendUserFileList(user, device, filepath);
		}
		
		return false;
	}
}
