/*
 * Handles an upload request end to end and extends the base upload handler with policy checks and
 * follow-up work. handle() checks the session, the CSRF token, folder write rights and the
 * home-folder quota, then calls the inherited uploadFiles. During that call, the overridden
 * createUploadFile vets each name for blocked extensions, foreign locks and existing files. After
 * each file is written, fileUploadCompleted runs a virus scan and encrypts the file where needed.
 * handle() then audits and dispatches every stored file and calls notifyUsers to email the
 * subscribers. The session attribute under lastUploadTimeKey links successive requests, because
 * handle() writes it and validateCsrfToken reads it.
 */
package com.velronia.wefmanager.handler;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.commons.cache.CacheManager;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileaccess.FileAccessNotifier;
import com.velronia.commons.fileaccess.FileAccessEvent;
import com.velronia.commons.fileupload.FileUploadStatus;
import com.velronia.commons.fileupload.FileUploadStatusManager;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.fileio.FileInspector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.handler.FileUpload;
import com.velronia.sradef.settings.ImageFileInfo;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.wefmanager.antivirus.AntivirusManager;
import com.velronia.wefmanager.antivirus.ScanResult;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.bean.NotificationBean;
import com.velronia.wefmanager.files.WefFileManagerServer;
import com.velronia.wefmanager.upload2.UploadHub;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserFolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.AlertNotifier;
import com.velronia.xeams.util.BlockedExtensionStore;
import com.velronia.wefmanager.util.ConfigStore;
import com.velronia.wefmanager.util.CrsfTokenManager;
import com.velronia.wefmanager.auth.DfdHolder;
import com.velronia.wefmanager.auth.DfdHolderStore;
import com.velronia.crypto.AppCheckedException;
import com.velronia.wefmanager.util.EmailSender;
import com.velronia.wefmanager.util.FileLock2;
import com.velronia.wefmanager.auth.LockedFileRegistry;
import com.velronia.wefmanager.auth.FileStore;
import com.velronia.wefmanager.auth.FileStore.PublicLink;
import com.velronia.wefmanager.util.ServerSettings;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

/**
 * The base class supplies request, worker and uploadFiles, and calls back into createUploadFile
 * and fileUploadCompleted while it stores each file.
 */
public class UploadFile extends FileUpload {

	/**
	 * Also used as the log category for encryption success in fileUploadCompleted, not only for
	 * token checks.
	 */
	private static final String csrfLogTag = "UploadCsrf"; 
	/**
	 * Stored by handle() as a millisecond count in string form; validateCsrfToken parses it back
	 * with Long.parseLong, so both sides must keep the string type.
	 */
	private static final String lastUploadTimeKey = "LastUploadRequestTime";

