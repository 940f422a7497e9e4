package com.velronia.xeams.users;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.ldap.LdapGroup;
import com.velronia.commons.ldap.LdapDirectory;
import com.velronia.commons.ldap.LdapFactory;
import com.velronia.commons.ldap.LdapUser;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.xeams.bean.DistributionListHolderBean;
import com.velronia.xeams.config.AdParams;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.config.MultipleAdManager;
import com.velronia.xeams.connector.ProfileSelectorHolder;
import com.velronia.xeams.connector.ProfileSelectorRegistry;
import com.velronia.xeams.distlist.DistributionListRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import unnamed.StringDecoder;

public class UserRepository implements ScheduledTask{

    /**
     * Contains CaseInsensitist list of users. The key is all lower case.
     */
    private Hashtable<String, User> usersByEmail = new Hashtable<String, User>();
    private static UserRepository instance = null;

    private Hashtable<String, String> emailAliases = new Hashtable<String, String>();
    private final static String EMPTY = "";
    
    
    public static synchronized UserRepository getInstance() {
        if (instance == null) {
            instance = new UserRepository();
        }
        return instance;
    }
    
    /**
     * Finds if the specified email is one of the alias or not
     * @param email
     * @return
     */
    public boolean hasAlias(String email) {
        if (email == null)
        	return false;
        
        return this.emailAliases.containsKey(email.toLowerCase());
    }

    /**
     * This method is useful when the user address is what is appearing externally, like addressed on the RCPT.
     * @param address
     * @return
     */
    public User resolveUser(String address) {
        String primaryAddress = this.emailAliases.get(address.toLowerCase());
        
        if( primaryAddress != null )
        	return this.getUser(primaryAddress);
        
        return this.getUser(address);
    }
    
    public String getPrimaryEmail(String email) {
        if (email == null) return null;
        
        User u = this.resolveUser(email);
        if( u != null )
        	return u.getFirstAvailableEmailAddress();
        
        return email;
        
    }
    

    /**
     * Import users from the specified UserRepository (source). If Profile is not found, no records will be
     * copied from source. The value -1 will be returned as an indicator.
     * @param source
     * @param overwriteExisting When set to false, users of the source that are managed by AD are skipped.
     *		Users that already exist in the local repository are never replaced.
     * 
     * @param mailDomain New mail domain in case the mail is imported from different domain.
     * @param profileId ID of profile to assign to these users. The value is looked up from the ProfileSelectorRegistry. If
     * 		the profile doesn't exist, then -1 will be returned.
     * @param errors
     * @return Number of users successfully added.
     */
    public int importUsers(UserRepository source, boolean overwriteExisting, String mailDomain, int profileId, List<String> errors) {
    	ProfileSelectorHolder pfh;
    	if((pfh = ProfileSelectorRegistry.getInstance().findProfileById(profileId)) == null ) {
    		errors.add( StringDecoder.decode("") + profileId);
    		return -1; 
    	}
    	int count = 0;
    	
    	for( User u: source.getAllUsers() ){
    		if( u.getMadpk() > 0 && !overwriteExisting )	//Skip this user if managed by AD
    			continue;
    		
    		try{
    			User nu = new User( u, mailDomain, pfh );
    			if( this.hasUser( nu.email))
    				continue;

    			this.addUser(nu.email, nu);
    			count++;
    		}catch( InvalidInputException e ){
    			errors.add(e.getMessage());
    		}
    	}
    	
    	return count;
    }
    
    /**
     * Processes the folders of every user and logs the result.
     * @param fix
     */
    public void logFolders(boolean fix) {
    	StringBuffer sb = new StringBuffer(1024);

    	Iterator<User> iter = usersByEmail.values().iterator();
    	while (iter.hasNext()) {
            User u = iter.next();
            MailboxStore mbox = u.getFolders();
            if( mbox == null )
            	LoggingFW.log(20000, this, StringDecoder.decode(""));
            else
            	mbox.refresh(fix, true, sb);
    	}

    	if( sb.length() > 0 )
    		LoggingFW.log(20000, this, sb.toString() );
    }


