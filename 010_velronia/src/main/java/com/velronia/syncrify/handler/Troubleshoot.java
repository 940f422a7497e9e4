/*
 * Runs a fixed series of diagnostics for the troubleshooting page and hands the results to a JSP.
 * The checks cover the version, the database, port reachability through a remote test service, a
 * test mail, the firewall state and disk speed. dealWithIt calls them in that order, optionally
 * after opening the firewall ports, and each check writes its findings only into request
 * attributes. In five of the six checks, a certain request parameter skips the real work and
 * stores placeholder values. In testDiskSpeed, a request parameter instead sets the test file
 * size.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.diskspeed.DiskBenchmark;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.maintenance.ConnectionPool;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.IntegerListConfig;
import com.velronia.syncrify.util.firewall.FirewallPortManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * This class processes the troubleshooting request from the user interface
 */
public class Troubleshoot extends SyncrifyHandler {

	/**
	 * Write and read timings for one directory: measureIOSpeed fills the fields and getSpeedDisk
	 * formats them.
	 */
	public class IOSpeedDataHolder {
		long writeTime=0; // Time taken to write in milliseconds 
		int fileSizeMb;   // The size of the file in megabytes
		
		long writeSpeed=0; // Write speed in bytes/second 
		long readSpeed=0;
		long readTime=0;
		File directory;	// The given directory 

		/**
		 * A path that is not a directory, such as the temp file from TempFileManager, is measured
		 * in its parent folder instead.
		 */
		public IOSpeedDataHolder(File f) {
			if (f.isDirectory()){
				directory=f;
			} else {
				directory = f.getParentFile();
			}
		}
		/**
		 * Output order is write time, write speed, read time, read speed, each formatted by
		 * FileUtil and joined with decoded text.
		 */
		public String getSpeedDisk() {
			StringBuffer sb = new StringBuffer();
			sb.append(StringDecoder.decode("")).append(FileUtil.formatMillis(writeTime)).append(StringDecoder.decode(""));
			sb.append(FileUtil.formatBytes(writeSpeed)).append(StringDecoder.decode(""));
			sb.append(StringDecoder.decode("")).append(FileUtil.formatMillis(readTime)).append(StringDecoder.decode(""));
			sb.append(FileUtil.formatBytes(readSpeed)).append(StringDecoder.decode(""));
			return sb.toString();
		}
	}
	