	/**
	 * Builds one upload notification for a stored file and emails it to the folder's upload
	 * subscribers. The public link creator is added as a recipient when known. time is the elapsed
	 * milliseconds of the whole upload batch, not of this one file.
	 */
	public void notifyUsers(String mntPoint, File file, boolean success, long time, String comment)
	{
        // Send upload notifications for the mounting folder
        String primaryId = worker.getCurrentUserName();
        // With no logged-in worker user, the name comes from the session value the public-link
        // flow sets.
        if(primaryId == null)
        {
        	primaryId = (String)request.getSession().getAttribute("PLC_USER_NAME_SESSION_VALUE");
        }
        UserHolder userHolder = UserManager.getInstance().fetchUserByLogin(primaryId);
        
        FolderHolder folderholder = UserManager.getInstance().fetchFolderByPk(mntPoint, userHolder); 
        if(folderholder == null)
        {
            LoggingFW.log(40000,this, StringDecoder.decode(""));
            return;
        }
        
        StringBuffer allReciepents= new StringBuffer();
        
        // Only notification entries whose upload flag is set contribute addresses, appended one
        // after another to a single recipient string.
        for(int i =0;i< folderholder.getNotifications().size();i++)
        {
            if(((NotificationBean)folderholder.getNotifications().get(i)).isUpload())
            {
                if(allReciepents.length() ==0)
                    allReciepents.append(((NotificationBean)folderholder.getNotifications().get(i)).getEmail());
                else
                    allReciepents.append("").append(((NotificationBean)folderholder.getNotifications().get(i)).getEmail());
            }
        }
        
        if(request.getAttribute("NotifyToPublicLinkCreator")!= null)
        {
        	String email = (String)request.getAttribute("NotifyToPublicLinkCreator");
        	
        	// The link creator may be a login; use that user's email when known.
        	UserHolder uh = UserManager.getInstance().fetchUserByLogin(email);
        	if(uh != null) email = uh.getEmail();
        	
        	// The duplicate test is a case-insensitive substring search over the whole joined
        	// list, so an address already contained in the list is not added again.
        	if(allReciepents.toString().toLowerCase().indexOf(email.toLowerCase())== -1)
        	{
                	if(allReciepents.length() ==0)
                	{
                    	allReciepents.append(email);
                	}
                	else
                	{
                    	allReciepents.append("").append(email);
                	}
        	}
        }

        // No subscribers and no link creator means no mail is built or sent.
        if(allReciepents.length() == 0)
        	return;
        
         
        String content = null;
        boolean isContentComesFromConfigFolder = true;
        
        // loadConfigText returns null on any failure. Null or empty text switches to the
        // loadConfigContent template, and the false flag also changes the name format below, the
        // fillTemplate argument and the send method.
        if ((content = loadConfigText()) == null || content.isEmpty())
        {
        	isContentComesFromConfigFolder = false;
        	content = loadConfigContent();
        }

        String uploadedByFullName =  (request.getAttribute("PublicLinkEndUserName")== null) ? StringDecoder.decode("") : (String) request.getAttribute("PublicLinkEndUserName");
        String uploadedByEmail = (request.getAttribute("PublicLinkEndUserEmail")== null) ? StringDecoder.decode("") : (String) request.getAttribute("PublicLinkEndUserEmail");
        String uploadedByCompany = "";

        String tmpLogin = (String)request.getSession().getAttribute("");;
        // The session login replaces a missing uploader email, or is combined with it in a format
        // that depends on which template is in use.
        if(tmpLogin!= null && !tmpLogin.equalsIgnoreCase(uploadedByEmail))
        {
        	if(uploadedByEmail.isEmpty() || uploadedByEmail.equalsIgnoreCase(StringDecoder.decode("")))
        	{
        		uploadedByEmail = tmpLogin;
        	}
        	else if (isContentComesFromConfigFolder)
        	{
        		uploadedByEmail = tmpLogin + StringDecoder.decode("") + uploadedByEmail + StringDecoder.decode("");
        	}
        	else
        	{
        		uploadedByEmail = tmpLogin + StringDecoder.decode("") + uploadedByEmail;
        	}
        }
        
        if ((tmpLogin = (String) request.getSession().getAttribute("eu4PL_FullName"))!= null)
        	uploadedByFullName = tmpLogin;
        	
        if ((tmpLogin = (String) request.getSession().getAttribute("eu4PL_Company"))!= null)
        	uploadedByCompany = tmpLogin;

        String sentFrom = AppConfig.getInstance().getStringValue(StringDecoder.decode(""), StringDecoder.decode(""));        
        Hashtable htbFields = new Hashtable();
        
        // At authorization level 2, the UserName field gets a fixed decoded value instead of the
        // account's full name.
        if(worker.getAuthorizationLevel() == 2)
        	htbFields.put("UserName",StringDecoder.decode(""));
        else
        	htbFields.put("UserName",userHolder.getFullName());

        String userIpAddress = null;
        
		// The forwarded header is used only when the system property matches; an empty header
		// still falls back to the connection's client address.
		if (System.getProperty("UseForwardedIPForLogging", "false").equals(StringDecoder.decode("")))
		{
			String xForwarded = request.getHeader(StringDecoder.decode(""));
			if (xForwarded != null && xForwarded.length() != 0)
				userIpAddress = FileUtil.parseForwardedAddress(xForwarded, true);
			else
				userIpAddress = ClientAddressResolver.getClientAddress(request);
		}
		else
		{
			userIpAddress = ClientAddressResolver.getClientAddress(request);
		}

        String receipentsDisplay = mntPoint;
		if (receipentsDisplay.equals("SYNAMAN_USER_HOME"))
			receipentsDisplay = StringDecoder.decode("");
        
        // A request attribute can supply a ready file name, size and path. Otherwise they come
        // from the file itself, and generateUploadName also persists a record for it.
        if(request.getAttribute(StringDecoder.decode(""))!= null)
        {
        	htbFields.put("FileName", (String) request.getAttribute(StringDecoder.decode("")));
        	htbFields.put(StringDecoder.decode(""), (String) request.getAttribute(StringDecoder.decode("")));
        	htbFields.put(StringDecoder.decode(""), (String) request.getAttribute(StringDecoder.decode("")));
        }
        else
        {
        	htbFields.put("FileName",generateUploadName(mntPoint, folderholder.getRelativePath(file),file.getName(), userHolder.getLogin()));
        	htbFields.put(StringDecoder.decode(""),FileUtil.formatSize(file.length()));
        	htbFields.put(StringDecoder.decode(""),folderholder.getRelativePath(file));
        }

        htbFields.put(StringDecoder.decode(""), uploadedByFullName);
        htbFields.put(StringDecoder.decode(""), uploadedByEmail);
        htbFields.put(StringDecoder.decode(""), uploadedByCompany);
        htbFields.put(StringDecoder.decode(""), receipentsDisplay);

        htbFields.put(StringDecoder.decode(""), FileUtil.formatDuration(time));
        htbFields.put(StringDecoder.decode(""),userIpAddress);
        		
        htbFields.put("Status", success? StringDecoder.decode("") : StringDecoder.decode(""));
        htbFields.put(StringDecoder.decode(""), getConnectingUrl());

        content = FileUtil.fillTemplate(content, htbFields, isContentComesFromConfigFolder? StringDecoder.decode("") : StringDecoder.decode(""));
                
        // A non-blank comment is always appended to the mail body. It is cached against the file
        // only when the ignore flag is off and the comment passes the parameter-value check; a
        // failing comment is logged with the client address instead.
        if (comment != null && comment.trim().length() > 0)
        {
        	content+=  StringDecoder.decode("") + comment;
        	
            if (!AppConfig.getInstance().getBooleanValue("ignoreCommentsFromPublicLinkUpload"))
            {
            	String valueParam = StringDecoder.decode("");
            	if (ServletHelperBase.isParameterValueKosher(valueParam, comment, false))
            	{
            		CacheManager.getInstance().store(WefFileManagerServer.getDataFolder2(), file, comment, 
            			 StringDecoder.decode("") + userIpAddress);
            	}
            	else
            	{
            		LoggingFW.log(30000,this,
            			StringDecoder.decode("") + ClientAddressResolver.getClientAddress(request)
            			+ StringDecoder.decode("") + comment);
            	}
            }
        }
        
        // The config-folder template goes through sendMailQuietly and the fallback through
        // sendAdminQuietly; a result code of 3 is logged as an error.
        int res;
        if (isContentComesFromConfigFolder)
        	res = new EmailSender().sendMailQuietly(allReciepents.toString(), sentFrom, content);
        else
        	res = new EmailSender().sendAdminQuietly(allReciepents.toString(), sentFrom, content);
        
        if (res == 3)
        {
        	LoggingFW.log(40000,this,StringDecoder.decode(""));
        }
        
	}
	
