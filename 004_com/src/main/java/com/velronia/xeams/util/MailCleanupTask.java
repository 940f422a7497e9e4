package com.velronia.xeams.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.TempFileManager2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.connector.ProfileSelectorRegistry;
import com.velronia.xeams.db.DbCleanupTask;
import com.velronia.xeams.index.MessageIndex;
import com.velronia.xeams.mtasts.MtaStsManager;
import com.velronia.xeams.rulesengine.RulesEngine;
import com.velronia.xeams.rulesengine.RulesRegistry;
import com.velronia.xeams.users.RecipientCollector;
import com.velronia.xeams.users.UserEntry;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserRepository;

import java.io.File;
import java.io.FileFilter;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import unnamed.OS;

/**
 * Purges messages from the folders on disk some specified number of days old.
 */ 
public class MailCleanupTask implements ScheduledTask{

	private static MailCleanupTask instance = null; 

	/**
	 * Removes old messages from the folders of every user
	 */
	private void purgeUserFolders(){

		if( AppConfig.getInstance().getServerType() == 2 ){
			return;
		}

		List<User> users = UserRepository.getInstance().getAllUsers();

		int numDays = Integer.parseInt( System.getProperty( OS.decode(""), "" ) );
		int numDaysEmpty = Integer.parseInt( System.getProperty( OS.decode(""), OS.decode("") ) );

		for( int i=0,k=0; i < users.size(); i++ ){
			users.get(i).getFolders().purgeOldMessages( "", numDays, false );
			users.get(k++).getFolders().purgeOldMessages( "", numDaysEmpty, false );
		}
	}

	/**
	 * Deletes messages of the given type from date named folders older than the given
	 * number of days and removes such folders when they are empty.
	 * 
	 * @param days Number of days to keep
	 * @param type Message type
	 */
	private void purgeOldFolders( int days, int type ){

		Date now = new Date( System.currentTimeMillis() );
		Date purgeDate = new Date( now.getTime() - 86400000L * (long)days );

		File parentDir = new File( MessageIndex.getRootPath() );
		File rootDirs[] = parentDir.listFiles();
		if( rootDirs == null ){
			return;
		}

		for( int j=0; j < rootDirs.length; j++ ){

			if( rootDirs[j].isDirectory() ){

				String dirName = rootDirs[j].getName();
				try{

					Date dirDate = TGlob.dateStrToDate( dirName );
					boolean deleteFolder = false;

					if( dirDate.before( purgeDate ) ){
						deleteFolder = true;

						// Delete all messages from this folder
						purgeFolderContents( rootDirs[j], type );
					}			

					// Remove the folder once it is empty
					if( deleteFolder ){
						if( FileUtil.isEmptyDirectory( rootDirs[j] ) ){
							FileUtil.deleteDirectory( rootDirs[j] );
						}
					}

				}catch( InvalidInputException e ){
					LoggingFW.log( 10000, this, OS.decode("") + e.getMessage() );

				}catch( Exception e ){
					LoggingFW.log( 40000, this, OS.decode("") + dirName + OS.decode("") + e.getMessage(), e );
				}
			}
		}
	}


	/**
	 * Deletes temp files that are older than ten minutes.
	 */
	static void deleteStaleTempFiles(){


		FileFilter ff = new FileFilter(){

			@Override
			public boolean accept(File pathname) {
				if( pathname == null ){
					return false;
				}

				if( pathname.isFile() && pathname.getName().startsWith( OS.decode("")) && pathname.lastModified() < System.currentTimeMillis() - 1000* 60 * 10 )
					return true;
				else
					return false;
			}
		};

		File tmpDir = new File( TempFileManager2.getInstance().getTempDir() );
		File rootDirs[] = tmpDir.listFiles( ff );
		if( rootDirs == null ){
			return;
		}

		for( int j=0,k=0; j < rootDirs.length; j++ ){
			rootDirs[k++].delete();
		}
	}