	/**
	 * Asks the port test service which of the configured ports are reachable
	 */
	private void checkPorts() {
		String TESTPORTURL = AppConfig.getInstance().getStringValue("",
				StringDecoder.decode(""));
		int sharingPort, receivePort, userInterfacePort; 
		// Status codes: 0 means not checked, 1 means the port is in the service reply, 2 means it
		// is absent, and 3 means the query or parsing threw.
		int usp, rp, sp;
		usp=rp=sp=0;

		StringBuffer sb = new StringBuffer();
		sharingPort = AppConfig.getInstance().getIntValue("", -1);
		receivePort 		= AppConfig.getInstance().getIntValue("",-1);
		userInterfacePort 		= AppConfig.getInstance().getIntValue("",-1);
		// When this parameter is present, no remote query runs: every status is reported as 0
		// along with the configured port numbers.
		if (request.getParameter(StringDecoder.decode(""))!=null) {
			request.setAttribute(StringDecoder.decode(""), usp + "");
			request.setAttribute(StringDecoder.decode(""), rp + "");
			request.setAttribute(StringDecoder.decode(""), sp + "");
			request.setAttribute("", sharingPort);
			request.setAttribute("", receivePort);
			request.setAttribute("", userInterfacePort);
			return;
		}
		// Only positive ports are queried, with separators inserted between entries. For example,
		// ports 5800, -1 and 5000 yield 5800, the separator, then 5000.
		if(sharingPort>0) sb.append(sharingPort);
		if(receivePort>0) {
			if(sb.length()>0) sb.append(StringDecoder.decode(""));
			sb.append(receivePort);
		}
		if(userInterfacePort>0) {
			if(sb.length()>0) sb.append(StringDecoder.decode(""));
			sb.append(userInterfacePort);
		}
		// If no port is positive, no request is made and all three statuses stay 0.
		if(sb.length()>0) {
			String url = TESTPORTURL+StringDecoder.decode("")+sb.toString();
			try {
				String ret = FileUtil.getUrlContent(url, 30000);
				
				// Each of the three ports, including a non-positive one left out of the query, is
				// graded against the same reply, so every status becomes 1 or 2.
				IntegerListConfig ports = new IntegerListConfig(ret);
				List<Integer> portList = ports.getIntegerList();
				if(portList.contains(sharingPort)){
					usp=1;
				}else {
					usp=2;
				} 

				if(portList.contains(receivePort)){
					rp=1;
				}else {
					rp=2;
				} 

				if(portList.contains(userInterfacePort)){
					sp=1;
				}else {
					sp=2;
				}
				
			} catch (Throwable e) {
				LoggingFW.log(40000, this, e.getMessage());
				usp=3;
				rp=3;
				sp=3;
			}
		}
		
		// Statuses are stored as strings, while the port numbers are stored as boxed Integer
		// values.
		request.setAttribute(StringDecoder.decode(""), usp + "");
		request.setAttribute(StringDecoder.decode(""), rp + "");
		request.setAttribute(StringDecoder.decode(""), sp + "");
		request.setAttribute("", sharingPort);
		request.setAttribute("", receivePort);
		request.setAttribute("", userInterfacePort);

	}

	
	/**
	 * Appends the usage status of the given port to the buffer.
	 * @param sb
	 * @param port
	 * @return Returns true if no problem is found
	 */
	private boolean appendDiskCheckResult(StringBuffer sb, int port) {
		// A non-positive port is skipped and counts as fine. Status 3 appends a note but still
		// returns true. Statuses 4 and 2 append a note and return false. Any other status appends
		// nothing.
		if(port >0) {
			int status = FirewallPortManager.getInstance().checkPort(port);
			if ( status == 3) {
				sb.append(StringDecoder.decode(""));
				sb.append(port).append(StringDecoder.decode(""));
			}else if(status == 4 ) {
				sb.append(StringDecoder.decode(""));
				sb.append(port).append(StringDecoder.decode(""));
				return false;
			}else if(status == 2) {
				sb.append(StringDecoder.decode(""));
				sb.append(port).append(StringDecoder.decode(""));
				return false;
			}
		}
		return true;
	}

	
	/**
	 * Reports the status of the firewall ports
	 */
	private void reportDiskStatus() {
		StringBuffer sb;
		if (request.getParameter(StringDecoder.decode(""))!=null) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		int status = FirewallPortManager.getInstance().getFirewallStatus();
		// Statuses 100, 1 and 200 get the decoded value; every other status gets an empty string.
		if(status ==100 || status ==1 ||status ==200 )	{
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			request.setAttribute(StringDecoder.decode(""), "");
		}
		
		//-----------------------------------------------------------------------
		// Deal with the situation when the firewall is open
		//-----------------------------------------------------------------------
		sb = new StringBuffer();
		// Each call is a separate if, so all three ports are checked even after one fails, and the
		// buffer collects every note.
		boolean isPortOK = true;
		
		// Individual ports are inspected only when the firewall status is exactly 1; otherwise the
		// buffer stays empty and isPortOK stays true.
		if (status == 1){
			if( !appendDiskCheckResult(sb, AppConfig.getInstance().getIntValue("", -1))) isPortOK = false;
			if( !appendDiskCheckResult(sb, AppConfig.getInstance().getIntValue("", -1))) isPortOK = false;
			if( !appendDiskCheckResult(sb, AppConfig.getInstance().getIntValue("", -1))) isPortOK = false;
		}
		String x= isPortOK?StringDecoder.decode(""):StringDecoder.decode("");
		request.setAttribute(StringDecoder.decode(""), x);
		// The StringBuffer itself, not a String copy, is stored as the attribute.
		request.setAttribute(StringDecoder.decode(""), sb);
	}
	
