package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Rejects sender / recipient pairs that match the patterns loaded from the rules file.
 */
public class IgnoreRules implements ScheduledTask
{
	private static IgnoreRules instance = null;
	
	private static final String LOG_NAME = "CustomRecipientRejector";
	List<Rule> rules = new ArrayList<Rule>();
	private IgnoreRules()
	{
		loadRules();
		if( System.getProperty( StringDecoder.decode(""), "false" ).equals( "false" ))
			TaskScheduler.getInstance().addTask(this);
	}

	@Override
	public String getScheduledTaskName()
	{
		return  StringDecoder.decode("");
	}
	
	/**
	 * Determine if a given recipient from a sender can be allowed or not
	 * 
	 * @param sender Sender 
	 * @param recipient Recipient
	 * @return True if delivery is permissible
	 */
	public boolean isAllowed( String sender, String recipient )
	{
		if( !LicenseManager2.getInstance().isFeatureEnabled() )
			return true;
		
		if( sender != null )
			sender = sender.toLowerCase();
		
		if( recipient != null )
			recipient = recipient.toLowerCase();
				
		for( int i=0; i < rules.size(); i++ ){
			try{
				if( !rules.get(i).allows( sender, recipient )){
					LoggingFW.log( 10000, LOG_NAME, StringDecoder.decode("") + sender + StringDecoder.decode("") + recipient );
					return false;
				}
			}catch( Exception e ){
				LoggingFW.log( 20000, this, StringDecoder.decode("") + e.getMessage() );
			} 
		}			
		return true;
	}
	
	public static IgnoreRules getInstance()
	{
		if( instance == null )
			instance = new IgnoreRules();
		return instance;
	}

	/**
	 * Reloads the rules from the rules file when no event processing is in progress.
	 * 
	 * @param inEventProcessing  Whether or not event processing is in progress 
	 */
	@Override
	public void runScheduledTask(boolean inEventProcessing)
	{
		if( !inEventProcessing )
			loadRules();
	}

	/**
	 * Loads the rules from the rules file in the config folder. Each line holds a sender
	 * pattern and a recipient pattern.
	 */
	private void loadRules()
	{
		File fleRules = new File( AppConfig.getConfigPath() + StringDecoder.decode(""));
		if( !fleRules.exists()) {
			rules.clear();
			return;
		}
		
		rules = new ArrayList<Rule>();
		ArrayList<String> lines = new ArrayList<String>(); 
		if( !TGlob.fillSetWithFileEntries( lines, fleRules ))
			return;
		
		for( int i=0; i < lines.size(); i++ ){
			String line = lines.get(i);
			TokenHolder dl = new TokenHolder( line, StringDecoder.decode("") , true );				
			if( dl.getTokenCount() >= 2 ){
				Rule rule = new Rule();
				rule.firstPattern = dl.getToken( 0, "");
				rule.secondPattern = dl.getToken( 1, "");
				if( rule.firstPattern.length() == 0 && rule.secondPattern.length() == 0 )
					continue; 
				rules.add( rule );
			}
		}
	}
	
	private static class Rule
	{
		String firstPattern; //From Address
		String secondPattern; // To Address
		
		boolean allows( String sender, String recipient ) 
		{
			if( sender == null || recipient == null ) //May be empty string
				return true;
			
			if(( this.secondPattern.length() == 0 || this.secondPattern.equalsIgnoreCase(StringDecoder.decode("")) ) 
					&& sender.matches( this.firstPattern ))
				return false; // Sending from a certain address that we have configured
			
			if(( this.firstPattern.length() == 0 || this.firstPattern.equalsIgnoreCase(StringDecoder.decode("")) ) 
					&& recipient.matches( this.secondPattern ))
				return false; // Recipient matches the pattern.
			
			if( sender.matches( this.firstPattern ) && recipient.matches( this.secondPattern )) 
				return false; // Both sender and recipient match
			
			return true;
		} 
	} //Class
}