    /**
     * Returns a list of all users that are associated with the 
     * specified profile id
     * @param profileId
     * @return
     */
    public List<User> getUsersByProfile(int profileId){

    	Enumeration<User> iter = this.usersByEmail.elements();
    	List<User> list = new ArrayList(usersByEmail.size() );
        while (iter.hasMoreElements()) {
            User u = iter.nextElement();
            if( u.profileId == profileId )
            	list.add( u );
        }
        
    	return list;
    }

    void removeAlias(String email) {
        if (email != null && !email.isEmpty() )
        	this.emailAliases.remove(email.toLowerCase());
    }

    /**
	 * Recomputes the size of the folders of every user.
	 */
	public void refreshAllFolders() {
    	Iterator<User> iter = this.usersByEmail.values().iterator();
    	while (iter.hasNext()) {
            User u = iter.next();
            u.getFolders().computeSize();
        }
	}

	public UserRepository(String name) throws InvalidInputException{
        this.loadFrom(name);
    }

    /**
     * Returns users that belong to any of the given domains.
     * @param domains
     * @return
     */
    public List<User> getUsersByDomains(String domains){
    	List<String> listDomains = TGlob.csvToList(domains);
    	Enumeration<User> iter = this.usersByEmail.elements();
    	
    	Set<User> list = new HashSet<User>();
        while (iter.hasMoreElements()) {
            User u = iter.nextElement();
            for(String d: listDomains ){
            	String domain = StringDecoder.decode("") + d ;
            	if( u.isValidDomain(domain)){
            		list.add(u);
            		break;
            	}
            }
        }
        
        List<User> retList = new ArrayList<User>();
        retList.addAll(list);
        
        return retList;
    }    
   
    /**
	 * Use this method instead of the put() method to add new user to the repository.
	 * @param email
	 * @param user
	 */
	public void addUser(String email, User user) {
		this.usersByEmail.put( email.toLowerCase(), user);
		
		//Update the aliases list
		String[] ae = user.getAssociatedEmails();
		if( ae == null )
			return;
		
		for( int i = 0; i < ae.length; i++ ){
			if( ae[i] != null )
				this.emailAliases.put(ae[i].toLowerCase(), email);
		}
	}

    /**
     * Returns all email addresses of the loaded users
     * @param delimiter
     * @return
     */
    public String getEmailsAsCsv( String delimiter ){
    	Enumeration<User> iter = this.usersByEmail.elements();
    	
    	List<String> list = new ArrayList<String>(this.usersByEmail.size() );
        while (iter.hasMoreElements()) {
            User f = iter.nextElement();
            list.add( f.getEmail() );
        }
        
        Collections.sort(list);
        
    	return TGlob.listToCSV(list, delimiter);
    }

    /**
     * Deletes the folders in the data directory that belong to no user.
     * Returns the number of folders that are removed.
     * @return
     */
    public int countOrphanFolders() {
    	File f = new File( MailboxStore.getDataDirectory() );
    	File[] flist;
    	if( (flist = f.listFiles()) == null )
    		return 0;

    	int count = 0;
    	for( File lf: flist ){
    		if( !lf.isDirectory() )
    			continue;
    		
    		String name = MailboxStore.toEmailAddress(lf.getName());
    		if( this.getUser(name) == null ){
    			if( FileUtil.deleteDirectory(lf) )
    				count++;
    		}
    	}
    	
    	return count;
	}

	private void loadFrom(String name) throws InvalidInputException{
    	(new UserConfigStore()).loadUsersFromXml(this, name);
    }
    
