package com.velronia.syncrify.cloud;

import com.velronia.commons.csv.CsvReader;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.filecloud.FileCloudException;
import com.velronia.commons.filecloud.FileCloudFactory;
import com.velronia.commons.filecloud.FileCloudServiceProvider;
import com.velronia.commons.filecloud.Provider;
import com.velronia.commons.net.httpclient.HttpDownloader;
import com.velronia.commons.util.ByteCodec;
import com.velronia.commons.util.FileTail;
import com.velronia.commons.util.HashUtil;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.PersistentCounter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.bean.CloudBean;
import com.velronia.syncrify.bean.CloudReportBean;
import com.velronia.syncrify.cloud.FileSyncTask.FileActions;
import com.velronia.syncrify.contract.ChangeHandler2;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.EventForwarder;
import com.velronia.syncrify.util.FileVersion;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CloudManager implements CloudBean, ChangeHandler2
{
	private static final String awsJarUrl = "https://downloads.example/CloudProviders/AWSProvider.jar";
	private static final String azureLibPath = "cloudlibs/AzureProvider.jar";
	private static final String cifsProviderClass = "com.velronia.cloud.cifs.cifsprovider.CifsProvider";
	private static final String gspJarUrl = "https://downloads.example/CloudProviders/GSPProvider.jar";
	private static final String wasabiProviderClass = "com.velronia.cloud.amazon.s3.WasabiProvider";
	private static final String cifsJarUrl = "https://downloads.example/CloudProviders/CifsProvider.jar";
	private CloudableProfileHolder jobStore;
	private static final String awsRemoteJarUrl = "https://downloads.example/CloudProviders/AWSProvider.jar";
	private static final String cloudManagerTag = "CloudManager";
	private static final String awsLibPath = "cloudlibs/AWSProvider.jar";
	private static final String snapshotLogTag = "CloudSnapshotFiles";
	private static CloudManager instance = null;
	private static final String cifsLibPath = "cloudlibs/CifsProvider.jar";
	private static final String gspLibPath = "cloudlibs/GSPProvider.jar";
	private static final String awsLocalLibPath = "cloudlibs/AWSProvider.jar";
	private static final String azureProviderClass = "com.velronia.cloud.azure.azureprovider.AzureProvider";
	private static final String googleProviderClass = "com.velronia.cloud.google.googlestorage.GoogleStorageProvider";
	private static final String azureJarUrl = "https://downloads.example/CloudProviders/AzureProvider.jar";
	private Hashtable<String, SnapshotSummaryWriter> activeTransfers = new Hashtable<String, SnapshotSummaryWriter>();
	private static final String awsProviderClass = "com.velronia.cloud.amazon.s3.AwsProvider";

	
	
	public boolean hasJob(String user, String profile)
	{
		return jobStore.hasProfile(user, profile);

	}
	
	// this function is called by the event forwarder when a profile changes. 
	@Override
	public void handle(String userLogin, String profile)
	{	
		CloudableProfile job = jobStore.findProfile(userLogin, profile);

		if (job == null) return;		
		if (job.getFrequency() == 0)
		{
			// No operation. 
			return;
		}
		
		if (activeTransfers.containsKey(job.getBucketName()))
		{
			LoggingFW.log(30000, this, unnamed.G.L("") + job.getBucketName() + 
					unnamed.G.L(""));
			return;
		}

		job.incrementCurrentCount();
		if (job.getCurrentCount() >= job.getFrequency())
		{
			Runnable r = new Runnable()
			{
				public void run()
				{
					syncJob(job);
					job.setCurrentCount(0);
				}
			};
			Thread t = new Thread(r);
			t.start();
		}
	}
	
	private ExCFILES findCloudFile(List<ExCFILES> cloudFiles, String filename)
	{
		for (ExCFILES file : cloudFiles)
		{
			if (file.getFILENAME().equalsIgnoreCase(filename))
			{
				return file;
			}
		}
		return null;
	}


	public List<String> getProviderNames()
	{
		List<String> providers = new ArrayList<String>();
		providers.add("Amazon AWS S3");
		providers.add("Google Cloud Storage");
		providers.add("Microsoft Azure Storage");
		providers.add("SMB File Share");
		return providers;
	}
	
	// This function POST: either gets called in a separate thread or with a cron job
	public void syncJob(CloudableProfile job)
	{
		if (activeTransfers.containsKey(job.getBucketName()))
		{
			LoggingFW.log(30000, this, unnamed.G.L("") + job.getBucketName() + unnamed.G.L(""));
			return;
		}
		
		DefaultUserHolder holder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(job.getUserLogin(), null); 

		if (holder == null)
		{
			LoggingFW.log(40000, this, unnamed.G.L("") + job.getUserLogin()  + unnamed.G.L(""));
			return;
		}

		File basePath = new File(holder.getFullRepositoryPath(),  job.getProfileName());
		if (basePath.exists() == false)
		{
			LoggingFW.log(40000, this, unnamed.G.L("") + job.getUserLogin() + unnamed.G.L("") + job.getProfileName() + unnamed.G.L(""));
			return;
		}
		
		int runSequence = PersistentCounter.getInstance().increment(unnamed.G.L(""));
		SnapshotSummaryWriter stats = new SnapshotSummaryWriter(runSequence, job.getBucketName());
		FileSyncTask summaryWriter = new FileSyncTask(job.getBucketName());
		activeTransfers.put(job.getBucketName(), stats);

		try
		{
			FileCloudServiceProvider fileCloudProvider = FileCloudFactory.getInstance().createServiceProvider(job.getCloudFriendlyName());
			try
			{
				fileCloudProvider.createShare(job.getBucketName());
			}
			catch (FileCloudException e)
			{
				// We will not throw any exception from here.
				LoggingFW.log(40000, this, unnamed.G.L("") + job.getBucketName() + unnamed.G.L("") + e.getMessage());
				return;
			}			

			if (LoggingFW.isDebugEnabled(snapshotLogTag))
			{
				LoggingFW.log(10000, snapshotLogTag, unnamed.G.L("") + holder.getLogin() + unnamed.G.L("") + job.getProfileName());
			}
			uploadDirectory(stats, fileCloudProvider, summaryWriter, job, basePath, basePath);

			// Upload the snapshot file if there is one, then remove the local copy. 
			File sqlFile = summaryWriter.getSnapshotFile();
			if (sqlFile != null)
			{
				try
				{
					fileCloudProvider.uploadFile(job.getBucketName(), "", sqlFile);					
					sqlFile.delete();
				}
				catch (FileCloudException e)
				{
					LoggingFW.log(40000, this, unnamed.G.L("") +  e.getMessage());
				}
			}
			job.setLastBackupRanAt(System.currentTimeMillis());
			jobStore.save();
		}
		catch (Throwable t)
		{
			LoggingFW.log(40000, this, unnamed.G.L("") + job.getUserLogin() + unnamed.G.L("") + job.getProfileName());
		}
        finally
        {
			activeTransfers.remove(job.getBucketName());
			summaryWriter.release();

        	stats.close();
        }

	}

	public static CloudManager getInstance()
	{
		if (instance == null)
		{
			instance = new CloudManager();
		}
		return instance; 
	}
	
	// Depending on a system property, this may download the cloud jar files. 
	// The download runs in a separate thread. 
	public void checkLibrariesAsync()
	{
		String flag = System.getProperty(unnamed.G.L(""), "false");
		if (flag.equals(unnamed.G.L("")))
		{
			return;
		}

		Runnable r = new Runnable () 
		{	
			@Override
			public void run()
			{
				ensureLibraries();
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	private String buildJobKey(String login, String profilename)
	{
		StringBuffer sb = new StringBuffer();
		login        = login.toLowerCase();
		profilename  = profilename.toLowerCase();
		for (char c : login.toCharArray())
		{
			if (c >= 'a' && c <= 'z')
			{
				sb.append(c);
			}
		}
		sb.append("-");

		for (char c : profilename.toCharArray())
		{
			if (c >= 'a' && c <= 'z')
			{
				sb.append(c);
			}
		}
		sb.append("-").append(ByteCodec.randomString(5).toLowerCase());
		return sb.toString();
	}
	
	
	private void ensureLibraries()
	{
		for (String name : getInstance().getProviderNames())
		{
			if (getInstance().downloadProviderJar(name) == false)
			{
				LoggingFW.log(30000, this, unnamed.G.L("") + name);
			}
		}
	}

	// Returns TRUE if a valid file is downloaded or exists. Examines the hash dynamically. 
	// POST: Downloads jar file and a hash file, compares the hash and keeps the good jar file
	// POST: If the jar file is already present, it downloads the hash file and only updates if there are changes to the jar file
	public boolean downloadProviderJar(String providerName)
	{
		File libFolder = new File(System.getProperty(unnamed.G.L(""), unnamed.G.L("")));
		if (libFolder.exists() == false)
		{
			libFolder.mkdirs();
		}
		
		String jarUrl = getProviderJarUrl(providerName) + unnamed.G.L("");
		boolean done = false;
		
		File targetFile = new File(getProviderLibraryPath(providerName));
		String remoteSha;
		
		try
		{
			remoteSha = HttpDownloader.downloadText(jarUrl);
			if (remoteSha == null)
			{
				remoteSha = "";
			}
			// Grab a hash of the remote jar
			remoteSha = remoteSha.trim();
	
			// If the local jar file is present and has same hash, we are done
			String jarSha;
			if (targetFile.exists() == true)
			{
				if ((jarSha = HashUtil.hashFileWithLog(targetFile)).equalsIgnoreCase(remoteSha))
				{
					// No Op. The local jar is already same as remote
					return true;
				}
			}
		}
		catch (VelroniaException e)
		{
			LoggingFW.log(40000, this, unnamed.G.L("") + jarUrl + unnamed.G.L("") + e.getMessage());
			return false;
		}
		
		// At this point, the local jar either does not exist or has a different hash.
		// Download and save the jar file
		done = HttpDownloader.downloadFile(targetFile, getProviderJarUrl(providerName));
		// if jar downloaded successfully, make sure the hash matches
		if (done)
		{
			try
			{
				String jarSha;
				if ((jarSha = HashUtil.hashFileWithLog(targetFile)).equalsIgnoreCase(remoteSha))
				{
					LoggingFW.log(20000, this, unnamed.G.L("") +  targetFile.getName());
					return true;
				}
				else
				{
					// if hash in the downloaded file does not match the remote hash, delete the file.
					LoggingFW.log(30000, this, unnamed.G.L("") + targetFile.getName() + unnamed.G.L(""));
					targetFile.delete();
					return false;
				}
			}
			catch (VelroniaException e)
			{
				LoggingFW.log(40000, this, unnamed.G.L("") + providerName);
			}
			
		}
		
		return done;
	}
	
	public void registerProvider(String providerName, Provider newProvider) throws VelroniaException
	{
		if (newProvider == null)
		{
			throw new VelroniaException(unnamed.G.L(""));
		}
		if (newProvider.getFriendlyName() == null || newProvider.getFriendlyName().isEmpty())
		{
			throw new VelroniaException(unnamed.G.L(""));
		}
		

		newProvider.setJarFilePath(getProviderLibraryPath(providerName));
		newProvider.setProviderClassName(getProviderClassName(providerName));
		
		FileCloudFactory.getInstance().addUpdateProvider(newProvider);
		
	}
	
	public int getJobStatus(String providerName)
	{
		return jobStore.countByFriendlyName(providerName); 
	}

	private boolean startTask(String jobName)
	{
		if (activeTransfers.containsKey(jobName))
		{
			// Avoid running two cloud tasks for the same job. 
			LoggingFW.log(40000, this, unnamed.G.L(""));
			return false;
		}

		FileSyncTask task = new FileSyncTask(jobName);
		return task.start();			
	}
	
	private CloudManager()
	{
		jobStore = new CloudableProfileHolder();
		EventForwarder.getInstance().setTarget(this);
	}

	// This function returns the name that we want to give to the provider class
	public String getProviderDisplayName(Provider provider)
	{
		if (provider.getProviderClassName().equals(awsProviderClass))
		{
			return "Amazon AWS S3";			
		}
		else if (provider.getProviderClassName().equals(googleProviderClass))
		{
			return "Google Cloud Storage";			
		}
		else if (provider.getProviderClassName().equals(azureProviderClass))
		{
			return "Microsoft Azure Storage";			
		}
		else if (provider.getProviderClassName().equals(cifsProviderClass))
		{
			return "SMB File Share";			
		}
		else if (provider.getProviderClassName().equals(wasabiProviderClass))
		{
			return "Wasabi";			
		}
		return unnamed.G.L("");
	}
	
	// Uploads new and changed files of the directory tree and removes files from the cloud
	// that no longer exist locally
	private void uploadDirectory(SnapshotSummaryWriter stats, FileCloudServiceProvider fileCloudProvider, FileSyncTask snapshot, CloudableProfile job, File root, File directory) throws VelroniaException
	{
		// Make sure it is a directory
		if (directory.isDirectory() == false)
		{
			LoggingFW.log(40000, this, unnamed.G.L("") + directory + unnamed.G.L(""));
			return;
		}
		
		File[] files = directory.listFiles();
		if (files == null)
		{
			LoggingFW.log(40000, this, unnamed.G.L("") + directory + unnamed.G.L(""));
			return;
		}
		
		String folder = toRelativePath(directory.getAbsolutePath().substring(root.getAbsolutePath().length()));

		List<ExCFILES> cloudFiles = snapshot.getFilesInFolder(folder);
		for (File file : files)
		{
			if (file.isDirectory())
			{
				uploadDirectory(stats, fileCloudProvider, snapshot, job, root, file);
			}
			else
			{
				if (job.isVersioned() == false && file.getName().endsWith(FileVersion.extension))
				{
					continue;
				}
				
				// Check if the file has changed
				ExCFILES cfile = findCloudFile(cloudFiles, file.getName());
				boolean needsUpload = false;
				FileActions action = FileActions.Unknown;				
				if (cfile == null)
				{
					needsUpload = true;
					action = FileActions.New;
					// This is a new file
					if (LoggingFW.isDebugEnabled(snapshotLogTag))
					{
	
						LoggingFW.log(10000, snapshotLogTag, unnamed.G.L("") + file.getAbsolutePath());
					}
				}
				else if (cfile.getSIZE().longValue() !=  file.length() || cfile.getLMD().longValue() != file.lastModified())
				{
					// if file size or last modified differs from the last sync,
					// flag to upload the file
					needsUpload = true;
					action = FileActions.Updated;
					if (LoggingFW.isDebugEnabled(snapshotLogTag))
					{
						LoggingFW.log(10000, snapshotLogTag, unnamed.G.L("") + file.getAbsolutePath());
					}
				}

				if (needsUpload)
				{
					stats.setCurrentlyProcessingFileName(file.getName() + unnamed.G.L("") + ByteCodec.formatSize(file.length()) + unnamed.G.L(""));					
					uploadFile(stats, fileCloudProvider, snapshot, job, folder, file, action);
				}
				else
				{
					if (LoggingFW.isDebugEnabled(snapshotLogTag))
					{
						LoggingFW.log(10000, snapshotLogTag, unnamed.G.L("") + file.getAbsolutePath());
					}
					stats.incrementSkippedFileCount();
				}
			}
		} // for (File file : files)

		
		// Look into the snapshot to see if there are any extra files
		Iterator<ExCFILES> iter =  cloudFiles.iterator(); 
		while (iter.hasNext())
		{
			ExCFILES dbFile = iter.next();
			String fileName = dbFile.getFILENAME();
			
			File f = new File(directory, fileName);
			if (f.exists() == false)
			{
				try
				{
					if (fileCloudProvider.deleteFile(job.getBucketName(), folder, dbFile.getFILENAME()) == false)
					{
						LoggingFW.log(30000, this, unnamed.G.L("") + f + unnamed.G.L(""));
					}
					else
					{
						LoggingFW.log(10000, cloudManagerTag, unnamed.G.L("") + folder + unnamed.G.L("") + dbFile.getFILENAME());
					}
					
					// The snapshot entry is removed whenever the provider call did not throw,
					// whether or not the file was deleted.
					snapshot.removeFile(folder, dbFile.getFILENAME());
					stats.recordFileAction(job.getBucketName(), folder, dbFile.getFILENAME(), FileActions.Deleted, 0);
				}
				catch (FileCloudException e)
				{
					LoggingFW.log(40000, this, unnamed.G.L("") + f + unnamed.G.L("") + e.getMessage());
				}
			}
		}
	}

	public SnapshotSummaryWriter getStats(String globalKey)
	{
		return activeTransfers.get(globalKey); 
	}

	// Removes the jobs of the provider and then the provider itself
	public boolean deleteProvider(String friendlyName)
	{
		jobStore.removeByFriendlyName(friendlyName);
		return FileCloudFactory.getInstance().deleteProvider(friendlyName);
	}
	
	private String getProviderJarUrl(String providerName)
	{
		if (providerName.equals("Amazon AWS S3"))
		{
			return awsJarUrl; 
		}
		else if (providerName.equals("Google Cloud Storage"))
		{
			return gspJarUrl; 
		}
		else if (providerName.equals("Microsoft Azure Storage"))
		{
			return azureJarUrl; 
		}
		else if (providerName.equals("SMB File Share"))
		{
			return cifsJarUrl;
		}
		else if (providerName.equals("Wasabi"))
		{
			return awsRemoteJarUrl;
		}
		return unnamed.G.L("");
	}
	
	private String toRelativePath(String absPath)
	{
		if (absPath == null) return "";
		if (OsDetector.isCategoryZero())
		{
			absPath = absPath.replace('\\', '/');
		}

		if (absPath.startsWith("/"))
		{
			absPath = absPath.substring(1);
		}
		return absPath; 		
	}
	
	public int getProviderCount()
	{
		return FileCloudFactory.getInstance().getAvailableProviders().size();
	}

	public void createJob(String cloudProviderFriendlyName, String user, String profilePath, int syncFrequency, boolean enableVersioning)
	{
		CloudableProfile job = new CloudableProfile(); 
		job.setBucketName(buildJobKey(user, profilePath));
		job.setCloudFriendlyName(cloudProviderFriendlyName);
		job.setFrequency(syncFrequency);
		job.setProfileName(profilePath);
		job.setUserLogin(user);
		job.setVersioned(enableVersioning);
		jobStore.addProfile(job);
		jobStore.save();
	}

	// Returns the map that contains the tasks that are currently being transferred
	public Map<String, SnapshotSummaryWriter> getActiveTransfers()
	{
		return activeTransfers;
	}
	
	private String getProviderLibraryPath(String providerName)
	{
		if (providerName.equals("Amazon AWS S3"))
		{
			return awsLibPath;
		}
		else if (providerName.equals("Google Cloud Storage"))
		{
			return gspLibPath; 
		}
		else if (providerName.equals("Microsoft Azure Storage"))
		{
			return azureLibPath;
		}
		else if (providerName.equals("SMB File Share"))
		{
			return cifsLibPath;
		}
		else if (providerName.equals("Wasabi"))
		{
			return awsLocalLibPath;
		}		
		
		return unnamed.G.L("");
	}
	
	// Returns null if successful
	public String testConnection(String cloudProviderName)
	{
		try
		{
			FileCloudServiceProvider provider = FileCloudFactory.getInstance().createServiceProvider(cloudProviderName);
			String version = provider.getVersion();
			provider.validateConnection();
			LoggingFW.log(20000, this, unnamed.G.L("") + cloudProviderName + unnamed.G.L("") + version);
			return null;
		}
		catch (FileCloudException e)
		{
			return e.getMessage();
		}
			
	}
	
	// Uploads a single file and records it in the snapshot and the statistics when the provider confirms it exists
	private void uploadFile(SnapshotSummaryWriter stats, FileCloudServiceProvider fileCloudProvider, FileSyncTask snapshot, CloudableProfile job, String relativePathWithinProfile, File file, FileActions action) throws VelroniaException
	{
		try
		{
			LoggingFW.log(10000, cloudManagerTag, unnamed.G.L("") + job.getBucketName() + unnamed.G.L("") + relativePathWithinProfile + unnamed.G.L("") + file);
						
			// upload the file to the cloud
			fileCloudProvider.uploadFile(job.getBucketName(), relativePathWithinProfile, file);
			
			if (fileCloudProvider.exists(job.getBucketName(), relativePathWithinProfile, file.getName()))
			{
				LoggingFW.log(10000, cloudManagerTag, unnamed.G.L("") + job.getBucketName() + unnamed.G.L("") + relativePathWithinProfile + unnamed.G.L("") + file);
				snapshot.recordFile(relativePathWithinProfile, file.getName(), action, file.lastModified(), file.length(), null);
				stats.recordFileAction(job.getBucketName(), relativePathWithinProfile, file.getName(), action, file.length());
			}
			else
			{
				LoggingFW.log(10000, cloudManagerTag, unnamed.G.L("") + job.getBucketName() + unnamed.G.L("") + relativePathWithinProfile + unnamed.G.L("") + file);
			}
		}
		catch (FileCloudException e)
		{
			LoggingFW.log(40000, this, unnamed.G.L("") + job.getBucketName() + unnamed.G.L("") + relativePathWithinProfile + unnamed.G.L("") + file);
		}
	}
	
	// Sets the passed references to job name and profile name for a given bucket name
	// return true if the job is found, false otherwise
	public boolean getJobPaths(String bucketName, StringBuffer userBuffer, StringBuffer profileBuffer)
	{
		CloudableProfile job = jobStore.findByBucketName(bucketName);
		if (job == null) return false;
		userBuffer.append(job.getUserLogin());
		profileBuffer.append(job.getProfileName());
		return true;
	}

	// Reads the last lines of the summary file and returns the reports found in them
	public List<CloudReportBean> readReports(int tailCount)
	{
		List<CloudReportBean> list = new ArrayList<CloudReportBean>();
		File file = SnapshotSummaryWriter.getSummaryFile();
		if (file.exists() == false) return list;
		
		FileTail tail = new FileTail(file);
		List<String> content = new ArrayList<String>();
		tail.tail(tailCount, null, false, content);
		
		StringBuffer sb = new StringBuffer();
		for (String line : content)
		{
			sb.append(line).append("\r\n");
		}
		StringReader reader = new StringReader(sb.toString()); 
		CsvReader in = new CsvReader(reader);
		String[] row;
		CloudReportBean bean;
		try
		{
			while ((row = in.readRow()) != null)
			{
				if (row.length >= 8)
				{	
					try
					{
						bean = new CloudReportBean();
						bean.setLcid(Integer.parseInt(row[0]));
						bean.setBucketName(row[1]);
						bean.setStartTime(Long.parseLong(row[2]));
						bean.setRunTime(Long.parseLong(row[3]));
						bean.setBytesTransferred(Long.parseLong(row[4]));
						bean.setNewFileCount(Integer.parseInt(row[5]));
						bean.setModifiedFileCount(Integer.parseInt(row[6]));
						bean.setDeletedFileCount(Integer.parseInt(row[7]));
						list.add(bean);
					}
					catch (NumberFormatException e)
					{
						LoggingFW.log(20000, this, unnamed.G.L(""));
					}
				}
			}
		}
		catch (IOException e)
		{
			
		}
		try
		{
			in.close();
		}
		catch (IOException e)
		{
		}
		Collections.sort(list);

		return list;
	}

	public void saveJobs()
	{
		jobStore.save();
	}
	
	public String getProviderClassName(String providerName)
	{
		if (providerName.equals("Amazon AWS S3"))
		{
			return awsProviderClass;
		}
		else if (providerName.equals("Google Cloud Storage"))
		{
			return googleProviderClass; 
		}
		else if (providerName.equals("Microsoft Azure Storage"))
		{
			return azureProviderClass;
		}
		else if (providerName.equals("SMB File Share"))
		{
			return cifsProviderClass;
		}
		else if (providerName.equals("Wasabi"))
		{
			return wasabiProviderClass;
		}
		return unnamed.G.L("");
	}
	
	// Starts a job for a given profile and user login. 
	// return TRUE if the job is running, FALSE otherwise 
	public boolean isJobRunning(String userLogin, String profileName)
	{
		CloudableProfile job = jobStore.findProfile(userLogin, profileName);

		if (job != null)
		{
			return startTask(job.getBucketName());
		}
		else
		{
			return false;
		}
	}	

	// Finds the provider corresponding to the friendlyName and returns the name of the provider
	public String getProviderLabel(String friendlyName)
	{
		Provider provider = FileCloudFactory.getInstance().getProvider(friendlyName);
		return getProviderDisplayName(provider);		
	}
}
