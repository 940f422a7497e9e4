/*
 * Command-line backup client that turns its arguments into one action and then returns. The
 * actions are an information printout, a console menu for editing backup profiles and encrypting
 * files, a batch run of a saved profile, a remote backup, or a block-wise delta sync of one local
 * file onto another. execute() first reads every argument into locals and instance fields such as
 * batchMode, configPath, passphrase, baseFile and dataFile. It then checks its flags in a fixed
 * order, and the first one that is set picks the path. As a BackupListener the class also receives
 * callbacks from BackupRunner; in batch mode backupCompleted hands the result to
 * reportBackupResult, which reads the currentConfig that runBackupFromConfig stored. Menu steps
 * read console input and change a BackupProfile, which is saved when a step returns true.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.callbacks.LogListener;
import com.velronia.commons.callbacks.ProgressListener;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.ChecksumBlock;
import com.velronia.commons.synamerge.DeltaMerger;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.AsciiBannerPrinter;
import com.velronia.commons.util.DigestUtil;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.NameFilterFactory;
import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.fileio.FileSystemProbe;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.filesigdb.FileSigDatabase;
import com.velronia.filesigdb.FileSigStore;
import com.velronia.sradef.util.VersionManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import unnamed.StringDecoder;

/**
 * Command line client. 
 * 
 * When started with a configuration file it runs that backup in batch mode and quits. Otherwise it 
 * runs a single backup from the command line arguments or presents users with a command line menu. 
 */
public class SyncrifyCli implements BackupListener {

	/**
	 * Assigned in the static block below, once propertyOffset is known. Every exit code is a fixed
	 * number plus that offset, so this one is 100 when the offset is 0.
	 */
	public static final int EXIT_FAILURE;
	
	/**
	 * Set by a command-line flag. In syncFileDelta it makes the delta step also write a checksum
	 * stream, the checksum entries and a copy of the patch file to fixed files.
	 */
	private  boolean compressionEnabled;
	/**
	 * Stays -1 unless a recognised mode value sets it to 0, 1 or 2. It is passed unchanged to
	 * BackupRunner.runBackup in batch runs.
	 */
	private  int runMode = -1;						 // Initial backup mode
	/**
	 * When set, syncFileDelta also writes the checksum map entries to this path after the delta
	 * has been applied.
	 */
	private  String auxiliaryPath = null;
	/**
	 * Holds the raw option value. runBackupCommand requires it for remote targets and passes it on
	 * in the login id position.
	 */
	private  String serverUrl = null;
	private  String userName = null;
	private  String configPath = null;
	/**
	 * Becomes true when a plain argument ends with the profile extension. It silences
	 * displayStatus and displayInfoMessage, lets setLogFile keep the log file, and allows
	 * backupCompleted to write a report.
	 */
	private  boolean batchMode = false;
	/**
	 * Handed to BackupRunner.runBackup in batch runs.
	 */
	private  String passphrase = null;
	/**
	 * dataFile and baseFile must be both set or both null; runBackupFromConfig gives up when only
	 * one of them is given.
	 */
	private  File dataFile = null;
	private  File baseFile = null;
	/**
	 * Recorded only in batch mode. reportBackupResult passes it to the report builder and then
	 * deletes the file.
	 */
	private  File logFile;
	/**
	 * Required for a single run unless the no-target flag is given; execute checks this before it
	 * runs anything.
	 */
	private  String targetDirectory;
	/**
	 * Makes execute print the source, target and directory, and makes syncFileDelta print how long
	 * a successful sync took.
	 */
	private  boolean verbose = false;

	/**
	 * Read once when the class loads. If the property text is not a decimal integer, parseInt
	 * throws and the class fails to initialise, so no exit code can be used.
	 */
	private static final int propertyOffset = Integer.parseInt(System.getProperty("",""));
	static {
		// A static final field may be assigned in a static initialiser. Here that happens after
		// propertyOffset, because field initialisers and static blocks run in the order they
		// appear in the source.
		EXIT_FAILURE = 100 + propertyOffset;
	}
	/**
	 * With an offset of 0 the codes are 3 (usage), 1 (aborted) and 2 (ok). execute returns
	 * EXIT_ABORTED when runBackupFromConfig returns true and EXIT_OK when it returns false.
	 */
	static final int EXIT_USAGE = 3 + propertyOffset;
	private static final int EXIT_ABORTED = 1 + propertyOffset;
	private static final int EXIT_OK = 2 + propertyOffset;

	
	/**
	 * Errors go to stderr in every mode, unlike status and info messages, which are hidden in
	 * batch mode.
	 */
	@Override
	public void displayError(String message){
		System.err.println(message);
	}

	/**
	 * Column width used to pad prompt labels in promptValidatedInput and to build the indent in
	 * indentPrefix.
	 */
	private static final int DISPLAY_WIDTH = 25;
		
	/**
	 * The history list is accepted and ignored.
	 */
	public void handleItems(List<FileRecord> history ){
	}

	/**
	 * The message is always stored as the server name in ClientStatusManager, even when batch mode
	 * keeps it off the console.
	 */
	@Override
	public void displayStatus(String message) {
		ClientStatusManager.getInstance().setServerName(message);
		if (!batchMode){
			System.out.println(message);
		}
	}

	/**
	 * With fewer than two arguments only the usage text is printed. Otherwise the int returned by
	 * execute is not used here.
	 */
	public static void main(String[] args) {

		SyncrifyCli client = new SyncrifyCli();

		if (args.length < 2) {
			client.printUsage();
			return;
		}
		client.execute(args);
		
	}


	/**
	 * Always logs the formatted elapsed time. A report is built only in batch mode and only when
	 * returnCode is not 3. runBackupFromConfig also calls this directly with -1 when the profile
	 * cannot be prepared.
	 */
	@Override
	public void backupCompleted(int returnCode, long elapsedTime, int backupType, int numberOfFilesInError, String logFileName, boolean scheduledBackup){

		LoggingFW.log(20000, this, AppInfo.getInstance().formatCount() 
				+ StringDecoder.xorDecode("") + CommonUtil.formatDuration(elapsedTime));

		if( batchMode && returnCode!=3){
			reportBackupResult(returnCode, elapsedTime, backupType, configPath,
					numberOfFilesInError, logFileName, scheduledBackup);
		}
	}
		
	/**
	 * The object holds no state until execute parses the arguments, so every other method relies
	 * on execute having run first.
	 */
	public SyncrifyCli( ){ 
		
	}
	
	/**
	 * Lines are built as key, separator and value, then sorted so the log lists properties in
	 * alphabetical key order. Each line is logged separately at level 20000.
	 */
	private void logSystemProperties(){
		Enumeration e = System.getProperties().keys();
		List<String> data = new ArrayList<String>();
		while (e.hasMoreElements()){
			String item = e.nextElement().toString();
			data.add(item + StringDecoder.xorDecode("") + System.getProperty(item));
		}
		Collections.sort(data);
		for( int i=0; i<data.size(); i++ ){
			LoggingFW.log(20000, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode(""), data.get(i) );					
		}
	}
	
	
	/**
	 * Prints the profile menu and returns the raw reply, with a default. manageConfig compares
	 * that reply against its options in a loop.
	 */
	private String showMainMenu() {
		System.out.println();
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println();

		return CommonUtil.readInput(StringDecoder.xorDecode(""),StringDecoder.xorDecode(""));
	}

	/**
	 * An empty reply returns false and leaves the URL unchanged. A MalformedURLException from
	 * normalizeUrl prints a hint and asks again. Only a URL that normalises returns true, which
	 * makes manageConfig save the profile.
	 */
	private boolean promptServerUrl(BackupProfile config) {
		while (true) {
			System.out.println(StringDecoder.xorDecode("") + config.getServerUrl());
			String url =  CommonUtil.readInput(StringDecoder.xorDecode(""), "");
			if( url.length()<=0){
				return false;
			}
			try {
				config.setServerUrl( CommonUtil.normalizeUrl(url) );
				break;
			} catch (MalformedURLException ex) {
				System.out.println(StringDecoder.xorDecode(""));
				System.out.println(StringDecoder.xorDecode(""));
			}
		}
		return true;
	}

	
	/**
	 * The first answer decides whether a schedule is set at all. If so, the second answer chooses
	 * between an interval (schedule type 2) and fixed times on chosen days (type 1). The scheduler
	 * is installed in both cases, even when the schedule was skipped.
	 */
	private void initializeConfig(BackupProfile config) {
		printHeader(StringDecoder.xorDecode(""));

		if( promptValidatedInput(StringDecoder.xorDecode(""),"",1).equalsIgnoreCase(StringDecoder.xorDecode(""))){

			boolean rc = promptValidatedInput(StringDecoder.xorDecode(""),StringDecoder.xorDecode(""),1)
			.equalsIgnoreCase(StringDecoder.xorDecode(""));	

			if( rc ){			
				// The second argument of parseInt is the fallback, so a reply that is not a number
				// becomes a 60-minute interval.
				int i =  CommonUtil.parseInt( promptValidatedInput(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""),1),60);
				config.setScheduleType(2);
				config.setScheduleMinutes(i);
			}
			else{			
				// Minutes since midnight, taken from a time the user types; for example 09:30
				// gives 570.
				int m = parseMinutesOfDay();
				config.setScheduleType(1);
				config.setScheduleMinutes(m); 
				// Seven yes/no answers, passed in the same order as the seven parameters of
				// setScheduleDays.
				boolean day_0 =    promptValidatedInput(StringDecoder.xorDecode(""),"",1)
				.equalsIgnoreCase(StringDecoder.xorDecode(""));
				boolean day_1 =    promptValidatedInput(StringDecoder.xorDecode(""),"",1)
				.equalsIgnoreCase(StringDecoder.xorDecode(""));
				boolean day_2 =    promptValidatedInput(StringDecoder.xorDecode(""),"",1)
				.equalsIgnoreCase(StringDecoder.xorDecode(""));
				boolean day_3 =    promptValidatedInput(StringDecoder.xorDecode(""),"",1)
				.equalsIgnoreCase(StringDecoder.xorDecode(""));
				boolean day_4 =    promptValidatedInput(StringDecoder.xorDecode(""),"",1)
				.equalsIgnoreCase(StringDecoder.xorDecode(""));
				boolean day_5 =    promptValidatedInput(StringDecoder.xorDecode(""),"",1)
				.equalsIgnoreCase(StringDecoder.xorDecode(""));
				boolean day_6 =    promptValidatedInput(StringDecoder.xorDecode(""),"",1)
				.equalsIgnoreCase(StringDecoder.xorDecode(""));
				config.setScheduleDays(day_0, day_1, day_2, day_3, day_4, day_5, day_6);
			}
		}