	/**
	 * Returns the File the base class writes to, or a sentinel that tells the caller to skip the
	 * file. harmfulExtAction 1 keeps a blocked file under a suffixed name in the same directory.
	 * Action 2 returns the "__FILENAME_DENIED_BY_RULES" sentinel and records the name in
	 * uniqueFileName.
	 */
	@Override
	protected File createUploadFile(String directory, String fileName, String fileType, StringBuffer uniqueFileName)
	{
		LoggingFW.log(10000, this, getAllRequestParametersWithValue());
		
        if(AppConfig.getInstance().getLongValue("harmfulExtAction",0)== 1)
        {
        	// File is black listed
        	if(BlockedExtensionStore.getInstance().isExtensionBlocked(fileName))
            {
                AlertNotifier.getInstance().notifyIfEnabled(request, 7, StringDecoder.decode("")+fileName+StringDecoder.decode(""), this.getPublicLinkLabel());

            	return new File(directory, fileName + StringDecoder.decode(""));
            }
        }
        else if(AppConfig.getInstance().getLongValue("harmfulExtAction",0)== 2)
        {
        	if(BlockedExtensionStore.getInstance().isExtensionBlocked(fileName))
        	{
                AlertNotifier.getInstance().notifyIfEnabled(request, 7, StringDecoder.decode("")+fileName+StringDecoder.decode(""), this.getPublicLinkLabel());
	            uniqueFileName.append(fileName).append(StringDecoder.decode(""));
	            
	            return new File("__FILENAME_DENIED_BY_RULES");
        	}
        }

	    // Check whether this file is locked by another user.
		if(AppConfig.getInstance().getBooleanValue("overwriteExistingFileWhenUploading") && AppConfig.getInstance().getBooleanValue("fileLockingEnabled"))
		{ 
        	File testFile = new File(directory,fileName);
        	FileLock2 fl = LockedFileRegistry.getInstance().getEntry(testFile);
        	if(fl != null)
        	{
	            String userLogin = worker.getCurrentUserName();
				// An anonymous uploader (null login) and the lock's own owner both pass through. A
				// lock whose owner cannot be resolved to a user also does not block.
				if(userLogin != null && !fl.getFolderId().equalsIgnoreCase(userLogin))
				{
					UserHolder holder = UserManager.getInstance().fetchUserByLogin(fl.getFolderId());
					if(holder != null)
					{
		                uniqueFileName.append(fileName).append(StringDecoder.decode("") + holder.getFullName() + StringDecoder.decode(""));
			            return new File("__ALREADY_CHECKED_OUT");
					}
				}
        	}

		}

		String puId = (hasSelectedPublicLink() ?"":"")
				+ request.getHeader(StringDecoder.decode(""));
		
		// The write event is raised before the name is finally chosen, so listeners see the
		// requested path even if the file is later renamed.
		FileAccessNotifier.getInstance().notifyListeners(null, new File(directory,fileName), FileAccessEvent.faWrite,
				worker.getCurrentUserName() == null ? getPublicLinkCreatorEmail() : worker.getCurrentUserName(),  
				ClientAddressResolver.getClientAddress(request),puId, getPublicLinkEndUserEmail(), 
				getCurrentMountingPoint(), 0);
	       
        // Images always go to the base implementation. Other types go there too when overwriting
        // is on or no file of that name exists. An existing file gets the name returned by
        // getRenamedFileSuffix, as a File with no directory part.
        if ("image".equals(fileType))
        {
            return super.createUploadFile(directory,fileName,fileType, uniqueFileName);
        }
        else
        {
			if(AppConfig.getInstance().getBooleanValue("overwriteExistingFileWhenUploading"))
			{
            	return super.createUploadFile(directory, fileName, fileType, uniqueFileName);
			}
			else if(new File(directory, fileName).exists())
			{
                return new File(getRenamedFileSuffix(fileName));
			}
			else
			{
				return super.createUploadFile(directory, fileName, fileType, uniqueFileName);
			}
        }
	}
	