	/**
	 * Performs a simple check to verify that the data base is online and ready to use.
	 */
	private void checkDatabase() {
		ConnectionPool cp;
		if (request.getParameter(StringDecoder.decode(""))!=null) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		try {
			// A missing shared pool is logged and reported as an empty attribute, without
			// attempting a connection.
			if( (cp=ConnectionPool.getSharedInstance())==null){
				LoggingFW.log(30000, this, StringDecoder.decode(""));
				request.setAttribute(StringDecoder.decode(""), "");
				return;
			}
			Connection con = null;
			// Success only means the pool handed out a connection; it is returned at once through
			// the shared instance, and no query is run.
			if((con= cp.getConnection())!=null ) {
				ConnectionPool.getSharedInstance().returnConnection(con);
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			} else {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				request.setAttribute(StringDecoder.decode(""), "");
			}
		} catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			request.setAttribute(StringDecoder.decode(""), "");
		}
		
	}

	
	/**
	 * Writes a file of fileSizeMb megabytes with DiskBenchmark and times it. It then reads the
	 * file back in 4096-byte chunks, times that, and deletes the file. The size is truncated to
	 * int only for the holder field, while speeds use the double.
	 */
	void measureIOSpeed(IOSpeedDataHolder realDisk, double fileSizeMb) throws IOException {
		long start, end;
		int fileSizeInMbytes = (int) fileSizeMb;
		
		// The file name is built from the current millisecond time plus a decoded suffix, inside
		// the holder's directory.
		File f = new File(realDisk.directory, System.currentTimeMillis() + StringDecoder.decode("")); // The temporary file to write over and over again.
		start = System.currentTimeMillis();
    	DiskBenchmark.writeRandomFile(f, fileSizeMb);
		end = System.currentTimeMillis();
		realDisk.fileSizeMb=fileSizeInMbytes;
		realDisk.writeTime=end-start;
		// A zero elapsed time is reported as Integer.MAX_VALUE rather than dividing by zero.
		if(start==end) {
			realDisk.writeSpeed=Integer.MAX_VALUE;
		}else {
			// Speed is bytes divided by seconds. For example, 100 MB written in 2000 ms gives
			// 104857600 / 2.0 = 52428800 bytes per second.
			realDisk.writeSpeed= (long)(1024 * 1024 * fileSizeMb/((end-start)/1000f));
		}
		
	
		start = System.currentTimeMillis();
		FileInputStream fis = new FileInputStream(f);
		BufferedInputStream bis=new BufferedInputStream(fis);

		byte[] buf = new byte[4096];
		// Reads until read returns -1, discarding the data; only the elapsed time matters.
		while(bis.read(buf)>= 0) {		
		}
		bis.close();
		fis.close();
		end = System.currentTimeMillis();
		realDisk.readTime=end-start;
		if(start==end) {
			realDisk.readSpeed=Integer.MAX_VALUE;
		}else {
			realDisk.readSpeed= (long)(1024 * 1024 * fileSizeMb/((end-start)/1000f));
		}
		f.delete();
	}
	
	
	/**
	 * Measure the disk performance (both writing and reading)
	 */
	private void testDiskSpeed() {
				
		StringBuffer sb;
		File f;
		IOSpeedDataHolder tempDisk, syncDis, realDisk;
		
		// The default is 100 MB. A parameter value replaces it through Double.parseDouble, which
		// throws NumberFormatException on non-numeric text.
		double fileSizeMb = 100; // Can be a fraction

		if (request.getParameter(StringDecoder.decode(""))!=null) {
			fileSizeMb=Double.parseDouble(request.getParameter(StringDecoder.decode("")));
		}
		
		realDisk=null;
		// Three places are measured: the config folder, the folder of a default temp file, and the
		// first repository path.
		syncDis = new IOSpeedDataHolder(new File(StaticConfig.getInstance().getConfigFolder()));
		f = TempFileManager.getInstance().createDefaultTempFile();
		tempDisk = new IOSpeedDataHolder(f);
		UserManager um = UserManagerFactory.getInstance().createUserManager();
		// A null repository collection aborts before any measurement. An empty one leaves realDisk
		// null, and only that measurement is then skipped.
		if(um.getAllRepositories()==null){
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), "");
			return;
		} 
		Iterator<String> it = um.getAllRepositories().iterator();
		// Only the first repository returned by the iterator is measured.
		if(it.hasNext()){
			String temp = it.next();
			f = new File(temp);
			realDisk = new IOSpeedDataHolder(f);
		}
		request.setAttribute(StringDecoder.decode(""), fileSizeMb + StringDecoder.decode(""));

		// Compute the disk speed for temp
		try {
			// Each measurement has its own try block, so an IOException on one disk only blanks
			// that disk's attribute, and the later measurements still run.
			measureIOSpeed(tempDisk, fileSizeMb);
			request.setAttribute(StringDecoder.decode(""), tempDisk.getSpeedDisk());
		}catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			request.setAttribute(StringDecoder.decode(""), "");
		}
		
		// Compute the disk speed for syncrify disk
		try {
			measureIOSpeed(syncDis, fileSizeMb);
			sb = new StringBuffer(); 
			sb.append(syncDis.getSpeedDisk());
			request.setAttribute(StringDecoder.decode(""), sb.toString());
		}catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			request.setAttribute(StringDecoder.decode(""), "");
		}

		// Compute the disk speed for real disk
		try {
			// With no repository, the attribute is set to an empty string.
			if(realDisk!=null) {
				measureIOSpeed(realDisk, fileSizeMb);		
				sb = new StringBuffer(); 
				sb.append(realDisk.getSpeedDisk());
				request.setAttribute(StringDecoder.decode(""), sb.toString());
			}else{
				request.setAttribute(StringDecoder.decode(""), "");
			}
		}catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			request.setAttribute(StringDecoder.decode(""), "");
		}
	}

	/**
	 * Checks whether a new version is available.
	 */
	private boolean checkVersion() {
		// Returns true when skipped or when the version check completes, and returns false only
		// when VersionManager throws.
		if (request.getParameter(StringDecoder.decode(""))!=null) {
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		
			return true;
		}
		
		try {
			// A true result stores an empty string; otherwise the decoded value is stored. A
			// second attribute is set after the try on every non-exception path.
			if(VersionManager.getInstance().checkForNewVersion()){
				request.setAttribute(StringDecoder.decode(""), "");		
			}else {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}
			
		}catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			return false;
		}
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.velronia.syncrify.handler.SyncrifyHandler#dealWithIt()
	 */
	@Override
	protected void dealWithIt() {
		String firewallAction = request.getParameter(StringDecoder.decode(""));
		// The ports are opened before any check runs, so reportDiskStatus and checkPorts see the
		// new firewall state.
		if(firewallAction!=null && firewallAction.equals(StringDecoder.decode("")) ) {
			FirewallPortManager.getInstance().openSyncrifyPorts();
		}
		checkVersion();
		checkDatabase();
		checkPorts();
		sendTestMail();
		reportDiskStatus(); 
		testDiskSpeed();
		// Dispatch happens last, once every check has filled its attributes.
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Sends a test email message
	 */
	private void sendTestMail() {
		// res codes: 0 means skipped, 1 means the first send failed with error code 1, 2 means it
		// failed with another code, 3 means the second send failed, and 100 means both sends
		// succeeded.
		int res = 0;
		String msg = "";
		String defReceiver = AppConfig.getInstance().getStringValue("");
		
		
		if (request.getParameter(StringDecoder.decode(""))!=null) {
			request.setAttribute(StringDecoder.decode(""), res + "");
			request.setAttribute(StringDecoder.decode(""), msg);
			request.setAttribute("", defReceiver);
			return;
		}
		Mailer sm = getMailer(StringDecoder.decode(""));
		String subject = StringDecoder.decode("");
		String body = StringDecoder.decode("");
		String receiver;
		
		
		try {
			// The first send goes to the configured default receiver; the second is attempted only
			// if this one succeeds.
			sm.sendMail(defReceiver, "", "", subject, body);
		} catch (VelroniaException e) {
			if(e.getErrorCode() ==1){
				res = 1;
			} else {
				res = 2;
			}
			msg = e.getMessage();
		}

		if(res==0){
			// defReceiver is overwritten, so the final attribute shows the address used for the
			// second send.
			receiver = AppConfig.getInstance().getStringValue(StringDecoder.decode(""), StringDecoder.decode(""));
			defReceiver = receiver;
			try {
				sm.sendMail(receiver, "", "", subject, body);
				res = 100;
			} catch (VelroniaException e) {
				res = 3;
				msg = e.getMessage();
			}
		}

		request.setAttribute(StringDecoder.decode(""), res + "");
		request.setAttribute(StringDecoder.decode(""), msg);
		request.setAttribute("", defReceiver);
	}
}
