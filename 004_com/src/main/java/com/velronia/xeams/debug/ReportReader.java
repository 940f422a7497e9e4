package com.velronia.xeams.debug;

import com.velronia.commons.util.PatternFileFilter;
import com.velronia.xeams.rulesengine.reports.ReportCollector;
import com.velronia.xeams.rulesengine.reports.ReportsManager;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Reads the specified report file, or all report files found in a given
 * directory, and prints on console.<br><br>
 * The first argument contains the path to either a report file, or directory 
 * containing report files<br>
 * Second argument is the email address of a recipient. 
 */
public class ReportReader {

	public static void main(String[] args) {

		if (args.length == 0) {
			System.out.println(StringDecoder.decode("")); //$NON-NLS-1$
			return;
		}

		String emailForRecipient = null;
		if (args.length > 1) {
			emailForRecipient = args[1];
		}
		
		File f = new File(args[0]);
		if (f.isDirectory() && f.exists()) {
			
			File[] rptFileList = f.listFiles(new PatternFileFilter(StringDecoder.decode(""))); //$NON-NLS-1$
			int rptFileListSize = rptFileList.length;
			for (int i = 0; i < rptFileListSize; i++) {
				
				File rptFile = rptFileList[i];
				System.out.println(StringDecoder.decode("") + rptFile.getName() + StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
				printReport (rptFile, emailForRecipient);
			}
			
		} else if (f.exists()) {
			
			printReport (f, emailForRecipient);
			
		} else {
			System.out.println(f.getAbsolutePath() + StringDecoder.decode("")); //$NON-NLS-1$
			return;
		}

		System.exit(0);
		
	}

	private static void printReport(File f, String emailForRecipient) {
		
		try {
			
			ReportCollector thisCollector = ReportsManager.getInstance().readCollector(f);
			List emailList = thisCollector.getAllUserEmails();

			Iterator it = emailList.iterator();
			
			while (it.hasNext()) {
				
				String email = (String) it.next();
				
				int good = thisCollector.getEmailCountForARecipient(email, 1);
				int bad = thisCollector.getEmailCountForARecipient(email, 0);
				int maybe = thisCollector.getEmailCountForARecipient(email, 2);
				String rvalue = email + StringDecoder.decode("") + good + StringDecoder.decode("") + bad + StringDecoder.decode("") + maybe; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				System.out.println(rvalue);
			}
			System.out.println(StringDecoder.decode("")); //$NON-NLS-1$
			System.out.println(StringDecoder.decode("") + emailList.size()); //$NON-NLS-1$
			
			// ---- Got the list of all emails, now is the time to query for the ones specified in the command line // 
			
			if (emailForRecipient == null) {
				return;
			}
			
			Iterator itDetails = null;
			
			itDetails = thisCollector.getEmailFilesForARecipient(emailForRecipient, 1);
			if (itDetails != null) {
				System.out.println();
				System.out.println(StringDecoder.decode("") + emailForRecipient);  //$NON-NLS-1$
				while (itDetails.hasNext()) {
					String filePath = (String)itDetails.next();
					System.out.println(filePath);
				}
			} else {
				System.out.println(StringDecoder.decode("") + emailForRecipient);  //$NON-NLS-1$
			}
			
			itDetails = thisCollector.getEmailFilesForARecipient(emailForRecipient, 0);
			if (itDetails != null) {
				System.out.println();
				System.out.println(StringDecoder.decode("") + emailForRecipient); //$NON-NLS-1$
				while (itDetails.hasNext()) {
					String filePath = (String)itDetails.next();
					System.out.println(filePath);
				}
			} else {
				System.out.println(StringDecoder.decode("") + emailForRecipient); //$NON-NLS-1$
			}
			
			itDetails = thisCollector.getEmailFilesForARecipient(emailForRecipient, 2);
			if (itDetails != null) {
				System.out.println();
				System.out.println(StringDecoder.decode("") + emailForRecipient); //$NON-NLS-1$
				while (itDetails.hasNext()) {
					String filePath = (String)itDetails.next();
					System.out.println(filePath);
				}
			} else {
				System.out.println(StringDecoder.decode("") + emailForRecipient); //$NON-NLS-1$
			}
			
			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
	}
}