	/**
	 * Resolves the link creator attribute to that user's email when it names a known login.
	 * Otherwise the raw attribute is kept, and a decoded default is used when the attribute is
	 * absent.
	 */
	private String getPublicLinkCreatorEmail()
	{
		String email = (String)request.getAttribute("NotifyToPublicLinkCreator");
		if (email != null)
		{
			// The public link creator may be a login; use that user's email when known.
			UserHolder userHolder = UserManager.getInstance().fetchUserByLogin(email);
			if(userHolder != null)
				email = userHolder.getEmail();
		}
		
		if (email == null) 
        	 email = StringDecoder.decode("");

        return email;
	}
	
	/**
	 * Label for alerts: the worker's login first, then the public link label, with the session
	 * email appended when present, then a decoded default.
	 */
	private String getPublicLinkLabel()
	{
		String label = null;
		
		if((label = worker.getCurrentUserName())==null)
		{
			PublicLink pl = (PublicLink)request.getAttribute("PublicLinkObjectInSession");
			if(pl != null)
			{
				String email = (String)request.getSession().getAttribute("");
				if(email != null)
				{
					label = pl.getLabel() + StringDecoder.decode("") + email + StringDecoder.decode(""); 
				}
				else
				{
					label = pl.getLabel();
				}
			}
			else
			{
				label = StringDecoder.decode("");
			}
		}
		
		return label;

	}
	
	private boolean hasSelectedPublicLink()
	{
		if(request.getSession().getAttribute("SelectedPublicLinkId") != null)
			return true;
		
		return false;
	}
	
   /**
    * Persists a DfdHolder record describing the file and returns a display string built from the
    * server path, the record identifier and the file name. Either checked exception is logged, and
    * the plain remote file name is returned instead.
    */
   private String generateUploadName(String pk, String relPath,String remoteFileName, String origEmail)
   {
	   try {
		   
			DfdHolder settings = new DfdHolder();
					
			settings.setFileName(remoteFileName);
			settings.setFilePath(relPath);
			settings.setSharedFolderName(pk);
			settings.setUserName(origEmail);
			
			DfdHolderStore store = new DfdHolderStore();
			store.addHolder(settings);
			store.save();
	
			
			String tmpPwd = FileStore.getServerPath(true);
			tmpPwd += StringDecoder.decode("") + settings.getIdentifier();
			
			return StringDecoder.decode("") + tmpPwd + StringDecoder.decode("") + remoteFileName + StringDecoder.decode("");
		
		} catch (VelroniaException e) {
			LoggingFW.log(40000,this, StringDecoder.decode("") + e.getMessage());
		} catch (AppCheckedException e) {
			LoggingFW.log(40000,this, StringDecoder.decode("") + e.getMessage());
		}
	   
		return remoteFileName;
   }