		//
		// Try to register the scheduler
		BackupExecutor executor = new BackupExecutor();
		// Only a return value of 1 counts as success. Any other value prints the four warning
		// lines, but the profile is still saved by the caller.
		boolean success = executor.installScheduler() == 1;
		if( ! success ){
			System.out.println(StringDecoder.xorDecode(""));
			System.out.println(StringDecoder.xorDecode(""));
			System.out.println(StringDecoder.xorDecode(""));
			System.out.println(StringDecoder.xorDecode(""));
		}
	}

	/**
	 * The label prompt has a minimum length of 0, so an empty label is accepted. The name comes
	 * from createLocationName, which is given both the file and the entries already in the list.
	 */
	private void addSourceEntry( List<FolderEntry> sources, String line  ){
		String label =  promptValidatedInput(StringDecoder.xorDecode(""),"",0);
		
		File r = new File(line);
		FolderEntry location = new FolderEntry();
		location.setBasePath(r.getAbsolutePath());
		location.setName(BackupProfile.createLocationName(r, sources));
		location.setLabel(label);

		// collectCommandLineSources passes a new, empty list, so names are derived only against
		// the entries collected in the same session.
		sources.add(location);
	}

	/**
	 * Lists the current locations, then adds any new sources and any new backup sets. It returns
	 * true when either list grew, which tells manageConfig to save.
	 */
	private boolean mergeDiscoveredSources(BackupProfile config) {

		printHeader(StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode(""));

		for( FolderEntry location: config.getLocations() ){
			System.out.println(StringDecoder.xorDecode("") + location.getBasePath());
		}

		boolean changed = false;
		List<FolderEntry> locations = collectCommandLineSources();
		if( locations != null && locations.size() > 0 ){
			// The new locations are added before buildBackupSets runs, so new sets can take their
			// prefix from a location added just now.
			config.getLocations().addAll(locations);
			changed = true;
		}

		List<ExcludedFileEntry> sets = buildBackupSets(config.getLocations());
		if( sets != null && sets.size() > 0 ){
			config.getBackupSets().addAll(sets);
			changed = true;
		}
		return changed;
	}

	/**
	 * Runs once from the command line. It asks in turn for a name, a server, a destination, a
	 * user, sources, options, an encryption key and a schedule, then saves a new profile.
	 */
	private void runSetupWizard() {

		printHeader(StringDecoder.xorDecode(""));
		
		String configName =  promptValidatedInput(StringDecoder.xorDecode(""), "",1);

		//
		// If a user has entered an already existing profile, do not allow 
		// to create by the same name again
		if (BackupProfile.profileExists(configName)) {
			// A profile that already exists is only reported by its file path and left untouched.
			BackupProfile config = new BackupProfile(configName);
			System.out.println(StringDecoder.xorDecode("") + config.getConfigFile().getAbsolutePath());
			return;
		}
		
		
		// The minimum reply lengths are 7 for the server URL and 3 for the next answer, so very
		// short entries are asked for again, up to 30 times.
		String serverUrl =  promptValidatedInput(StringDecoder.xorDecode(""),"",7);
		
		String targetDir =  promptValidatedInput(StringDecoder.xorDecode(""),"",3);
		String userName =  promptValidatedInput(StringDecoder.xorDecode(""),"",1);

		
		BackupProfile config = new BackupProfile(configName);
		config.setServerUrl(serverUrl);
		// The third answer is stored through setLoginId and the fourth through setUserName.
		config.setLoginId(targetDir);
		config.setUserName(userName);
		
		// The returned flag is ignored, because the wizard saves the profile at the end in any
		// case.
		mergeDiscoveredSources(config);
		
		printHeader(StringDecoder.xorDecode(""));
		
		boolean compressionEnabled = promptValidatedInput(StringDecoder.xorDecode(""),"",1)
				.equalsIgnoreCase(StringDecoder.xorDecode(""));
		config.setCompressionEnabled(compressionEnabled);
		boolean preserveFileTime  = promptValidatedInput(StringDecoder.xorDecode(""),"",1)
		.equalsIgnoreCase(StringDecoder.xorDecode(""));
		config.setPreserveFileTime(preserveFileTime);
		boolean preserveFileSettings = promptValidatedInput(StringDecoder.xorDecode(""),StringDecoder.xorDecode(""),1)
		.equalsIgnoreCase(StringDecoder.xorDecode(""));
		config.setPreserveFileSettings(preserveFileSettings);
		// A matching answer sets the limit to 10 * 1000000 = 10,000,000; any other answer sets 0.
		// createConfiguration uses the same 10,000,000 figure.
		int maxFileSize = 
			promptValidatedInput(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""),1)
			.equalsIgnoreCase(StringDecoder.xorDecode("")) ? 10 * 1000000  : 0;
		config.setMaxFileSize(maxFileSize);
		// This yes/no answer sets the email notification flag, and the free text that follows
		// becomes the notification email.
		boolean moveFiles = promptValidatedInput(StringDecoder.xorDecode(""),"",1).equalsIgnoreCase(StringDecoder.xorDecode(""));
		config.setEmailNotification(moveFiles);
		String deleteAfterBackupPattern = promptValidatedInput(StringDecoder.xorDecode(""),"",0);
		config.setNotificationEmail(deleteAfterBackupPattern);
		// At most 16 characters are kept
		String chunkSize = promptValidatedInput(StringDecoder.xorDecode(""),"",0);
		// A null check comes first. A 20-character key keeps its first 16 characters (indexes 0 to
		// 15), and the shortened key is echoed so the user sees what was stored.
		if( chunkSize!=null && chunkSize.length()>16 ){
			chunkSize = chunkSize.substring(0,16);
			System.out.println(StringDecoder.xorDecode("") + chunkSize);
		}
		
		config.setEncryptionKey(chunkSize);
		
		// The schedule is asked for and the scheduler installed before the profile is first
		// written by save(false).
		initializeConfig(config);
		config.save(false);
		
		System.out.println(StringDecoder.xorDecode("") + config.getConfigFile().getAbsolutePath());
		
	}

	/**
	 * Shows the current schedule and then offers four choices. The return value says whether the
	 * profile changed and should be saved.
	 */
	private boolean configureSchedule(BackupProfile config) {

		int num = config.getScheduleType();

		//
		// Show schedule information
		//
		int mins = 60 ;
		// Schedule types 0, 3 and 4 all print the same line.
		if( num==3 || num==0 || num == 4 ){
			System.out.println(StringDecoder.xorDecode(""));
		}
		else if( num==2 ){
			
			System.out.println(StringDecoder.xorDecode("") + config.getScheduleMinutes() + StringDecoder.xorDecode(""));
			mins = config.getScheduleMinutes();
			
		}
		else if( num==1 ){
		
			// Splits minutes of day into hours and minutes; for example 570 gives hours = 9 and
			// minutes = 570 - 540 = 30.
			int hours = config.getScheduleMinutes() / 60;
			int minutes = config.getScheduleMinutes() - (hours *60);
			
			StringBuffer days = new StringBuffer();
			try {
				// isDayEnabled takes single-bit masks 1, 2, 4, 8, 16, 32 and 64, one for each of
				// the seven days.
				if( config.isDayEnabled(1) ){
					days.append(StringDecoder.xorDecode(""));
				}
				if( config.isDayEnabled(2) ){
					days.append(StringDecoder.xorDecode(""));
				}
				if( config.isDayEnabled(4) ){
					days.append(StringDecoder.xorDecode(""));
				}
				if( config.isDayEnabled(8) ){
					days.append(StringDecoder.xorDecode(""));
				}
				if( config.isDayEnabled(16) ){
					days.append(StringDecoder.xorDecode(""));
				}
				if( config.isDayEnabled(32) ){
					days.append(StringDecoder.xorDecode(""));
				}
				if( config.isDayEnabled(64) ){
					days.append(StringDecoder.xorDecode(""));
				}
			} catch (InvalidInputException ex) {
				// If any day check throws, the partly built list is cleared, so the no-days line
				// is printed instead of a partial list.
				days.setLength(0);
			}
			
			if( days.length()==0 ){
				System.out.println(StringDecoder.xorDecode(""));
			}
			else{
				System.out.println(StringDecoder.xorDecode("") + hours + StringDecoder.xorDecode("") + minutes + StringDecoder.xorDecode("") + days.toString());
			}
			
		}
		
		System.out.println();
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode(""));
		
		// Either the first answer or an unrecognised one returns false, and nothing is changed.
		// The other three set type 3, an interval, or a daily time with days, and return true.
		String i =  CommonUtil.readInput(StringDecoder.xorDecode(""),StringDecoder.xorDecode(""));
		
		if( i.equalsIgnoreCase(StringDecoder.xorDecode(""))){
			return false;
		}
		else if( i.equalsIgnoreCase(StringDecoder.xorDecode(""))){
			config.setScheduleType(3);		
			return true;
		}
		else if( i.equalsIgnoreCase(StringDecoder.xorDecode(""))){
			// The current interval, or 60, is offered as the default, and the same value is the
			// fallback when the reply is not a number.
			String minutes =  CommonUtil.readInput(StringDecoder.xorDecode(""),"" + mins);
			config.setScheduleType(2);
			config.setScheduleMinutes(CommonUtil.parseInt(minutes,mins));
			return true;
		}
		else if( i.equalsIgnoreCase(StringDecoder.xorDecode(""))){
			// Unlike initializeConfig, this path sets the minutes and days first and the type
			// last. Each day is answered through readInput without a length check.
			int m = parseMinutesOfDay();
			config.setScheduleMinutes(m);

			boolean day_0 =    CommonUtil.readInput(StringDecoder.xorDecode(""),"").equalsIgnoreCase(StringDecoder.xorDecode(""));
			boolean day_1 =    CommonUtil.readInput(StringDecoder.xorDecode(""),"").equalsIgnoreCase(StringDecoder.xorDecode(""));
			boolean day_2 =    CommonUtil.readInput(StringDecoder.xorDecode(""),"").equalsIgnoreCase(StringDecoder.xorDecode(""));
			boolean day_3 =    CommonUtil.readInput(StringDecoder.xorDecode(""),"").equalsIgnoreCase(StringDecoder.xorDecode(""));
			boolean day_4 =    CommonUtil.readInput(StringDecoder.xorDecode(""),"").equalsIgnoreCase(StringDecoder.xorDecode(""));
			boolean day_5 =    CommonUtil.readInput(StringDecoder.xorDecode(""),"").equalsIgnoreCase(StringDecoder.xorDecode(""));
			boolean day_6 =    CommonUtil.readInput(StringDecoder.xorDecode(""),"").equalsIgnoreCase(StringDecoder.xorDecode(""));
			config.setScheduleDays(day_0, day_1, day_2, day_3, day_4, day_5, day_6);
			config.setScheduleType(1);
			return true;
		}
		
		return false;
		
	}


	/**
	 * Parses args in a single pass and then acts on the first flag that is set. The returned code
	 * is built from the EXIT_ constants.
	 */
	public int execute(String[] args) {

		boolean noTarget = false;
		
		int karg = 0;
		int arg = 0;
		String source = null;
		String target = null;
		
		boolean compress = true;
		boolean limitFileSize = false;
		boolean modeFlag = false;
		boolean runWizard = false;
		String encryptionKey = "";
		boolean version = false;
		boolean systemProperties = false;
		boolean autoRename = false;
		String showFileContent = null;
		boolean showMenu = false;
		
		// Options that take a value consume the next argument only if there is one. An option that
		// needs a value but comes last fails its own test and is checked against the remaining
		// branches.
		while (arg < args.length) {
			String opts = args[arg];
			if (opts.startsWith("")) {
				if (opts.equals(StringDecoder.xorDecode("")) && arg + 1 < args.length) {
					auxiliaryPath = args[++arg];
				}
				else if (opts.equals(StringDecoder.xorDecode("")) && arg + 1 < args.length) {
					serverUrl = args[++arg];
				}
				else if (opts.equals(StringDecoder.xorDecode(""))	&& arg + 1 < args.length) {
					baseFile = new File(args[++arg]);
				}
				else if (opts.equals(StringDecoder.xorDecode("")) && arg + 1 < args.length) {
					dataFile = new File(args[++arg]);
				}
				else if (opts.equals(StringDecoder.xorDecode("")) && arg + 1 < args.length) {
					// The value is consumed even when it matches no mode, and runMode then keeps
					// its earlier value.
					String mode = args[arg+1];
					if( mode.equalsIgnoreCase(StringDecoder.xorDecode(""))){
						runMode = 0;
					}
					else if( mode.equalsIgnoreCase(StringDecoder.xorDecode(""))){
						runMode = 2;
					}
					else if( mode.equalsIgnoreCase(StringDecoder.xorDecode(""))){
						runMode = 1;
					}
					arg++;
				}
				else if (opts.equals(StringDecoder.xorDecode("")) && arg + 1 < args.length) {
					passphrase = args[++arg];
				}
				else if (opts.equals(StringDecoder.xorDecode("")) && arg + 1 < args.length) {
					String userName = args[++arg];
					this.userName = userName;
				}
				else if (opts.equals(StringDecoder.xorDecode("")) && arg + 1 < args.length) {
					// This local shadows the field only inside this block, so the value is copied
					// into this.configPath.
					String configPath = args[++arg];
					this.configPath = configPath;
				}
				else if (opts.equals(StringDecoder.xorDecode("")) && arg + 1 < args.length) {
					targetDirectory = args[++arg];
				}
				else if (opts.equals(StringDecoder.xorDecode("")) && arg + 1 < args.length) {
					encryptionKey = args[++arg];
				}
				else if (opts.equals(StringDecoder.xorDecode(""))) {
					verbose  = true;
				}
				else if (opts.equals(StringDecoder.xorDecode(""))) {
					showMenu = true;
				}
				else if (opts.equals(StringDecoder.xorDecode(""))) {
					compressionEnabled = true;
				}
				else if (opts.equals(StringDecoder.xorDecode(""))) {
					compress = false;
				}
				else if (opts.equals(StringDecoder.xorDecode(""))) {
					modeFlag = true;
				}
				else if (opts.equals(StringDecoder.xorDecode(""))) {
					limitFileSize = true;
				}
				else if (opts.equals(StringDecoder.xorDecode(""))) {
					noTarget = true;
				}
				else if (opts.equals(StringDecoder.xorDecode(""))) {
					runWizard = true;
				}
				else if (opts.equals(StringDecoder.xorDecode(""))) {
					autoRename = true;
				}
				else if (opts.equals(StringDecoder.xorDecode(""))) {
					version = true;
				}
				else if (opts.equals(StringDecoder.xorDecode("")) && arg + 1 < args.length) {
					// Unlike the other options that take a value, arg is not advanced here, so the
					// path is read again on the next pass as an ordinary argument.
					showFileContent = args[arg + 1]; 
				}
				else if (opts.equals(StringDecoder.xorDecode(""))) {
					systemProperties = true;
				}
				else if (opts.equals(StringDecoder.xorDecode(""))
						|| opts.equals(StringDecoder.xorDecode("")) 
						|| opts.equals(StringDecoder.xorDecode(""))) {
					// Accepted and ignored
				}
				else {
					// The first unknown option stops parsing and returns EXIT_FAILURE; arguments
					// after it are never read.
					System.out.println(StringDecoder.xorDecode("") + opts);
					return EXIT_FAILURE;
				}
			} else {
				// An argument ending with the profile extension names the configuration file
				if( opts.endsWith(BackupProfile.EXTENSION)){
					// Here configPath is the field. Setting batchMode also changes how
					// displayStatus, displayInfoMessage and setLogFile behave for the rest of the
					// run.
					configPath = opts;
					batchMode = true;
				}
				else if (karg == 0) {
					karg++;
					source = opts;
				} else if (karg == 1) {
					karg++;
					target = opts;
				}
			}
			arg++;
		}

		// Precedence is version, system properties, menu, wizard and file listing. Each of these
		// returns EXIT_USAGE without running a backup.
		if (version) {
			System.out.println(StringDecoder.xorDecode("") 
					+ VersionManager.getInstance().getFullVersion() );
			System.out.println(StringDecoder.xorDecode(""));
			return EXIT_USAGE;
		}

		if( systemProperties ){
			logSystemProperties();
			return EXIT_USAGE;
		}
		if (showMenu) {
			runMainMenu();
			return EXIT_USAGE;
		}
		if (runWizard) {
			runSetupWizard();
			return EXIT_USAGE;
		}

		
		if (showFileContent != null) {
			File f = new File( showFileContent );
			try{
				writeFileTo(System.out, f);
			}
			catch(IOException ex ){
				ex.printStackTrace();
			}
			return EXIT_USAGE;
		}
		
		// The batch path is taken only when no source or target was given. With a profile argument
		// plus a source and target, the run continues below with batchMode still true.
		if( batchMode && source == null && target == null ){
			LoggingFW.log(20000, this, AppInfo.getInstance().formatCount() 
					+ StringDecoder.xorDecode("") + configPath );
			boolean outcome = runBackupFromConfig( configPath ); 
			LoggingFW.log(20000, this, AppInfo.getInstance().formatCount() 
					+ StringDecoder.xorDecode("") + configPath );
			// true from runBackupFromConfig maps to EXIT_ABORTED (1 + offset); false maps to
			// EXIT_OK (2 + offset).
			if( outcome ){
				return EXIT_ABORTED;
			}
			else{
				return EXIT_OK;
			}
		}

		
		// A missing source returns EXIT_USAGE, while a missing target returns EXIT_FAILURE.
		if (source == null) {
			System.err.println(StringDecoder.xorDecode(""));
			printUsage();
			return EXIT_USAGE;
		}

		if (target == null) {
			System.err.println(StringDecoder.xorDecode(""));
			printUsage();
			return EXIT_FAILURE;
		}

		// The target directory is required unless the no-target flag was given.
		if (!noTarget  && targetDirectory==null ) {
			System.err.println(StringDecoder.xorDecode(""));
			printUsage();
			return EXIT_FAILURE;
		}


		// Existence is checked here for every target kind. The remote branch of runBackupCommand
		// checks it again.
		File sourceFile = new File(source);
		if (!sourceFile.exists()) {
			System.out.println(StringDecoder.xorDecode("") + source + StringDecoder.xorDecode(""));
			printUsage();
			return EXIT_FAILURE;
		}
		
		if( verbose ){
			System.out.println(StringDecoder.xorDecode("") + source);
			System.out.println(StringDecoder.xorDecode("") + target);
			System.out.println(StringDecoder.xorDecode("") + targetDirectory);
		}
		

		long startTime = System.currentTimeMillis();
		// Any Throwable from the run is logged at level 40000. The elapsed time is still printed
		// and EXIT_OK is returned, so failures do not change the exit code.
		try {

			runBackupCommand(compress, limitFileSize, modeFlag, noTarget, source, target, targetDirectory, encryptionKey, autoRename);

		} catch (Throwable ex) {
			LoggingFW.log(40000, this,AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("") + ex.getMessage(), ex);
		}
		long endTime = System.currentTimeMillis();

		System.out.println(StringDecoder.xorDecode("") + CommonUtil.formatDuration(endTime - startTime));

		return EXIT_OK;
	}

	/**
	 * The target's prefix decides between a remote backup and a local delta sync. In the remote
	 * branch, each missing setting prints to stderr and returns quietly; no error code goes back
	 * to execute.
	 */
	private void runBackupCommand(boolean compress, boolean limitFileSize, boolean modeFlag, boolean noTarget,
			String source, String target, String targetDir, String encryptionKey, boolean autoRename) {

		if( target.toLowerCase().startsWith(StringDecoder.xorDecode("")) || target.toLowerCase().startsWith(StringDecoder.xorDecode("")) ){
			if( serverUrl == null || serverUrl.trim().length() == 0 ){
				System.err.println(StringDecoder.xorDecode(""));
				printUsage();
				return;
			}
			if( userName == null || userName.trim().length() == 0 ){
				System.err.println(StringDecoder.xorDecode(""));
				printUsage();
				return;
			}
			if( configPath == null || configPath.trim().length() == 0 ){
				System.err.println(StringDecoder.xorDecode(""));
				printUsage();
				return;
			}
			if( ! noTarget && (targetDir == null || targetDir.trim().length() == 0) ){
				System.err.println(StringDecoder.xorDecode(""));
				printUsage();
				return;
			}
			File file = new File(source);
			if( ! file.exists() ){
				System.err.println(StringDecoder.xorDecode("") + source + StringDecoder.xorDecode(""));
				printUsage();
				return;
			}
			// With the no-target flag a profile and its schedule are saved instead of running a
			// backup.
			if( noTarget ){
				// The arguments are shifted against the parameter names: serverUrl arrives as
				// loginId, targetDir as locationName, and the target string becomes the profile's
				// server URL.
				createConfiguration(compress, limitFileSize, modeFlag, serverUrl, userName, configPath, file, target, targetDir, encryptionKey);
				System.out.println(StringDecoder.xorDecode("") + configPath + StringDecoder.xorDecode(""));
				return;
			}
			// A new, empty file list and a start index of 0 are passed, so the transfer starts
			// with no preselected files.
			runRemoteBackup(compress, limitFileSize, modeFlag, serverUrl, userName, configPath, file, target, targetDir,
					new ArrayList<String>(), encryptionKey, 0, autoRename);
			return;
		}

		//
		// Target is a local file
		try {
			// Collects the reasons for a failed sync. A true result means the target now matches
			// the source. On false the buffer is printed, and it can be empty when only a
			// VelroniaException was logged.
			StringBuffer errors = new StringBuffer();
			if( syncFileDelta(source, target, errors) ){
				return;
			}
			System.out.println(errors.toString());
		} catch (IOException ex) {
			System.out.println(ex.getMessage());
		}
	}

	/**
	 * Builds and saves a profile from command-line values. File times are preserved only when the
	 * size limit is off, email notification is always on, and the backup mode is 1 with modeFlag
	 * and 0 without it.
	 */
	private void createConfiguration(boolean compress, boolean limitFileSize, boolean modeFlag, String loginId,
			String userName, String configName, File sourceFile, String target, String locationName, String encryptionKey) {

		int maxFileSize = limitFileSize ? 10000000 : 0;
		BackupProfile config = new BackupProfile(configName);
		config.setCompressionEnabled(compress);
		config.setPreserveFileTime(!limitFileSize);
		config.setEncryptionKey(encryptionKey);
		config.setUserName(userName);
		config.setFileName(configName);
		config.setEmailNotification(true);
		config.setServerUrl(target);
		config.setBackupMode(modeFlag ? 1 : 0);
		config.setLoginId(loginId);
		config.setMaxFileSize(maxFileSize);

		FolderEntry location = new FolderEntry();
		location.setBasePath(sourceFile.getAbsolutePath());
		// A non-blank location name given by the caller is used as is; otherwise one is derived
		// from the source file.
		if( locationName != null && locationName.trim().length() != 0 ){
			location.setName(locationName);
		}
		else{
			location.setName(BackupProfile.createLocationName(sourceFile, config.getLocations()));
		}
		config.getLocations().add(location);
		config.save(false);

		// The profile is already saved at this point, so a failure to save the schedule is only
		// logged and the profile stays in place.
		try {
			new BackupExecutor().saveSchedule(config);
		} catch (IOException ex) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + ex.getMessage());
		}
	}

	/**
	 * Opens a session, transfers one source location, then closes the session. The time zone
	 * offset is sent in milliseconds; for UTC+2 getOffset gives 7,200,000.
	 */
	private void runRemoteBackup(boolean compress, boolean limitFileSize, boolean modeFlag, String loginId,
			String userName, String configName, File sourceFile, String target, String targetDir,
			List<String> files, String encryptionKey, int startIndex, boolean autoRename) {

		int maxFileSize = limitFileSize ? 10000000 : 0;
		BackupRunner runner = new BackupRunner(this);
		int sessionId = runner.openSession(target, loginId, userName, 1, encryptionKey, configName, maxFileSize, 0,
				TimeZone.getDefault().getOffset(System.currentTimeMillis()), null, false, 0, autoRename, 0, false, false, false);
		// A session id of 0 or less means the session was not opened, and nothing else happens.
		if( sessionId > 0 ){
			runner.setModeFlag(modeFlag);
			FolderEntry location = new FolderEntry(sourceFile.getAbsolutePath(), targetDir, "");
			runner.transfer(new BackupProfile(configName), sessionId, compress, loginId, userName, configName, sourceFile,
					target, targetDir, files, null, "", "", false, startIndex, 1, null, 0, 0, false, location, null);
			runner.closeSession(1, sessionId, target, runner.getSessionData(), loginId, configName);
		}
	}

	
	/**
	 * Asks up to 30 times and returns the first reply at least minimumLength characters long.
	 * After 30 short replies it returns an empty string. A minimum of 0 accepts the first reply,
	 * whatever it is.
	 */
	private String promptValidatedInput(String msg, String defaultValue, int minimumLength ){
		for (int i = 0; i < 30; i++) {
			String url = CommonUtil.readInput(CommonUtil.padRight(msg,DISPLAY_WIDTH, ' '),defaultValue);
			if (url.length() >= minimumLength) {
				return url;
			}
			System.out.println( CommonUtil.padRight("",DISPLAY_WIDTH, ' ') + StringDecoder.xorDecode(""));
		}
		return "";
	}
	

	/**
	 * For a null or missing file a message is written, encoded with the platform default charset
	 * by the no-argument getBytes. Otherwise FileUtils writes a listing of the file to the stream.
	 */
	private void writeFileTo(OutputStream out, File file) throws IOException {
		if (file == null || ! file.exists()) {
			out.write( ( StringDecoder.xorDecode("") ).getBytes() );
			out.flush();
			return;
		}
		FileUtils.writeDirectoryListing(file, out);
	}

	@Override
	public void incrementThreadCount() {}

	@Override
	public void decrementThreadCount() {	}
	
	@Override
	public void updateCurrentlyRunningBackupIndex( int index ){}

	/**
	 * Modes 2 and 3 print the message with the size, modes 4 and 5 print it without, and any other
	 * mode prints nothing.
	 */
	@Override
	public void fileProcessed(String msg, int copyMode, long size) {
		
		if( copyMode ==  4 ){
			
			System.out.println( msg + StringDecoder.xorDecode("") );
		}
		else if( copyMode ==  3 ){
			
			System.out.println(msg + StringDecoder.xorDecode("") + size + StringDecoder.xorDecode("") );

		}
		else if( copyMode == 5 ){
			
			System.out.println( msg + StringDecoder.xorDecode("") );
		}
		else if( copyMode == 2 ){
			
			System.out.println( msg + StringDecoder.xorDecode("") + size + StringDecoder.xorDecode(""));
		}
		
	}

	@Override
	public void displayInfoMessage(String msg) {
		// Info messages are hidden in batch mode, like status messages.
		if( ! batchMode ){
			System.out.println(msg);
		}
	}

	/**
	 * Prints the whole help text as one decoded string.
	 */
	public void printUsage() {
		System.out.println(StringDecoder.xorDecode(""));
	}
	
	/**
	 * A null from listFiles, for a non-directory or an unreadable one, ends quietly.
	 * Subdirectories are entered only when recursive is true. Each file is handled on its own line
	 * by backupSingleFile.
	 */
	private void processDirectory(File entry, boolean vault, String password, boolean recursive) {
		
		File[] children = entry.listFiles();
		if (children == null) {
			return;
		}

		for (int i = 0; i < children.length; i++) {
			if (children[i].isDirectory()) {
				if (recursive) {
					processDirectory(children[i], vault, password, recursive);
				}
			} else {
				// The vault flag chooses which label is printed before the file path.
				String op = vault ? StringDecoder.xorDecode("") : StringDecoder.xorDecode("");
				
				System.out.print(op + children[i] + " ");

				backupSingleFile(children[i], password, vault);

				System.out.println(StringDecoder.xorDecode(""));
			}
		}
	}

	/**
	 * Builds the run report, sends a notification when the result calls for one, and writes the
	 * report to fileName. It relies on currentConfig and logFile having been set during a batch
	 * run.
	 */
	private void reportBackupResult(int returnCode, long elapsedTime,
			int backupType, String fileName, int numberOfFilesInError, String logFileName, boolean scheduledBackup) {

		SyncStatistics stats = null;
		
		ReportBuilder builder = new ReportBuilder();

		long finishDate = System.currentTimeMillis();
		// Start time is derived backwards from now; for example a finish time of 1,000,000 ms and
		// 250,000 ms elapsed give a start of 750,000 ms.
		long startDate = finishDate - elapsedTime;
		
		boolean backupCompleted = true;
		
		stats = builder.generateReport(currentConfig, returnCode, logFile, startDate, finishDate, backupCompleted, backupType, 
				ClientConfig.getInstance().getVerboseLogging(), scheduledBackup);
		
		String report = stats.getCombinedName();
		
		BackupExecutor backupExecutor = new BackupExecutor();
		
		//
		// Send alerts if the backup was not successful. If it was successful 
		// then check if it should be reported 
		// 
		if( currentConfig != null ){
			String serverUrl = currentConfig.getNotificationEmail();
			String profileName = backupExecutor.formatServerName(currentConfig.getHost(getPreferredHostIndex(), true), "");
			TemplateResolver messageTemplate = backupExecutor.getTemplates(currentConfig.getReportTemplate());
			String m = null;
			// Results of 0 or more use the remote template when stats are complete and the local
			// template otherwise; negative results use the fallback template. The complete and
			// negative cases redirect the recipient to logFileName when it is not empty.
			if( returnCode >= 0 ){
				if( stats.isCompleted() ){
					m = messageTemplate.resolveRemoteName(currentConfig);
					if( logFileName != null && logFileName.length()>0 ){
						serverUrl = logFileName;
					}
				}
				else{
					m = messageTemplate.resolveLocalName(currentConfig);
				}
			}
			else{
				m = messageTemplate.resolveFallbackName(currentConfig);
				if( logFileName != null && logFileName.length()>0 ){
					serverUrl = logFileName;
				}
			}
			// numberOfFilesInError is compared with the report-mode constants here;
			// runBackupFromConfig passes currentConfig.getReportMode() in this position. A problem
			// is flagged on errorCount, on modeAdvanced with backupOk, or on modeBasic without
			// backupOk.
			boolean backupOk = returnCode >= 0 && ! stats.isCompleted();
			boolean toc = (numberOfFilesInError == ClientConfig.modeAdvanced) && backupOk;
			boolean tdec = (numberOfFilesInError == ClientConfig.modeBasic) && ! backupOk; 
			boolean backupProblem = numberOfFilesInError == ClientConfig.errorCount || toc || tdec;
			if( currentConfig.isEmailNotification() && backupProblem){
				BackupExecutor b = new BackupExecutor();
				// A paused run sends the stats message with the first flag set to true; otherwise
				// the full report text is sent.
				if( stats.paused ){
					b.sendNotification(profileName, currentConfig.getLoginId(), currentConfig.getPassword(), serverUrl,  m, stats.message, true, false ); 
				}
				else{
					b.sendNotification(profileName, currentConfig.getLoginId(), currentConfig.getPassword(), serverUrl,  m, report, false, false );
				}
			}			
		}

		// The report uses CRLF line endings, and its buffer starts with room for 32000 characters.
		String endOfLine = "\r\n";
		
		StringBuffer fullReport = new StringBuffer(32000);
		fullReport.append(endOfLine);
		fullReport.append(endOfLine);
		fullReport.append(StringDecoder.xorDecode(""));
		fullReport.append(endOfLine);
		fullReport.append(report);
		
		builder.writeReport(fileName, fullReport);

		// logFile is set only in batch mode. It is deleted once the report is written, so each
		// batch run's log is consumed by its own report.
		if (logFile != null) {
			LoggingFW.log(10000, this,AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("") + logFile);
			logFile.delete();
		}
	}
	
	/**
	 * Takes one path, then up to 50 more. A null from promptExistingFile, which means a blank or
	 * cancelled reply or an unconfirmed missing path, ends collection and keeps what was gathered.
	 */
	private List<FolderEntry> collectCommandLineSources() {

		printHeader(StringDecoder.xorDecode(""));
		List<FolderEntry> locations = new ArrayList<FolderEntry>();

		String path = promptExistingFile(StringDecoder.xorDecode(""), "");
		if (path != null) {
			addSourceEntry(locations, path);
		}

		for (int i = 0; i < 50; i++) {
			path = promptExistingFile(StringDecoder.xorDecode(""), "");
			if( path == null ){
				return locations;
			}
			if (path.length() == 0) {
				break;
			}
			addSourceEntry(locations, path);
		}
		return locations;

	}

	/**
	 * Takes up to 50 paths, stopping at the first null. Each set's prefix is the name of a
	 * location whose base path starts the entered path; when several match, the last one in the
	 * list wins. For example, with /data (A) then /data/x (B), the path /data/x/f gets B.
	 */
	private List<ExcludedFileEntry> buildBackupSets(List<FolderEntry> locations) {
		printHeader(StringDecoder.xorDecode(""));

		List<ExcludedFileEntry> sets = new ArrayList<ExcludedFileEntry>();
		
		for (int i = 0; i < 50; i++) {
			String path = promptExistingFile(StringDecoder.xorDecode(""), "");
			if( path == null ){
				break;
			}

			ExcludedFileEntry set = new ExcludedFileEntry();
			set.setName(path);

			for( FolderEntry l: locations ){
				if( l.getName() != null && ! l.getName().isEmpty() && path.startsWith(l.getBasePath())){
					set.setPrefix(l.getName());
				}
			}
			sets.add(set);
		}
		return sets;
		
	}

	/**
	 * Always false, so a running backup or restore never sees an abort request from this client.
	 */
	@Override
	public boolean isBackupAborted() {
		return false;
	}

	@Override
	public boolean isRestoreAborted() {
		return false;
	}

	@Override
	public void restoreCompleted(int returnCode, int restoreType,
			long elapsedTime, File currentConfiguration) {
		
	}

	/**
	 * Shows the selected backup profile and lets the user change it from a menu.
	 *  
	 * @param config name of the selected profile
	 */
	private void manageConfig(String config) {

		// The profile fields are shown once; after that, each pass of the loop handles one menu
		// choice.
		printHeader(StringDecoder.xorDecode(""));

		System.out.println();
		BackupProfile profile = new BackupProfile(config);
		System.out.println(StringDecoder.xorDecode("") + profile.getName());
		System.out.println(StringDecoder.xorDecode("") + profile.getDisplayName());
		System.out.println(StringDecoder.xorDecode("") + profile.getServerUrl());
		System.out.println(StringDecoder.xorDecode("") + profile.getLoginId());
		if( profile.getNotificationEmail()!=null && profile.getNotificationEmail().length()>0 ){
			System.out.println(StringDecoder.xorDecode("") + profile.getLoginId()); 
		}
		System.out.println(StringDecoder.xorDecode("") + CommonUtil.formatDate(profile.getLastBackupTime()));

		// A delay of 0 or less prints a fixed text. Otherwise the next run is shown as now plus
		// the delay.
		long nextScheduledBackup = profile.getNextBackupDelay(0L);
		String schedule = profile.getBackupModeName();

		System.out.println(StringDecoder.xorDecode("") + schedule);
		System.out.println(StringDecoder.xorDecode("") + (nextScheduledBackup <= 0 ? StringDecoder.xorDecode("")
				: (CommonUtil.formatDate(System.currentTimeMillis() + nextScheduledBackup))));
		System.out.println(StringDecoder.xorDecode("") + (profile.isPreserveFileTime() ? "" : StringDecoder.xorDecode("")));
		System.out.println(StringDecoder.xorDecode("") + (profile.isCompressionEnabled() ? "" : StringDecoder.xorDecode("")));
		System.out.println(StringDecoder.xorDecode("") + (profile.getMaxFileSize() > 0  ? "" : StringDecoder.xorDecode("")));
		System.out.println(StringDecoder.xorDecode("") + (profile.isActive()  ? "" : StringDecoder.xorDecode("")));

		// The password and encryption key are printed only when the named system property has the
		// expected value.
		if( System.getProperty(StringDecoder.xorDecode("") , "" ).equals(StringDecoder.xorDecode(""))){
			System.out.println(StringDecoder.xorDecode("") + profile.getPassword() + StringDecoder.xorDecode(""));
			System.out.println(StringDecoder.xorDecode("") + profile.getEncryptionKey() + StringDecoder.xorDecode(""));
		}
		
		// Each handler returns whether the profile changed, and a change is saved right away with
		// save(true). The exit option ends the JVM with status 0, and a confirmed delete leaves
		// the loop.
		while (true) {
			String option = showMainMenu();
			if (option.equalsIgnoreCase(StringDecoder.xorDecode(""))) {
				break;
			}
			else if (option.equalsIgnoreCase(StringDecoder.xorDecode(""))) {
				System.exit(0);
			}

			// Reset on each pass, so an earlier change is never saved twice.
			boolean write = false;
			
			if (option.equalsIgnoreCase("")) {
				write = mergeDiscoveredSources(profile);
			}
			if (option.equalsIgnoreCase("")) {
				if( confirmAndDeleteConfig(profile) ){
					break;
				}
			}
			
			if (option.equalsIgnoreCase(StringDecoder.xorDecode(""))) {
				write = promptServerUrl( profile);
			}
			if (option.equalsIgnoreCase(StringDecoder.xorDecode(""))) {

				write = promptDestination( profile);
			}
			if (option.equalsIgnoreCase("")) {
				write = configureBackupMode(profile);
			}
			if (option.equalsIgnoreCase(StringDecoder.xorDecode(""))) {
				write = configureSchedule(profile);
			}
			if (option.equalsIgnoreCase(StringDecoder.xorDecode(""))) {
				write = promptEncryptionKey(profile);
				
			}
			if (option.equalsIgnoreCase(StringDecoder.xorDecode(""))) {
				write = configureOptions(profile);
			}
			if( write ){
				profile.save(true);
			}
		}
	}

	/**
	 * Encrypts or decrypts one file in place. The result goes to a temp file, the original is
	 * deleted, the temp file is moved into its place, and the modification time is restored. A
	 * failed delete or move is logged and printed, but the following steps still run.
	 */
	private void backupSingleFile(File singleFilePath, String pwd, boolean vault)
	{
		//
		// Instantiate cipher file and assign a handler that will show the percent done
		// 
		AesFileCipher cipher = new AesFileCipher(new ProgressListener(){

				// Kept per cipher instance. Each file gets a new cipher, so progress starts from 0
				// again for every file.
				int percentDone = 0;
				
				@Override
				public void updatePercentDone(int index, int percentComplete) {
					// A marker is printed only when the percentage rises, so repeated or lower
					// values add nothing. At 100 the line is ended.
					if( percentComplete > percentDone ){
						System.out.print(StringDecoder.xorDecode(""));
						percentDone = percentComplete;
						if( percentComplete == 100 ){
							System.out.println("");
						}
					}
				}

			@Override
			public void updateCurrentlyProcessing(int i, String fileName) {}
			
		});
		
		try {

			//
			// When vaulting, files that are already encrypted are skipped
			File tempFile = null;
			
			if( vault ){
				// The key's hashCode is passed, so pwd must not be null; processSourcePaths makes
				// sure it is 1 to 16 characters. A length above 0 means the file is already in
				// vault form, and it is skipped.
				long originalLength = cipher.readOriginalLength( singleFilePath, pwd.hashCode() );
				if( originalLength > 0 ){
					System.out.print(" " + Messages.getInstance().getString(StringDecoder.xorDecode(""), singleFilePath.getAbsolutePath() ));
					return;
				}
			}

			tempFile = TempFileManager.getInstance().createTempFile(StringDecoder.xorDecode(""), false);
			
			cipher.processFile( singleFilePath, tempFile, pwd, vault );
			// Read before the delete, because the original file's time cannot be read once it is
			// gone.
			long lastUpdated = singleFilePath.lastModified();
			boolean deleted = singleFilePath.delete();
			if( ! deleted ){
				LoggingFW.log(40000, this,AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("") + singleFilePath.getAbsolutePath() );
				System.out.println( Messages.getInstance().getString(StringDecoder.xorDecode(""), singleFilePath.getAbsolutePath(), singleFilePath.getName() ));
			}
			
			boolean ok = FileSystemProbe.createOperations().moveFile(tempFile, singleFilePath);
			if( ! ok ){
				LoggingFW.log(40000, this,AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("") + tempFile.getAbsolutePath() + StringDecoder.xorDecode("") + singleFilePath.getAbsolutePath() );
				String msg = Messages.getInstance().getString(StringDecoder.xorDecode(""), singleFilePath.getAbsoluteFile() );
				System.out.println( msg );
			}
			// Runs after the move so the replaced file carries the original modification time.
			singleFilePath.setLastModified(lastUpdated);
			
		} catch (IOException ex) {
			LoggingFW.log(40000, this,AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("") + ex.getMessage() );
			System.out.println( Messages.getInstance().getString(StringDecoder.xorDecode(""), singleFilePath.getAbsolutePath(), ex.getMessage() ) );
		} catch (VelroniaException ex) {
			LoggingFW.log(40000, this,AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("") + ex.getMessage() );
			System.out.println(Messages.getInstance().getString(StringDecoder.xorDecode(""), singleFilePath.getAbsolutePath(), ex.getMessage()) );
		}
		
}

	/**
	 * Returns true only when the key was changed or cleared. An empty new key clears it, and a key
	 * equal to the current one changes nothing.
	 */
	private boolean promptEncryptionKey(BackupProfile config) {

		printHeader(StringDecoder.xorDecode(""));

		System.out.println(StringDecoder.xorDecode(""));
		System.out.println();

		String key = config.getEncryptionKey(); 
		if( key == null || key.isEmpty() ){
			// Only asked when there is no key yet. A negative answer leaves without asking for a
			// key.
			String option = CommonUtil.readInput(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			if( option.equalsIgnoreCase(StringDecoder.xorDecode(""))){
				return false;
			}
		}
		else{
			System.out.println(StringDecoder.xorDecode(""));
		}
		
		String newKey = CommonUtil.readInput(StringDecoder.xorDecode(""),"");
		if( newKey.isEmpty() ){
			config.setEncryptionKey("");
			return true;
		}
		
		if( newKey.equals(key)){
			return false;
		}
		
		// Keys are cut to 16 characters; for example a 20-character entry keeps characters 0 to 15
		// and is echoed.
		if( newKey.length() > 16 ){
			newKey = newKey.substring(0,16);
			System.out.println(StringDecoder.xorDecode("") + newKey);
		}
		
		config.setEncryptionKey(newKey);
		return true;
	}

	/**
	 * Each prompt offers a default that reflects the current setting. The method always returns
	 * true, so manageConfig saves even when nothing was changed.
	 */
	private boolean configureOptions(BackupProfile config) {

		printHeader(StringDecoder.xorDecode(""));

		boolean compressionEnabled = promptValidatedInput(StringDecoder.xorDecode(""),config.isCompressionEnabled() ? "" : StringDecoder.xorDecode(""),1)
				.equalsIgnoreCase(StringDecoder.xorDecode(""));
		config.setCompressionEnabled(compressionEnabled);
		boolean preserveFileTime  = promptValidatedInput(StringDecoder.xorDecode(""),config.isPreserveFileTime() ? "" : StringDecoder.xorDecode(""),1)
		.equalsIgnoreCase(StringDecoder.xorDecode(""));
		config.setPreserveFileTime(preserveFileTime);
		boolean preserveFileSettings = promptValidatedInput(StringDecoder.xorDecode(""),config.isPreserveFileSettings() ? "" : StringDecoder.xorDecode(""),1)
		.equalsIgnoreCase(StringDecoder.xorDecode(""));
		config.setPreserveFileSettings(preserveFileSettings);
		int maxFileSize = 
			promptValidatedInput(StringDecoder.xorDecode(""), config.getMaxFileSize() > 0 ? "" : StringDecoder.xorDecode(""),1)
			.equalsIgnoreCase(StringDecoder.xorDecode("")) ? 10 * 1000000  : 0;
		config.setMaxFileSize(maxFileSize);
		boolean moveFiles = promptValidatedInput(StringDecoder.xorDecode(""),config.isEmailNotification() ? "" : StringDecoder.xorDecode(""),1).equalsIgnoreCase(StringDecoder.xorDecode(""));
		config.setEmailNotification(moveFiles);
		String deleteAfterBackupPattern = promptValidatedInput(StringDecoder.xorDecode(""),config.getNotificationEmail(),0);
		config.setNotificationEmail(deleteAfterBackupPattern);

		return true;
	}

	/**
	 * Repeats until an empty path is entered or one existing path has been handled. A missing path
	 * prints a message and asks again. A key that is empty or longer than 16 characters ends the
	 * method without processing anything.
	 */
	private void processSourcePaths(boolean vault) {
		String source = null;
		while (true) {
			source = CommonUtil.readInput(StringDecoder.xorDecode(""), "");
			if (source.isEmpty()) {
				break;
			}
			File file = new File(source);
			if (file.exists()) {
				String rawData = CommonUtil.readInput(StringDecoder.xorDecode(""), "");
				if (rawData.isEmpty() || rawData.length() > 16) {
					System.out.println(StringDecoder.xorDecode(""));
					return;
				}
				if (file.isDirectory()) {
					// The third readInput answer decides whether subdirectories are processed too.
					processDirectory(file, vault, rawData,
							CommonUtil.readInput(StringDecoder.xorDecode(""),
									"").equalsIgnoreCase(StringDecoder.xorDecode("")));
					return;
				} else {
					backupSingleFile(file, rawData, vault);
					return;
				}
			}
			System.out.println(StringDecoder.xorDecode(""));
		}
	}

	/**
	 * Lists profiles numbered from 1 and returns the chosen name. Replies that are not numbers
	 * fall back to -1 and are rejected like 0 or numbers past the end. For example, with three
	 * profiles "2" returns files.get(1), and "4" asks again.
	 */
	private String selectConfigFile() {

		printHeader(StringDecoder.xorDecode(""));

		while (true) {
			// The list is read again on every pass, so profiles added or removed meanwhile are
			// shown.
			List<String> files = BackupProfile.listProfiles(false);
			
			for( int i = 1; i <= files.size(); i++) {
				System.out.println(i + StringDecoder.xorDecode("") + files.get(i-1));
			}
			System.out.println();

			String option = CommonUtil.readInput(StringDecoder.xorDecode(""),StringDecoder.xorDecode(""));
			if( option.equalsIgnoreCase(StringDecoder.xorDecode(""))){
				System.exit(0);
			}

			int index = CommonUtil.parseInt(option, -1);
			if( index<=0 || index > files.size() ){
				System.out.println(StringDecoder.xorDecode(""));
			}
			else{
				return files.get(index-1);
			}
		}
	}

	private void runConfigMenu(){
		String file = selectConfigFile();
		manageConfig(file);
	}
	
	/**
	 * Scans each directory location of a chosen profile into its own signature store under the
	 * profile's signature directory. Locations that are not directories are skipped.
	 */
	private void runFileSignatureScan() {

		String file 	= selectConfigFile();
		BackupProfile  	profile = new BackupProfile(file);

		
		for( FolderEntry location: profile.getLocations() ){
			
			String sourcePath = location.getBasePath();
			
			File sourceFile = new File(sourcePath);
			if( ! sourceFile.isDirectory() ){
				continue;
			}

			FileSigStore database = new FileSigDatabase();
			database.setRootDirectory(profile.getSignatureDirectory(location.getName()));

			
			// Starts from the location's label. A non-empty global filter expression replaces it
			// with a string built from that expression.
			String includeExpressions = location.getLabel();
			if( profile.getGlobalFilter() != null && profile.getGlobalFilter().getExpression().length() > 0 ){
				if( includeExpressions == null || includeExpressions.isEmpty() ){
					includeExpressions = StringDecoder.xorDecode("") + profile.getGlobalFilter().getExpression();
				}
				else{
					includeExpressions = StringDecoder.xorDecode("") + profile.getGlobalFilter().getExpression();
				}
			}
			
			PatternFileFilter filter = new NameFilterFactory().createFilter(includeExpressions, 3);
			// Null messages are dropped. Messages with the marked prefix go to stderr, and all
			// others go to stdout.
			LogListener loggingService = new LogListener() {
				@Override
				public void log(int level, String msg, int bytes) {
					if (msg == null) {
						return;
					}
					if (msg.startsWith(StringDecoder.xorDecode(""))) {
						System.err.println(msg);
					} else {
						System.out.println(msg);
					}
				}
			};



			try {
				// A store that needs a reset is cleared before scanning, so the scan rebuilds it
				// from scratch.
				if( database.needsReset() ){
					database.clear();
					System.out.println(StringDecoder.xorDecode("") + sourceFile + StringDecoder.xorDecode(""));
				}
				database.scanDirectory(sourceFile, true, filter, 
									   loggingService, 
									   profile.getScanSettings(location));
				database.close();
			} catch (VelroniaException ex) {
				// The first VelroniaException prints its message and stops the scan; later
				// locations are not scanned.
				System.out.println("" + ex.getMessage());
				return;
			}
		}
	}

	private void showSystemInfo(){
		System.out.println(  StringDecoder.xorDecode("") + Charset.defaultCharset().name() );
		System.out.println(StringDecoder.xorDecode("") + CommonUtil.getSystemPropertyValue());		
	}
	
	/**
	 * The padding is DISPLAY_WIDTH wide, plus one space when it is not empty. printHeader and
	 * promptExistingFile use it to line text up under the prompt column.
	 */
	private String indentPrefix(){
		String output = CommonUtil.padRight("", DISPLAY_WIDTH, ' ');
		if( output.length() > 0 ){
			output = output + " ";
		}
		return output;
		
	}
	
	private String promptExistingFile( String message, String defaultValue ){
		//
		// Prompt for a path; it need not exist if the user confirms
 		String source = promptValidatedInput(message,defaultValue,0);

		// A blank reply or the cancel word gives null, and callers read null as the end of input.
		if( source.equalsIgnoreCase(StringDecoder.xorDecode("")) || source.length()==0 ){
			return null;
		}
		
		File file =  new File(source);
		if( ! file.exists() ){

			// A missing path is returned only when the user confirms it; otherwise null is
			// returned.
			System.out.println(indentPrefix() + StringDecoder.xorDecode(""));
			String i =promptValidatedInput(StringDecoder.xorDecode(""),"",1);
			return i.equalsIgnoreCase(StringDecoder.xorDecode("")) ? source : null;
		}
		return source;
	}


	protected void onShutdown() {

	}

	/**
	 * Only batch runs keep the log file, so reportBackupResult deletes only batch logs.
	 */
	@Override
	public void setLogFile(File file) {
		if( batchMode ){
			this.logFile = file;
		}
	}

	/**
	 * Requires currentConfig, which only runBackupFromConfig sets.
	 */
	@Override
	public int getPreferredHostIndex() {
		return currentConfig.getPreferredHost();
	}

	/**
	 * Returns true only for the matching answer; a null or any other reply gives false.
	 */
	@Override
	public boolean askAQuestion(String question) {
		String answer = CommonUtil.readInput(question + StringDecoder.xorDecode(""),StringDecoder.xorDecode(""));
		if( answer != null && answer.equalsIgnoreCase(StringDecoder.xorDecode("")) ){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Set only by runBackupFromConfig. reportBackupResult and getPreferredHostIndex read it.
	 */
	private BackupProfile currentConfig; 
	/**
	 * Runs one saved profile under its lock. The extension is stripped to get the profile name;
	 * for example "daily" plus EXTENSION gives "daily". Returns true only when runBackup returns
	 * 0.
	 */
	private boolean runBackupFromConfig(String configPath) {

		String suffix = BackupProfile.EXTENSION;
		String name =  configPath.substring(0,configPath.length()-suffix.length());
		currentConfig = new BackupProfile( name );
		String lockName = currentConfig.getLockOwner();
		// A lock already held by another owner is reported and the run is refused before this
		// client takes the lock.
		if( lockName != null){
			displayError(StringDecoder.xorDecode("") + lockName + StringDecoder.xorDecode(""));
			return false;
		}
		else 
			if( ! currentConfig.lock() ){ 
			displayError(StringDecoder.xorDecode("") + name 
							+ StringDecoder.xorDecode(""));
			return false;
		}
		
		// true only when both list files are present. The check below rejects the case where just
		// one of them is given.
		boolean targetIsList = baseFile != null && dataFile != null;
		//
		// If one is populated and other is not then ignore both parameters and give up
		if( (dataFile == null && baseFile != null )||
			(dataFile != null && baseFile == null )){
			dataFile = null;
			baseFile = null;
			LoggingFW.log(40000, this,AppInfo.getInstance().formatCount() + StringDecoder.xorDecode(""));
			return false;
		}
		
		BackupRunner client = new BackupRunner(this);
		
		// Marks the runner's work as a scheduled run.
		client.scheduled = true;
		if( ! currentConfig.prepare(targetIsList) ){
			LoggingFW.log(40000, this,AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("") + currentConfig.getName());
			
			// When this file exists in the data directory, the failure returns without a report.
			// Otherwise backupCompleted gets -1, which selects the fallback template, and the
			// report mode goes into the files-in-error position.
			File lockFile = new File( DataDirManager.getInstance().getDataDir( ), StringDecoder.xorDecode(""));
			if( lockFile.exists() ){
				return false;
			}
			backupCompleted(-1, 20L, -1, currentConfig.getReportMode(),  "", true);
			return false;
		}
		boolean success = false;
		try{
			// Any Throwable is logged and leaves success false. The status update and unlock below
			// still run.
			int returnCode = client.runBackup(currentConfig, baseFile, dataFile, true, passphrase, runMode,false);
			success = returnCode == 0;
		}
		catch( Throwable t ){
			LoggingFW.log(40000, this,AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("") + t.getMessage(), t);
		}

		ClientStatusManager.getInstance().activate( false, dataFile != null);
		
		if( ! currentConfig.unlock() ){
			LoggingFW.log(40000, this,AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("") + currentConfig.getName() );
		}
		return success;
	}
	
	
	/**
	 * Top-level console loop. It runs until the quit option, and each choice calls one helper and
	 * then shows the menu again.
	 */
	private void runMainMenu(){

		System.out.println();
		System.out.println();
		System.out.println();
	    System.out.println();
	    
		AsciiBannerPrinter.printBanner("");

		while (true) {
			printHeader(StringDecoder.xorDecode(""));

			System.out.println(StringDecoder.xorDecode(""));
			System.out.println(StringDecoder.xorDecode(""));
			System.out.println(StringDecoder.xorDecode(""));
			System.out.println(StringDecoder.xorDecode(""));
			System.out.println(StringDecoder.xorDecode(""));
			
			String option = CommonUtil.readInput(StringDecoder.xorDecode(""),StringDecoder.xorDecode(""));
			if( option.equalsIgnoreCase(StringDecoder.xorDecode("")) ){
				break;
			}
			if( option.equalsIgnoreCase("") ){
				// false here and true in the next branch select the two directions of
				// processSourcePaths and backupSingleFile.
				processSourcePaths(false);
				continue;
			}
			if( option.equalsIgnoreCase("") ){
				processSourcePaths(true);
				continue;
			}
			if( option.equalsIgnoreCase(StringDecoder.xorDecode("")) ){
				runConfigMenu();
				continue;
			}
			if( option.equalsIgnoreCase(StringDecoder.xorDecode("")) ){
				runFileSignatureScan();
				continue;
			}
			if( option.equalsIgnoreCase(StringDecoder.xorDecode("")) ){
				showSystemInfo();
			}
		}
	}
	
	/**
	 * Removes the schedule first and deletes the profile only when that works, or when the user
	 * confirms a second time after it fails. Returns true only when the profile was deleted, which
	 * makes manageConfig leave its loop.
	 */
	private boolean confirmAndDeleteConfig(BackupProfile config) {
		String i =  CommonUtil.readInput(StringDecoder.xorDecode(""),StringDecoder.xorDecode(""));
		if( i.equalsIgnoreCase(StringDecoder.xorDecode(""))){
			BackupExecutor executor = new BackupExecutor();
			boolean success = executor.removeSchedule(config);
			if( success ){
				BackupProfile.deleteProfile(config.getName());
				return true;
			}
			else{
				i =  CommonUtil.readInput(StringDecoder.xorDecode(""),"");
				if( i.equalsIgnoreCase(StringDecoder.xorDecode(""))){
					BackupProfile.deleteProfile(config.getName());
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The first answer is always stored as the login id, with the current value as default. true,
	 * and so a save by manageConfig, comes only from a non-empty second answer, which is stored as
	 * the user name.
	 */
	private boolean promptDestination( BackupProfile config ){
		String target =  CommonUtil.readInput(StringDecoder.xorDecode(""),config.getLoginId());
		config.setLoginId( target );
		String targetDir =   CommonUtil.readInput(StringDecoder.xorDecode(""),"");
		if( targetDir.length() > 0 ){ 
			config.setUserName( targetDir );
			return true;
		}
		return false;
	}
	
	/**
	 * The dash lines match the header's length, so an 8-character header gets 8 dashes above and
	 * below, all indented by indentPrefix.
	 */
	private void printHeader(String header) {
		System.out.println(indentPrefix() + CommonUtil.padLeft("", header.length(), '-'));
		System.out.println(indentPrefix() + header);
		System.out.println(indentPrefix() + CommonUtil.padLeft("", header.length(), '-'));
	}

	/**
	 * The three recognised answers map to modes 0, 2 and 1. Any other answer returns false and
	 * leaves the mode unchanged.
	 */
	private boolean configureBackupMode(BackupProfile config) {
		printHeader(StringDecoder.xorDecode(""));
		System.out.println( StringDecoder.xorDecode("") + config.getBackupModeName() );
		System.out.println();
		System.out.println( StringDecoder.xorDecode("") + Messages.getInstance().getString(StringDecoder.xorDecode("") ) );
		System.out.println( StringDecoder.xorDecode("") + Messages.getInstance().getString(StringDecoder.xorDecode("") ) );
		System.out.println( StringDecoder.xorDecode("") + Messages.getInstance().getString(StringDecoder.xorDecode("") ) );
		System.out.println(StringDecoder.xorDecode(""));
		String option =  promptValidatedInput(StringDecoder.xorDecode(""),StringDecoder.xorDecode(""),1);
		if( option.equalsIgnoreCase(StringDecoder.xorDecode(""))){
			config.setBackupMode(0);
		}
		else if( option.equalsIgnoreCase("")){
			config.setBackupMode(2);
		}
		else if( option.equalsIgnoreCase(StringDecoder.xorDecode(""))){
			config.setBackupMode(1);
		}
		else{
			return false;
		}
		return true;
	}

	/**
	 * Asks until the reply parses with the format pattern, and returns hour * 60 + minute; for
	 * example 14:05 gives 845. Parsing and the calendar both use the default time zone, so the
	 * hour is not shifted.
	 */
	private int parseMinutesOfDay(){
		String time = null;
		SimpleDateFormat parser = null;
		while(true){
			time = promptValidatedInput(StringDecoder.xorDecode(""),StringDecoder.xorDecode(""),2);
			parser = new SimpleDateFormat(StringDecoder.xorDecode(""));
			try{
				Calendar cal = new GregorianCalendar();
				cal.setTime( parser.parse(time) );
				return cal.get(Calendar.HOUR_OF_DAY) *60 + cal.get(Calendar.MINUTE);
			}
			catch(ParseException ex){
				System.out.println(StringDecoder.xorDecode("") + ex.getMessage());
			}
		}
	}

	/**
	 * Updates target so it matches source by sending only changed blocks. Checksums of the
	 * target's blocks are matched against the source, a patch is written, and the target is
	 * rebuilt into a temp file. That file replaces the target only when its hash equals the
	 * source's.
	 */
	private boolean syncFileDelta(String source, String target, StringBuffer errors) throws IOException{

		DeltaMerger client = new DeltaMerger();
		
		File originalFile = new File(source);

		//
		// If target file does not exist then copy wholesale
		File targetFusn = new File(target);
		// A missing target is simply copied in full and counts as success.
		if( ! targetFusn.exists() ){
			CommonUtil.copyFile(originalFile, targetFusn);
			System.out.println(StringDecoder.xorDecode(""));
			return true;
		}
		
		//
		// Prepare target file
		File targetFile = targetFusn;
		// The rebuilt file sits in the target's own directory with a millisecond time stamp in its
		// name, so renameTo stays on the same file system.
		File tempSync = new File(targetFile.getParent(), System.currentTimeMillis() + StringDecoder.xorDecode(""));
		
		File patchFile = TempFileManager.getInstance().createTempFile(StringDecoder.xorDecode(""), true);
		
		boolean VERIFY = false;

		long startTime = System.currentTimeMillis();
		
		// Block size depends on both file lengths, and the printed block count is for the source
		// at that size.
		int blockSize = client.chooseChunkSize(originalFile.length(), targetFile.length());
		System.out.println(StringDecoder.xorDecode("") + blockSize + StringDecoder.xorDecode("") + client.countBlocks(originalFile.length(), blockSize));
		//
		// Compute the checksum pattern of the existing target file
		//
		ChecksumBlock[] blocks = client.computeChecksums( targetFile, blockSize);

		Map map = client.indexByChecksum(blocks);
		List l = client.selectEntries(map, (byte) 3);
		
		//
		// Find matches
		client.findMatches(originalFile, map, blockSize, null, blocks.length, VERIFY, true);

		OutputStream checksumStream = null;
		if( compressionEnabled ){
			// Opened only when compression is on and closed only in the matching branch after
			// writeDelta, so the same flag must guard both.
			FileOutputStream fileOut = new FileOutputStream(StringDecoder.xorDecode(""));
			checksumStream = new BufferedOutputStream(fileOut);	
		}
		
		client.writeDelta( originalFile, patchFile, map, l, blockSize, checksumStream);
		if( compressionEnabled ){
			client.writeEntries(map, new File(StringDecoder.xorDecode("")));
			CommonUtil.copyFile(patchFile, new File(StringDecoder.xorDecode("")));
			checksumStream.close();
		}
		
		// Builds the new content from the target's blocks plus the patch into tempSync; the target
		// itself is not changed yet.
		client.applyDelta(blocks, blockSize, patchFile, targetFile, tempSync);
		if( auxiliaryPath != null ){
			client.writeEntries(map, new File(auxiliaryPath));
		}

		try {
			String origHash = DigestUtil.hashFile(originalFile);
			String targetHash = DigestUtil.hashFile(tempSync);
			// Equal hashes prove the rebuilt file matches the source before the original target is
			// deleted. On a mismatch the target is kept and tempSync is left in place.
			if( origHash.equals( targetHash) ){
				boolean deleted = targetFile.delete();
				if( ! deleted ){
					String result = StringDecoder.xorDecode("") + targetFile.getAbsolutePath();
					errors.append(result);
					return false;
				}
				//
				// Rename temp file to use original name
				boolean success = tempSync.renameTo(targetFile);
				// If rename fails, the content is copied over the target and the temp file is
				// removed at JVM exit. The error is recorded, so false is returned even though the
				// target was updated.
				if( ! success ) {
					errors.append(StringDecoder.xorDecode("") + tempSync.getAbsolutePath() + StringDecoder.xorDecode("")
							+ targetFile.getAbsolutePath() + StringDecoder.xorDecode("")) ;
					CommonUtil.copyFile(tempSync, targetFile);
					tempSync.deleteOnExit();
				}
				else{
					if( verbose ){
						System.out.println( StringDecoder.xorDecode("") + CommonUtil.formatDuration( System.currentTimeMillis()-startTime) );
 					}
					return true;
				}
			}
			else{
				errors.append(StringDecoder.xorDecode(""));
			}
		} catch (VelroniaException e) {
			// A hashing failure is only logged, and false is returned with nothing added to
			// errors.
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + e.getMessage());
		}
		return false;
	}

    @Override
    public void updatePercentComplete(int percent) {
    }
}