    /**
     * Updates the forward lists of the distribution lists from the LDAP groups.
     * This method does not send updates to LDAP.
     * @param ldapServer
     * @param ldapUser
     * @param ldapPwd
     * @param ldapPath
     * @param lts
     * @param users
     * @return
     */
    private boolean updateForwardListsFromLdap( String ldapServer, String ldapUser, String ldapPwd, String ldapPath, LdapDirectory lts, List<LdapUser> users ) {
    	try{
	    	//Skipped depending on a system property
	    	if( System.getProperty( "", "" ).equalsIgnoreCase( StringDecoder.decode("")))
	    		return false;

			boolean isChanged = false;
			
			List<LdapGroup> lg = lts.getAvailableDistributeList(ldapServer, ldapUser, ldapPwd, ldapPath, users );
			if( lg == null )
				return isChanged;
			
			for( LdapGroup g: lg ){
				DistributionListHolderBean d = DistributionListRegistry.getInstance().getByAlias(g.getMail());
				if( d == null || d.getMadpk() < 0 )
					continue;
				
				String emails = TGlob.listToCSV(g.getMemberEmails());
				if( !d.getForwardList().equalsIgnoreCase(emails)){
					d.setForwardList(emails);
					isChanged = true;
				}
			}
			
			if( isChanged )
	            DistributionListRegistry.getInstance().save();
			
			return isChanged;
    	}catch( Throwable e ){
    		LoggingFW.log( 40000, this, StringDecoder.decode("") + e.getMessage() );
    		return false;
    	}
	}
    

    
    public void removeUser(String email){
    	String[] ae = this.getUser(email).getAssociatedEmails();
    	if( ae != null )
    		for( int i = 0 ; i < ae.length; i++ ){
    			if( ae[i] != null )
    				this.emailAliases.remove(ae[i].toLowerCase());
    	}
    	
    	this.usersByEmail.remove(email.toLowerCase());
    	
        if( User.isBuddyEnemyDetached() ) {
    	       BuddyEnemyManager.getInstance().clearEntries( false, email.toLowerCase() );
           BuddyEnemyManager.getInstance().clearEntries( true, email.toLowerCase() );
        }
    }    
    
    public boolean hasUser(String email) {
        if( this.getUser(email) != null )
        	return true;
        if( this.resolveUser(email) != null )
        	return true;
        
        return false;
    }
    
    /**
	 * Loop thru all AD accounts and synchronize to reflect any updates.
	 */
    public void syncAllFromLdap(){
    	Iterator iter = MultipleAdManager.getInstance().getAdList().iterator();
    	while( iter.hasNext() ){
    		AdParams ad = (AdParams)iter.next();
    		this.syncLdapUser( ad.getLdapServer(), ad.getLdapUser(), ad.getLdapPwd(), ad.getLdapBaseDN(), ad.getLdapType());
    	}
    }

    /**
     * Returns a list of all users
     * @return
     */
    public List<User> getAllUsers() {
    	Enumeration<User> iter = this.usersByEmail.elements();
    	List<User> list = new ArrayList(usersByEmail.size() );
        while (iter.hasMoreElements()) {
            list.add( iter.nextElement() );
        }
        
    	return list;
    }

    public boolean containsUser(String email) {
    	if( email == null )
    		return false;
        
        return this.usersByEmail.containsKey( email.toLowerCase() );
    }

    public String dumpUsers() {
		StringBuffer sb = new StringBuffer(32*1024);
		
		List<User> list = this.getAllUsers();
		for (int i=0; i<list.size(); i++) {
			User u = (User) list.get(i);
			sb.append(StringDecoder.decode(""));
			sb.append(u.toString() + StringDecoder.decode("") + u.isNotify());
			
			String[] associatedEmails = u.getAssociatedEmails();
			if( associatedEmails == null )
				continue;
			for (int j=0; j<associatedEmails.length; j++) {
				sb.append( StringDecoder.decode("") + associatedEmails[j] + "\r\n" );
			}
		}
		return sb.toString();
	}