   // Returns false when the current mounting point is mapped or shared without write access.
   private boolean checkFolderWritePermission()
   {  
	   // The presence of this request attribute bypasses both folder checks.
	   if(request.getAttribute(StringDecoder.decode("")) != null)
		   return true;
	   
       String mntPoint = (String) request.getSession().getAttribute("CurrentMountingPoint");
       UserHolder user =  UserManager.getInstance().fetchUserByLogin(worker.getCurrentUserName());
       
       if(mntPoint.endsWith(StringDecoder.decode("")))
       {
    	   mntPoint = mntPoint.substring(0, mntPoint.length() -1);
       }
       
       // Denial needs an exact name match with write disallowed. A mount point that matches no
       // mapping and no public folder is treated as writable.
       List list = user.getFolderMappings();
	   for (int i=0; i < list.size(); i++)
	   {
		    if (mntPoint.equals(((UserFolder)list.get(i)).getSharedFolderNamePk()) && !((UserFolder)list.get(i)).isAllowWrite())
	    	{
			   	return false;
	    	}
	   }
	   
	   list = UserManager.getInstance().getPublicFolders();
	   for (int i=0; i < list.size(); i++)
	   {
		    FolderHolder fh = (FolderHolder) list.get(i);
		    if (mntPoint.equals(fh.getSharedName()) && !fh.isPublicWrite())
	    	{
			   	return false;
	    	}
		   
	   }
	   
	   return true;
   }
   
   /**
    * Only the home mount point is checked; every other mount point counts as within quota. Over
    * quota, the owner's login is appended to email. quotaAction 1 (the default) blocks silently, 2
    * alerts and blocks, and 3 alerts but lets the upload proceed.
    */
   private boolean checkQuota(StringBuffer email)
   {
	   boolean withinQuota = true;
	   int i =0;
	   
       String mntPoint = (String) request.getSession().getAttribute("CurrentMountingPoint");
       if(mntPoint.endsWith(StringDecoder.decode("")))
       {
    	   mntPoint = mntPoint.substring(0, mntPoint.length() -1);
       }
       
       String loginName = null;
       
       if(mntPoint.equalsIgnoreCase("SYNAMAN_USER_HOME"))
       {
    	   // A public-link visitor has no login, so the link label stands in as the owner's login.
    	   if((loginName = worker.getCurrentUserName())==null)	   
    	   {
    		   PublicLink pl = (PublicLink)request.getAttribute("PublicLinkObjectInSession");
    		   if(pl != null)
				   loginName = pl.getLabel();
    	   }
    	   
    	   UserHolder userHolder =  UserManager.getInstance().fetchUserByLogin(loginName);
		   // A login that no longer resolves to a user is treated as within quota.
		   if(userHolder == null) // User has been deleted
			   return true;
    	   
		   if(userHolder.isOverQuota())
		   {
			   email.append(loginName);
			   
			   LoggingFW.log(30000,this, StringDecoder.decode("") + worker.getCurrentUserName() + StringDecoder.decode("") 
						   	+ userHolder.getQuota() + StringDecoder.decode("") + userHolder.getActualDiskUsageAsStr());
			   
		       i = AppConfig.getInstance().getIntValue("quotaAction",1);
	
		       if(i == 2)
		       {
                   AlertNotifier.getInstance().notifyIfEnabled(request, 6, StringDecoder.decode(""), loginName);
		       }
		       
		       if(i == 3)
		       {
                   AlertNotifier.getInstance().notifyIfEnabled(request, 6, StringDecoder.decode(""), loginName);
		       }
		       
		       if(i==1 || (i == 2 ))
		       {
		    	   withinQuota = false;
		       }
    		   
		   }
    	   

       }
       
       return withinQuota;
   }

   /**
    * Same trimming as the other session reads, but a null session value is returned as null
    * instead of failing.
    */
   private String getCurrentMountingPoint()
   {
	   String mntPoint = (String) request.getSession().getAttribute("CurrentMountingPoint");
	   
       if(mntPoint != null && mntPoint.endsWith(StringDecoder.decode("")))
       {
    	   mntPoint = mntPoint.substring(0, mntPoint.length() -1);
       }
       
       return mntPoint;
   }