	/** 
	 * Deletes log files that are not for today
	 */
	static int deleteOldLogFiles(){

		File temp = new File(OS.decode(""));
		File files[] = temp.listFiles();

		if( files == null ){
			return 0;
		}

		SimpleDateFormat sdf = new SimpleDateFormat( OS.decode("") );
		String todayLogFile = OS.decode("") + sdf.format( new Date(System.currentTimeMillis()) ) + OS.decode("");

		int count = 0;
		for( File file : files ){

			if( file.getName().matches( OS.decode("") ) ){
				if( file.getName().equalsIgnoreCase( todayLogFile ) ){
					// Do not delete today's log file
				}else{
					count++;
					file.delete();
				}
			}
		}

		return count;
	}


	/** 
	 * Purges invalid MTA-STS policy files
	 */
	static void flushMtaStsPolicies(){

		try{
			MtaStsManager.getInstance().purgeInvalidFiles();
		}catch( Throwable t ){
			// Ignored
		}
	}

	/**
	 * Deletes messages of the given type that are older than the given number of days.
	 * 
	 * @param daysTokeep
	 * @param type
	 */
	public void purgeMessages( int daysTokeep, int type ){

		Connection connection = null;
		try {
			connection = ConnectionPool.getInstance().getConnection();
		} catch ( SQLException e ) {
			LoggingFW.log( 40000, this, e.getMessage(), e );
			return;
		}

		try{
			purgeMessagesWithConnection( connection, daysTokeep, type );
		}catch( Exception e ){
			LoggingFW.log( 40000, this, e.getMessage(), e );
		}finally{
			ConnectionPool.getInstance().release( connection );
		}
	}


	/**
	 * Checks if the license needs to be expired.
	 * Returns -1 if the check is not enabled, 0 if no profile is Bayesian ready,
	 * 1 if no license string is present, 2 if expired, 3 if not expired
	 * and -2 on failure.
	 */
	int checkLicense(){

		String evalStr = System.getProperty( TGlob.unGarber( OS.decode("") ), OS.decode("") );
		if( evalStr.equals( "" ) ){
			return -1;
		}

		try{
			//-----------------
			// We do expiry only if Bayesian is on
			//-----------------
			boolean isBayOn = false;

			int arr[] = ProfileSelectorRegistry.getInstance().getProfileIds();
			for( int id: arr ){

				if( id == 0 ){
					continue;
				}

				if( RulesRegistry.getInstance().getRuleSet( id ).isBayesianReady() ){
					isBayOn = true;
				}			
			}

			if( !isBayOn ){
				return 0;
			}

			//-----------------
			// We do expiry only if registered
			//-----------------
			String endDateStr = LicenseManager2.getInstance().getLicenseString(); 
			if( endDateStr == null || endDateStr.isEmpty() ){
				return 1;
			}

			Date expDate = LicenseManager2.getInstance().getExpirationDate();
			long lic = expDate.getTime();

			int recipients = RecipientCollector.getInstance().countRecipients();
			long expiry = new GregorianCalendar(2023, 10, 30).getTimeInMillis();

			if( endDateStr.trim().length() < 41 ) {
				endDateStr = null;

			}else if( System.currentTimeMillis() < expiry ){
				endDateStr = null;

			}else if( endDateStr.contains( OS.decode("") ) && recipients > 5 ) {
				endDateStr = null;

			}else if( endDateStr.contains( OS.decode("") ) && recipients > 5 && lic < expiry ) {
				endDateStr = null;
			}

			// A cleared string marks the license as expired
			if( endDateStr == null ){
				RulesRegistry.resetRuleProfiles();
				LoggingFW.log( 20000, this, OS.decode("") );
				return 2;
			}

			return 3;

		}catch( Throwable t ){
			LoggingFW.log( 10000, this, t.getMessage() );
		}

		return -2;
	}