    /**
     * Sync each user with LDAP and grab additional associated emails.
     * @param serverName
     * @param ldapUser
     * @param ldapPassword
     * @param ldapPath
     * @param type
     */
    private void syncLdapUser(String serverName, String ldapUser, String ldapPassword, String ldapPath, LdapFactory.LdapType type ) {
    	if( !AppConfig.getInstance().isLdapIntegratedUser() )
    		return;
    	
    	if(serverName == null || serverName.isEmpty()
    			|| ldapUser == null || ldapUser.isEmpty()
    			|| ldapPassword == null || ldapPassword.isEmpty()
    			|| ldapPath == null || ldapPath.isEmpty() )
    		return;
    	
    	if( !AppConfig.getInstance().isLdapLookupRequired())
    		return;

    	LoggingFW.log( 10000, EMPTY, StringDecoder.decode(""));
    	
    	boolean isUpdated = false;

    	LdapDirectory lts = LdapFactory.getInstance().createDirectory(type);
    	try{
	    	List<LdapUser> lu;
	    	try{
	    		lu = lts.getAllUsers(serverName, ldapUser, ldapPassword, ldapPath);
	    	}catch( Throwable e ){
	    		LoggingFW.log( 40000, this,  StringDecoder.decode("") + e.getMessage());
	    		return;
	    	}
	    	if( lu == null || lu.size() ==0 )
	    		return;
	    	
	    	for( LdapUser ldapUserFromAd: lu ){
	    		String uid = ldapUserFromAd.getDisplayName();
	    		User user = this.getUser(uid);
	    		if( user == null )
	    			continue;

	    		//Look for other email address and setup the alias.
	    		Object[] em = ldapUserFromAd.getProxyAddress();
	    		if( em == null || em.length == 0 )
	    			continue;

	    		for ( Object e: em ){
	    			String email = e.toString();
	    			
	    			email = email.toLowerCase().trim();
	    			if( !EmailAddressUtil.isValidAddress(email)){
	    				LoggingFW.log( 10000, EMPTY, StringDecoder.decode("") + email + StringDecoder.decode("") );
	    				continue;
	    			}
	    			
	    			if( email.endsWith(StringDecoder.decode(""))){
	    				LoggingFW.log( 10000, EMPTY, StringDecoder.decode("") + email + StringDecoder.decode("") );
	    				continue;
	    			}

	    			//If user is already an associated address OR if it already belong to another user
	    			if( user.isAssociatedAddress(email) || this.getInstance().resolveUser(email) != null ){
	    				LoggingFW.log( 10000, EMPTY, StringDecoder.decode("") + email + StringDecoder.decode("") );
	    				continue;
	    			}
	    			
	    			user.addAssociatedEmail(email);
	    			isUpdated = true;
	    			LoggingFW.log( 20000, this, StringDecoder.decode("") + email + StringDecoder.decode("") + uid);
	    		}
	    	}
	    	
	    	try{
		    	this.updateForwardListsFromLdap( serverName, ldapUser, ldapPassword, ldapPath, lts, lu );
	    	}catch( Throwable e ){
	    		LoggingFW.log( 40000, this, StringDecoder.decode("") + e.getMessage() );
	    	}
	    	
	    	if( isUpdated )
	    		this.reload();
    	}catch( Throwable e ){
    		LoggingFW.log( 40000, this,  e.getMessage());
    	}
    }
    
    public UserRepository() {
        this.initialize();
        TaskScheduler.getInstance().addTask(this);
    }

    public boolean isUserOverQuota(String email){
		if (AppConfig.getInstance().getServerType() == 2)
			return false;

		User u = resolveUser(email); //Returns null if the user doesn't exist
		if( u == null )
			return false;
		
		return u.isOverQuota();
    }
    
    @Override
    public String getScheduledTaskName(){
    	return EMPTY;
    }
    
    @Override
    public void runScheduledTask(boolean isActive) {
		if( isActive )
			return;
		
		if( !AppConfig.getInstance().isAutoSyncAssociatedEmailsFromAD() )
			return;
		
		//Run in a separate thread
		Runnable r = new Runnable(){
			public void run(){
				try{
					syncAllFromLdap();				
				}catch( Throwable e ){
					LoggingFW.log( 40000, this, StringDecoder.decode("") + e.getMessage() );
				}
				
				try{
					refreshAllFolders();
				}catch( Throwable e ){
					LoggingFW.log( 40000, this, StringDecoder.decode("") + e.getMessage() );
				}
			}
		};
		new Thread(r).start();
	}
    

	public static void resetInstance(){
		UserRepository ur = new UserRepository();
		TaskScheduler.getInstance().removeTask(instance);
		instance = ur;
	}	    