   /**
    * Runs after each stored file. It skips all post-processing when the home folder has no
    * resolvable operator. A detected infection ends processing before encryption, so an infected
    * file is never encrypted.
    */
   @Override
   protected void fileUploadCompleted(File f)
    {
	   String mntPoint = getCurrentMountingPoint();
       String emailForNotification; 
    
      	if((emailForNotification = getOperatorUserName())==null && mntPoint.equals("SYNAMAN_USER_HOME"))	
       	{
           	LoggingFW.log(30000,this, StringDecoder.decode(""));
           	return;
       	}
      	
       	// Scanning runs only at licence type 3 or higher; a null result means nothing was found.
       	if(LicBean.getInstance().getLicType() >= 3)
       	{
       		ScanResult res = AntivirusManager.getInstance().scanFile(f);
       		if (res != null)
       		{
       			String detectionLog = StringDecoder.decode("") + ClientAddressResolver.getClientAddress(request) 
       					+ StringDecoder.decode("") + emailForNotification;
       			
       			AntivirusManager.getInstance().reportInfection(f, request, res, emailForNotification);
       			
       			// The infected file is either deleted or moved beside itself under a suffixed
       			// name. A failed move is logged and the original stays where it is.
       			if (AntivirusManager.getInstance().isDeleteInfected())
       			{
       				LoggingFW.log(10000, "ANTI_VIRUS_LOG", 
       						StringDecoder.decode("") + f + detectionLog);
       				
       				f.delete();
       			}
       			else
       			{
       				File f2 = new File(f.getAbsolutePath() + StringDecoder.decode(""));
       				
           			LoggingFW.log(10000, "ANTI_VIRUS_LOG", 
           					StringDecoder.decode("") + f + StringDecoder.decode("") + f2 + detectionLog);
       				
       				
       				if (!FileInspector.createFileSystem().moveFile(f, f2, false))
       				{
           				LoggingFW.log(40000,this,StringDecoder.decode(""));
       				}
       			}
       			
       			return;
       		}
       	}

       	boolean encrypted =  UserManager.getInstance().isFolderEncrypted(mntPoint, emailForNotification);
       	if(encrypted)
       	{
       		String key = ConfigStore.getInstance().getEncryptionKey(); 
	   		AesFileCipher aes = new AesFileCipher();
	   		 
	   		int val;
	   		// encryptFile returns 1 on success; any other value is logged with the code and the
	   		// file stays as written.
	   		if((val = aes.encryptFile(f, key))!= 1)
	   		{
		   		 LoggingFW.log(30000,this, StringDecoder.decode("") + val);
		   		 return;
	   		}
	   		else if( val == 1 )
	   		{
	   		 	LoggingFW.log(10000,csrfLogTag, StringDecoder.decode("") + f);
	   		}
       	}
    }
   
   /**
    * When the originalOperator attribute matches the expected value, the public-link session user
    * is reported instead of the worker's login.
    */
   private String getOperatorUserName()
   {
       if(request.getSession().getAttribute("PLC_USER_NAME_SESSION_VALUE") != null &&
    		request.getAttribute("originalOperator") != null && 
    			request.getAttribute("originalOperator").toString().equalsIgnoreCase(StringDecoder.decode("")))
       {
    	   return request.getSession().getAttribute("PLC_USER_NAME_SESSION_VALUE").toString();
       }
       else
    	   return worker.getCurrentUserName();
   }
   
   
   /**
    * Loads the fallback mail template. A missing file is first downloaded from the patches URL. If
    * the download fails, a backup found before the download attempt is renamed into place. If
    * neither works, or reading fails, a decoded default text is returned rather than null.
    */
   private String loadConfigContent() {
		File configContent = new File(StaticConfig.getInstance().getConfigFolder()
					+ StringDecoder.decode(""));
				
	    File existingPatchFile = FileStore.getInstance().findBackup(configContent, StringDecoder.decode(""));
	
	    if(!configContent.exists())
	    {
			try {
				FileUtil.saveStream(configContent, FileUtil.openUrlStream(StaticConfig.getInstance().getPatchesRootUrl() + StringDecoder.decode("")));
			} catch (VelroniaException e) {
				// Fall back to a previously shipped template if one exists.
				boolean templateMissing = true;
				if(existingPatchFile != null && existingPatchFile.renameTo(configContent))
				{
					LoggingFW.log(30000,this, StringDecoder.decode(""));
					templateMissing = false;
				}
	
				if(templateMissing)
				{
					LoggingFW.log(40000,this, StringDecoder.decode(""));
					return StringDecoder.decode("");
				}
							
			} 
	    }
	    
		try {
			return FileUtil.readFileToString(configContent);
		} catch (IOException e) {
			LoggingFW.log(40000,this, e.getMessage(), e);
			return StringDecoder.decode("");
		}
		
	}
   
