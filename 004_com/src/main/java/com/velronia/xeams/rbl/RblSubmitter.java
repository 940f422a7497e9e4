/*
 * Decides whether to report a sending IP address. If so, it records the address with
 * IpHitScheduler and may send it out over UDP. The constructor runs once through getInstance. It
 * connects IpHitScheduler to AppConfig and LicenseManager2, applies the configured enabled state
 * and fills the SpfResultCounts. submit stops early when submission is disabled or the address is
 * on the allowed list. Otherwise it records a hit and, if a system property is set, tries two name
 * lookups. It sends the address to UdpCommandListener only when a lookup returns the expected
 * value.
 */
package com.velronia.xeams.rbl;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.spf.SpfChecker2;
import com.velronia.xeams.spf.SpfResult;
import com.velronia.xeams.spf.SpfResultCounts;
import com.velronia.xeams.util.AccessListManager;
import com.velronia.xeams.util.LicenseManager2;
import com.velronia.iptrack.IpHitScheduler;
import com.velronia.iptrack.TrackerConfig;
import com.velronia.udpcontrol.UdpCommandListener;

import unnamed.StringDecoder;

public class RblSubmitter {
	
	/**
	 * Filled with the CODE_ values in the constructor and handed to SpfChecker2.check in submit.
	 */
	private SpfResultCounts settings = new SpfResultCounts();

	private static RblSubmitter instance = null;
	
	public static RblSubmitter getInstance() {
		if ( instance == null ) {
			instance = new RblSubmitter();
		}
		
		return instance;
	}
	
	/**
	 * Any failure during setup is logged at level 40000 and swallowed, so the instance is still
	 * created even if initialization stopped part way.
	 */
	private RblSubmitter() {
		try {
			// The TrackerConfig reads AppConfig and LicenseManager2 on each call, so later changes
			// there are seen. setServerToken saves the whole configuration every time a token
			// arrives.
			IpHitScheduler.getInstance().initialize(new TrackerConfig() {
				@Override
				public String getServerUrl() {
					return AppConfig.getInstance().getSynRblAuthKey();
				}
	
				@Override
				public void setServerToken(final String serverToken) {
					AppConfig.getInstance().setSynRblAuthKey(serverToken);
					AppConfig.getInstance().saveConfig();
				}
	
				@Override
				public long getInterval() {
					return 1;
				}
	
				@Override
				public String getSecret() {
					return LicenseManager2.getInstance().getSecretKey();
				}
			});
			
			// Runs before the counts are filled, so the scheduler's enabled flag matches the
			// configuration from the start.
			syncSubmissionState();
	
			// Prepopulate SpfResultCounts
			settings.setError(CODE_20);
			settings.setSoftFail(CODE_30);
			settings.setNeutral(CODE_40);
			settings.setNone(CODE_50);
			settings.setPass(CODE_60);
			settings.setPermError(CODE_70);
			settings.setFail(CODE_80);
			settings.setUnknown(CODE_90);
		} catch ( Throwable t ) {
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + t.getMessage() );
		}
	}
	
	public void submit( String sourceIp ) {
		try {
			// The configuration is checked on every call, so disabling submission stops submit at
			// once, even before syncSubmissionState updates the scheduler.
			if ( AppConfig.getInstance().isSynRblSubmissionDisabled() ) {
				return;
			}
			
			// Skip hosts in the allowed list
			if ( AccessListManager.getInstance().isAllowed( sourceIp ) == true ) {
				LoggingFW.log( 10000, "", sourceIp + StringDecoder.decode( "" ) );
				return;
			}
	
			// SPF Validation
			// ------------------
			// The time check is practically never true, so this block is effectively skipped
			if ( System.currentTimeMillis() == 222 ) {
				final SpfChecker2 spfChecker = SpfChecker2.getInstance();
				
				SpfResult spfResult = spfChecker.check( StringDecoder.decode( "" ), StringDecoder.decode( "" ), sourceIp, "", settings );
				
				if ( spfResult.getLookupCount() == CODE_20) {
					return;
				} else if ( spfResult.getLookupCount() == CODE_90) {
					return;
				} else if ( spfResult.getLookupCount() == CODE_60) {
					return;
				}
			}
			
			// Record a hit for the sending host
			IpHitScheduler.getInstance().recordHit( sourceIp );
			
			final String enablePhonehome = System.getProperty( StringDecoder.decode( "" ) );
			// Without the system property nothing more happens; the hit above has already been
			// recorded.
			if ( enablePhonehome == null ) {
				return;
			}
						
			// Look up the reversed address of the sending host
			boolean emailInPtr = false;
			
			// First attempt           
			String emailAddressForPtr = DnsResolver.toReverseNameChecked( sourceIp ) + StringDecoder.decode( "" );
			// The name looked up is the result of DnsResolver.toReverseNameChecked(sourceIp)
			// followed by a decoded suffix; a null answer leaves emailInPtr false.
			String lookupIp = DnsResolver.getInstance().lookupName( "", emailAddressForPtr );
			if ( lookupIp != null && lookupIp.equals( StringDecoder.decode( "" ) ) ) { 	
				emailInPtr = true;
			}
			
			// Second attempt
			if (! emailInPtr ) {
				// The second attempt runs only when the first did not match and builds the name
				// the same way with another decoded suffix.
				emailAddressForPtr = DnsResolver.toReverseNameChecked( sourceIp ) + StringDecoder.decode( "" );
				lookupIp = DnsResolver.getInstance().lookupName( "", emailAddressForPtr );
				if ( lookupIp != null && lookupIp.equals( StringDecoder.decode( "" ) ) ) { 	
					emailInPtr = true;
				}
			}
						
			if (! emailInPtr ) {
				return;
			}

			// Reached only when one of the two lookups returned the expected value; a new
			// UdpCommandListener is created for each send.
			new UdpCommandListener().sendToAll( sourceIp );			
		} catch ( Throwable t ) {
			// Errors anywhere in submit are logged and swallowed, so callers never receive an
			// exception from it.
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + t.getMessage() );
		}
	}
	
	/**
	 * Called by the constructor and open to callers after a configuration change, so the
	 * scheduler's enabled flag follows isSynRblSubmissionDisabled.
	 */
	public void syncSubmissionState() {
		final boolean enabled = ! AppConfig.getInstance().isSynRblSubmissionDisabled();
		IpHitScheduler.getInstance().setEnabled( enabled );				
		LoggingFW.log( 20000, this, StringDecoder.decode( "" ) + ( enabled? "": StringDecoder.decode( "" ) ) );
	}
	
	private static final String EMPTY = "";
	/**
	 * These values fill the SpfResultCounts in the constructor, and 20, 60 and 90 are also
	 * compared with the lookup count in submit.
	 */
	private static final int CODE_20 = 20;
	private static final int CODE_30 = 30;
	private static final int CODE_40 = 40;
	private static final int CODE_50 = 50;
	private static final int CODE_60 = 60;
	private static final int CODE_70 = 70;
	private static final int CODE_80 = 80;
	private static final int CODE_90 = 90;
}