	public boolean authenticate(String upsernameOrEmail, String user_loginId, String passwordOrToken, LoginHistory.LoginSource type, boolean lockUserOnFailure) {
	    User user = UserRepository.getInstance().getUser( upsernameOrEmail );
	    if( user == null )
	    	return false;
	    
	    if( user.checkPassword(user_loginId, passwordOrToken, type, lockUserOnFailure ))
	    	return true;
		
		return false;
	}

	public List<String> listEmails(boolean includePasswordHash, boolean excludeFromAD) {
		Enumeration<User> iter = this.usersByEmail.elements();
		List<String> list = new ArrayList<String>(this.usersByEmail.size() );
		while( iter.hasMoreElements() ) {
			User u = iter.nextElement();
			
			if( excludeFromAD && u.isFromAD() )
				continue;
			
			if( includePasswordHash ){
				//Password could be null, 0 is sent in that case
				if( u.password == null )
					list.add( u.email + EMPTY + 0 );
				else
					list.add( u.email + EMPTY + u.password.hashCode() );
				continue;
			}
			list.add( u.email );
		}

		return list;
	}

	public boolean addAssociatedEmail(String primaryEmail, String associateEmail) {
		User user = this.usersByEmail.get(primaryEmail.toLowerCase());
		if( user != null ){
			user.addAssociatedEmail(associateEmail.toLowerCase());
			this.emailAliases.put(associateEmail.toLowerCase(), primaryEmail);
			return true;
		}
		return false;
	}

	public Hashtable<String,String> getEmailAliases() {
		return this.emailAliases;
	}

	public Set<String> getAssociatedEmailsByProfile(int profileId) {
		Set<String> set = new HashSet<String>();

		Iterator<User> iter = this.usersByEmail.values().iterator();
    	while (iter.hasNext()) {
            User u = iter.next();
            if( u.profileId == profileId )
            	set.addAll(u.associatedEmails);
    	}
    	
		return set;
	}

	public User getUser(String email) {
		if( email == null )
			return null;
		
        return this.usersByEmail.get(email.toLowerCase());
    }

    /**
     * Validates the folders of every user. Problems are added to the given list.
     * @return always true
     */
	public boolean updateFolders(List<String> errorlist) {
		boolean success = true ;
		
		LoggingFW.log(20000, this, StringDecoder.decode(""));
		
    	Enumeration<User> iter = this.usersByEmail.elements();
    	
    	int count = 0;
    	long start = System.currentTimeMillis();
        while (iter.hasMoreElements()) {
            User u = iter.nextElement();
            MailboxStore mbox = u.getFolders();
            if( mbox == null )
            	continue;
            	
        	count++;
        	mbox.validateFolders(errorlist);
        }
    	LoggingFW.log(20000, this, StringDecoder.decode("") + count + 
    			StringDecoder.decode("") + (System.currentTimeMillis() - start) + StringDecoder.decode(""));
    	return success;
	}

	/**
	 * Read the data from disk
	 */
	private void initialize() {
		long startTime = System.currentTimeMillis();
        (new UserConfigStore()).loadUsers(this);
        LoggingFW.log( 10000, this,  StringDecoder.decode("") + (System.currentTimeMillis() - startTime) 
        		+ StringDecoder.decode(""));
        
        MultipleAdManager.getInstance().updateUsersUsageCount();
        
        if( AppConfig.getInstance().isAutoFixUserRepository() )
        	logFolders(false);
	}

	/**
	 * Save the data back to disk.
	 * @return
	 */
	synchronized public boolean reload(){
		long start = System.currentTimeMillis();
		boolean isSuccess = (new UserConfigStore()).saveUsers(this);
        LoggingFW.log( 10000, this,  StringDecoder.decode("") + (System.currentTimeMillis() - start) 
        		+ StringDecoder.decode(""));
		
        return isSuccess;
	}

	public void flushAllFolders() {
    	Enumeration<User> iter = this.usersByEmail.elements();
        while (iter.hasMoreElements()) {
            User u = iter.nextElement();
            MailboxStore mbox = u.getFolders();
            mbox.compactAllFolders();	
        }
	}

	public void refreshInBackground(){
		Runnable r = new Runnable(){
			public void run(){
				UserRepository.this.refreshAllFolders();
			}
		};
		new Thread(r).start();
	}
	
}
