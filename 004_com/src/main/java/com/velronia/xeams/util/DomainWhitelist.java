package com.velronia.xeams.util;

import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.connector.ProfileSelectorRegistry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DomainWhitelist
{
	private Set<String>		domains	= new HashSet<>();
	
	private static DomainWhitelist INSTANCE = null;
	
	private DomainWhitelist()
	{
		load();
	}
	
	private File getStorageFile()
	{
		return new File(AppConfig.getConfigPath(), unnamed.h.k(""));
	}
	
	public static DomainWhitelist getInstance()
	{
		if ( INSTANCE == null )
			INSTANCE = new DomainWhitelist();
		
		return INSTANCE;
	}
	
	public void add(String domain)
	{
		if ( domain == null )	return;
		
		if ( EmailAddressUtil.isValidDomain(domain) == false )
			return;
		
		domains.add(domain.toLowerCase() );
		try
		{
			TGlob.setToFile(domains, getStorageFile(), false);
		}
		catch (IOException e)
		{
			LoggingFW.log(40000, this, unnamed.h.k("") + getStorageFile() + unnamed.h.k("") + e.getMessage() );
		}		
	}
	

	public void remove(String domain)
	{
		if ( domain == null )	return;

		if ( domains.remove(domain) )
		{
			try
			{
				TGlob.setToFile(domains, getStorageFile(), false);
			}
			catch (IOException e)
			{
				LoggingFW.log(40000, this, unnamed.h.k("") + getStorageFile() + unnamed.h.k("") + domain + 
						unnamed.h.k("") + e.getMessage() );
			}
		}
	}

	/**
	 * Returns domains which are currently handled by the specified connector
	 * @param connectorId
	 * @return
	 */
	public List<String> getDomainsByConnector(int connectorId)
	{
		List<String> l = new ArrayList<String>();
		
		// If there are no domains in whitelist, return an empty list
		if ( domains.size() == 0 )	return l;
		
		// If we are not in multi-domain mode, all whitelisted domains get returned
		if ( AppConfig.getInstance().isMultiDomain() == false )
		{
			l.addAll(domains);
			return l;
		}
		
		// If we are in multi-domain mode, send only those which are handled by the specified connector
		for ( Iterator<String> i = domains.iterator(); i.hasNext(); )
		{
			String domain = i.next();
			String email = EmailAddressUtil.getDomain(domain);
			
			// If no domain can be extracted from the entry, simply ignore it
			if ( email == null )		continue;
			
			// If the domain is supported by the current connector, add it to the return list
			if ( ProfileSelectorRegistry.getInstance().findProfileIdForAddress(email) == connectorId )
				l.add(domain);
		}
		
		return l;
	}
	

	public boolean contains(String domain)
	{
		return domains.contains(domain.toLowerCase() );
	}

	
	
	/**
	 * Fills the internal set with the contents of the file
	 */
	private void load()
	{
		File f = getStorageFile();
		if ( ! f.exists() ) return;
		
		TGlob.fillSetWithFileEntries(domains, f, true);
	}
}