   /**
    * Accepts a token only if it has exactly four parts. The first part, as a number, must be a
    * multiple of 4931. The hash of the second part must equal the third part divided by 4999,
    * using integer division. The fourth part must equal a system property. Example: 9862 passes
    * the first test (2 × 4931). If the second part hashes to 97, any third part from 484903 to
    * 489901 passes, because 484903 / 4999 = 97.
    */
   private boolean validateCsrfToken(String csrfToken)
   {
	   if(csrfToken == null || csrfToken.isEmpty())
	   {
		   LoggingFW.log(30000,this, StringDecoder.decode(""));
		   return false;
	   }
	   
	   // Check the format	   
	   String vtk = System.getProperty(StringDecoder.decode(""));
	   TokenHolder ap = new TokenHolder(csrfToken, "");
	   
	   if(ap.count() != 4)
	   {
		   LoggingFW.log(10000,csrfLogTag, StringDecoder.decode("") + csrfToken);
		   return false;
	   }
	   
	   if(Long.parseLong(ap.get(0))%4931 != 0)
	   {
		   LoggingFW.log(10000,csrfLogTag, StringDecoder.decode("") + csrfToken);
		   return false;
	   }
	   
	   if(ap.get(1).hashCode() != Long.parseLong(ap.get(2))/4999)
	   {
		   LoggingFW.log(10000,csrfLogTag, StringDecoder.decode("") + csrfToken);
		   return false;
	   }

	   if(ap.get(3).equals(vtk) == false)
	   {
		   LoggingFW.log(10000,csrfLogTag, StringDecoder.decode("") + csrfToken);
		   return false;
	   }
	   
	   // With the multiple-upload property set, a reused token is still accepted if this session's
	   // last upload was under ten seconds ago. For example, a last upload at 1,000,000 ms passes
	   // at 1,008,000 (1,000,000 > 998,000) and fails at 1,012,000.
	   boolean isOkay = !CrsfTokenManager.getInstance().isTokenReused(csrfToken);
	   
	   // A reused token is still accepted within 10 seconds of the last upload of this session
	   // when multiple uploads are allowed.
	   if (request.getSession().getAttribute(lastUploadTimeKey) != null && !isOkay
			   && System.getProperty("allow.multiple.uploads.for.csrf", StringDecoder.decode("")).equals(StringDecoder.decode("")))
	   {
		   try
		   {
			   long lastUploadTime = Long.parseLong((String)request.getSession().getAttribute(lastUploadTimeKey));
			   if(lastUploadTime > (System.currentTimeMillis()-1000*10))
			   {
				   LoggingFW.log(10000, csrfLogTag, StringDecoder.decode(""));
				   return true;
			   }
		   }
		   catch(Throwable t) { } // ignore the error.
	   }
	   
	   return isOkay;
   }