	@Override
	public void runScheduledTask( boolean adminMode ) {

		// We do not perform this operation in admin mode
		if( adminMode ){
			return;
		}

		Runnable r = new Runnable(){

			@Override
			public void run() {

				int daysTokeep;

				// 1) Purge junk messages
				daysTokeep = AppConfig.getInstance().getNumDaysToHoldJunkMessages();
				if( daysTokeep > 1 ){
					purgeMessages( daysTokeep, 0 );
				}

				// 2) Purge possible-junk messages
				daysTokeep = AppConfig.getInstance().getNumDaysToHoldPossibleJunk();
				if( daysTokeep > 1 ){
					purgeMessages( daysTokeep, 2 );
				}

				// 3) Purge good messages
				daysTokeep = AppConfig.getInstance().getNumDaysToHoldGoodMessages();
				if( daysTokeep > 1 ){
					purgeMessages( daysTokeep, 1 );
				}

				try{
					// 4) Purge user messages
					purgeUserFolders();

					// 5) Reset user cache
					resetUserCache();

					// 6) Old log files
					deleteOldLogFiles();

					// 7) Stale temp files
					deleteStaleTempFiles();

					// 8) Old MTA-STS files
					flushMtaStsPolicies();

					// 9) Check for expiration
					checkLicense();

				}catch( Throwable t ){
					LoggingFW.log( 40000, this, OS.decode("") + t.getMessage() );
				}
			}				
		};

		new Thread(r).start();
	}


	private MailCleanupTask(){
		super();

		TaskScheduler.getInstance().addTask( this );
	}

	@Override
	public String getScheduledTaskName(){
		return OS.decode("");
	}

	public static MailCleanupTask getInstance() {

		if( instance == null ){
			instance = new MailCleanupTask();
		}

		return instance;
	}

	private void purgeMessagesWithConnection( Connection connection, int daysTokeep, int type ){	

		// 1) Purge old messages from the database
		int days = AppConfig.getInstance().getNumDaysToDisplayMessagesWithoutSearch();
		DbCleanupTask.getInstance().purgeOld( connection, days );

		// 2) Message index folders
		purgeOldFolders( daysTokeep, type );

		// 3) Folders of the given message type
		Date now = new Date( System.currentTimeMillis() );
		Date purgeDate = new Date( now.getTime() - 86400000L * (long)daysTokeep );

		File parentDir = new File( RulesEngine.resolveKey( type, "" ) );
		File rootDirs[] = parentDir.listFiles();
		if( rootDirs == null || rootDirs.length == 0 ){
			return;
		}

		for( int j=0; j < rootDirs.length; j++ ){

			if( rootDirs[j].isDirectory() ){

				String dirName = rootDirs[j].getName();
				try{

					Date dirDate = TGlob.dateStrToDate( dirName );

					// Delete every folder dated before the purge date
					if( dirDate.before( purgeDate ) ){
						FileUtil.deleteDirectory( rootDirs[j] );
					}

				}catch( InvalidInputException e ){
					LoggingFW.log( 10000, this, OS.decode("") + e.getMessage() );

				}catch( Exception e ){
					LoggingFW.log( 40000, this, OS.decode("") + dirName + OS.decode("") + e.getMessage(), e );
				}
			}
		}
	}

	/**
	 * Deletes the files of the given message type in a directory
	 * @param direc
	 * @param type
	 */
	private void purgeFolderContents( File direc, int type ){

		PatternFileFilter pff = new PatternFileFilter();
		pff.setUseRegex( true );
		pff.setMode( 2 );
		pff.addInclude( OS.decode("") + type );

		File files[] = direc.listFiles( pff );
		if( files == null ){
			return;
		}

		for( int i=0,k=0; i < files.length; i++ ){
			LoggingFW.log( 10000, this, OS.decode("") + files[k++] );
			FileUtil.deleteDirectory( files[i] );
		}
	}

	/**
	 * Collects the recipients again starting from an empty list
	 */
	protected void resetUserCache(){
		RecipientCollector.getInstance().collectRecipients( new ArrayList<UserEntry>(), true );
	}
}
