package com.velronia.xeams.dkim;

import com.velronia.commons.dkim.DkimChecker;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsResolver;

/**
 * Holds a DKIM key together with the state of its DNS verification.
 *
 */
public class DkimKeyEntry  {
	private DkimChecker key = null;
	private long  lastCheckTime = 0;
	private boolean	verified = false;

	public void setVerified(boolean verified) { this.verified = verified;	}

	/**
	 * Verify the host name with DNS. If the name had already been verified,
	 * the cached result is returned. Additionally, to prevent
	 * lookup in a tight loop, lookup will only happen once in a while. If
	 * it is checked recently and it failed, assume that the failure 
	 * sticks. The force parameter forces the host name to be evaluated.
	 * @return
	 */
	public boolean lookupVerified( boolean force ) {
		if( this.verified ) return this.verified;
		
		if( !force ){
			if( lastCheckTime > System.currentTimeMillis() - (10 * 60 * 1000 )) return false;
		}
		
		lastCheckTime = System.currentTimeMillis();

		String host = key.getSelector() + "._domainkey." + key.getDomain();

		String recs = DnsResolver.getInstance().lookupAny(null, host);
		
		if( (recs != null) &&(!recs.isEmpty()) && 
			(!recs.equalsIgnoreCase("NOTFOUND")) &&
			(!recs.equalsIgnoreCase("ERROR")) 
		 ) {
			  if( recs.toLowerCase().indexOf(unnamed.h.k("")) >= 0 ) {
				 verified = true;
			  } else {
				  LoggingFW.log(30000, this, unnamed.h.k("") + key.getDomain() + unnamed.h.k("") + recs);
			  }			
		}

		return verified;
	}

	public void reset(){
	
	}
	public void setKey(DkimChecker kkg) {
		this.key = kkg;
	}
	
	public DkimKeyEntry( DkimChecker dc){
		this.key = dc;
	}
	public DkimChecker getKey() { 		return key; 	}

}