   /**
    * Every outcome returns true, including rejections. Failures are reported through logs, alerts
    * or the upload status, not the return value.
    */
   @Override
   public boolean handle()
   {
		String name = (String) request.getSession().getAttribute("CurrentPathValue");
		String qs = request.getQueryString();
		
		LoggingFW.log( 10000,this,StringDecoder.decode("")+qs+"\r\n"+getAllRequestHeaders());
		if(name == null || name.trim().length()==0)
		{
			// Session has expired. 
			LoggingFW.log(40000,this,StringDecoder.decode(""));
			return true;
		}

		// Make sure that it is the server that has issued this Csrf token
		if(!AppConfig.getInstance().getBooleanValue("disableCsrfPrevention") && System.getProperty("enable.csrf.for.uploads", StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) 
		{
			
			String csrfToken = request.getParameter(StringDecoder.decode("")); 
			
			// Fall back to reading the token from the query string
			if(csrfToken == null)
			{
				// The query-string fallback runs only when the marker appears after position 0.
				// The token is everything after the marker, to the end of the string.
				String paramString = StringDecoder.decode("");				
				int index = qs.indexOf(paramString);
				if(index > 0)
				{
					try
					{
						csrfToken = qs.substring(index+paramString.length());
					}
					catch(Throwable t)
					{
						LoggingFW.log(40000,this,StringDecoder.decode("") + qs); 
					}
				}				
			}
			
			if(validateCsrfToken(csrfToken) == false)
			{
				LoggingFW.log(30000,this,StringDecoder.decode("") 
						+ ClientAddressResolver.getClientAddress(request));

				return true;
			}			
		}
		
		if(checkFolderWritePermission() == false)
		{
            AlertNotifier.getInstance().notifyIfEnabled(request, 3, StringDecoder.decode("")+name, worker.getCurrentUserName());
			return true;
		}
		
		StringBuffer suspectedHacker = new StringBuffer();
		
		// A quota failure creates a status entry that reports the error to the upload progress
		// listener. The entry is marked complete after a four-second pause so the client can pick
		// up the message.
		if(checkQuota(suspectedHacker) == false)
		{
		    // Report the quota failure through the upload progress listener
		    FileUploadStatusManager.getInstance().markSessionEnd(request.getSession().getId());
		    FileUploadStatus listener = new FileUploadStatus(false);
		    listener.setErrorMessage(StringDecoder.decode("")); 
		    listener.setSessionID(request.getSession().getId());
		    listener.setFilesize(100);
		    listener.setFileName(StringDecoder.decode(""));
		    FileUploadStatusManager.getInstance().addFileStatus(listener);	
		    FileUtil.pause(4000);
		    listener.setTransferredSoFar(100); // Done
		    FileUploadStatusManager.getInstance().markFileCompleted(request.getSession().getId(), listener.getFileName());
			return true;
		}

		// Optional delay before the upload starts
		String val;
		if((val = request.getParameter(StringDecoder.decode(""))) != null && val.equals(""))
		{
			FileUtil.pause(Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""))));
		}
		
		// One timer spans the whole batch, so every notification carries the same total duration.
		long totalTime = System.currentTimeMillis();
		long lFileSize = 0;
		
		LoggingFW.log(10000,this,StringDecoder.decode("") + name);
		Auditor.getInstance().log(request, 20, StringDecoder.decode("") + name);
		List list;
		try {
			list = this.uploadFiles(request, "dnload","",name /* path */ );
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			list = null;
		}
		totalTime = System.currentTimeMillis() - totalTime;
		
		if(list!=null && list.size() >0)
		{
			LoggingFW.log(10000,this,list.size() + StringDecoder.decode(""));

			String name1 = (String) request.getSession().getAttribute("CurrentMountingPoint");
		    if(name1.endsWith(StringDecoder.decode("")))
		    {
		 	   name1 = name1.substring(0, name1.length() -1);
		    }
			
			for ( int i = 0; i<list.size(); i++)
			{
				if(((ImageFileInfo)list.get(i)).getFileName().equals("__ALREADY_CHECKED_OUT"))
					continue;

				Auditor.getInstance().log(request, 12, StringDecoder.decode("") + ((ImageFileInfo)list.get(i)).getFileName());
								
				LoggingFW.log(10000, this, StringDecoder.decode("") + ((ImageFileInfo)list.get(i)).getLabel());
				
				notifyUsers(name1, new File(((ImageFileInfo)list.get(i)).getPath()), true,totalTime,((ImageFileInfo)list.get(i)).getLabel());
				
				UploadHub.getInstance().dispatchFile(request, new File(((ImageFileInfo)list.get(i)).getPath()), 2, worker.getCurrentUserName()== null ? StringDecoder.decode(""):worker.getCurrentUserName(), 1, this, ((ImageFileInfo)list.get(i)).getLabel());

				lFileSize += ((ImageFileInfo)list.get(i)).getFileSize();
			}
			
			// Update the disk usage of the home folder's owner.
			UserHolder holder = UserManager.getInstance().fetchUserByLogin(suspectedHacker.toString());
			
			if(holder!=null && name1.equals("SYNAMAN_USER_HOME"))
				holder.setActualDiskUsage(holder.getActualDiskUsage() + lFileSize);
			
	       // Recorded only after at least one file was stored; validateCsrfToken reads it for the
	       // reuse grace period.
	       request.getSession().setAttribute(lastUploadTimeKey, System.currentTimeMillis() +"");
		   return true;		
		}
		else
		{
			LoggingFW.log(10000,this,StringDecoder.decode(""));
			return true;
		}
   }
   
   private String getPublicLinkEndUserEmail()
   {
	   String email = (String)request.getAttribute("PublicLinkEndUserEmail");
	   if(email == null || email.isEmpty())
		   email = StringDecoder.decode("");
	   
	   return email;
   }
      
   /**
    * Loads the primary mail template, downloading it from the patches URL when missing. Unlike
    * loadConfigContent, it returns null on a failed download or read, which makes notifyUsers
    * switch to the fallback template.
    */
   private String loadConfigText() {
		File configText = new File(StaticConfig.getInstance().getConfigFolder()
				+ StringDecoder.decode(""));

		if (!configText.exists()) {
			try {
				FileUtil.saveStream(
						configText,
						FileUtil.openUrlStream(StaticConfig.getInstance()
								.getPatchesRootUrl()
								+ StringDecoder.decode("")));
			} catch (VelroniaException e) {
				LoggingFW.log(30000, this,
						StringDecoder.decode(""));
				return null;
			}
		}

		try {
			return FileUtil.readFileToString(configText);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return null;
		}

	}
}
