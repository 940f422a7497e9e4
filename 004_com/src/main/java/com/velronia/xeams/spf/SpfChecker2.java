/*
 * Lazily created singleton that runs an SPF check for a sender, domain and HELO name. It wraps the
 * textual outcome in an SpfResult together with the count that the caller's SpfResultCounts maps
 * to it. A system property decides whether an available SpfChecker answers first. SpfCheck
 * evaluates the supplied record text otherwise, or when SpfChecker's answer matches a set value.
 * runBenchmark and main drive check through SpfLookupTask, either on threads or inline, and print
 * timings.
 */
package com.velronia.xeams.spf;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.net.DnsResolver;

import java.io.File;
import java.util.ArrayList;

public class SpfChecker2
{
	private static SpfChecker2 instance = null;
	public static SpfChecker2 getInstance()
	{
		if ( instance == null )
		{
			instance = new SpfChecker2();
		}
		return instance;
	} // end-getInstance

	private SpfChecker2()
	{
	}

	public boolean isFlagged( String domain )
	{
		// The first argument is passed as null. A null or empty answer means not flagged;
		// otherwise the domain is flagged only when the answer contains the value from
		// unnamed.h.k.
		String flag = DnsResolver.getInstance().lookupFirstPrefixed( null, domain );

		if ( flag == null || flag.isEmpty() )
			return false;
		if ( flag.indexOf( unnamed.h.k("") ) >= 0 )
			return true;
		return false;
	} // end-isFlagged()

	public SpfResult check( String sender, String domain, String heloName,
	    String spf, SpfResultCounts sc )
	{
		SpfResult result = null;
		String res = null;
		String header = null;
		try
		{
			// When the property is unset, the second argument is returned instead, so the default
			// applies.
			String propValue = System.getProperty( unnamed.h.k(""), unnamed.h.k("") );
			if ( propValue.equalsIgnoreCase( unnamed.h.k("") ) && 
			     SpfChecker.getInstance().isAvailable() )
			{
				SpfResult resOpenspf = SpfChecker.getInstance().check( domain, sender, heloName );
				res = resOpenspf.getResult();
				header = resOpenspf.getHeaderText();
				// When SpfChecker's answer equals this value, SpfCheck runs instead and its result
				// and report replace both res and header.
				if ( res.equals( unnamed.h.k("") ) )
				{
					SpfCheck sChk = new SpfCheck();
					res = sChk.checkSpf( heloName, sender, domain, spf );
					header = sChk.getReport();
				}
			} else // use SpfCheck
			{
				SpfCheck sChk = new SpfCheck();
				res = sChk.checkSpf( heloName, sender, domain, spf );
				header = sChk.getReport();
			}

			// An empty result for a domain in the cache is replaced
			if ( res.equalsIgnoreCase( "" ) && SpfCache.getInstance().contains(domain))
				res = unnamed.h.k("");

            // The result is trimmed because getCount compares keys exactly, and surrounding
            // whitespace would otherwise land in its final unknown branch.
            int r = sc.getCount( res.trim() );
			result = new SpfResult(header, r, res) ;
		} catch ( Exception ex )
		{
			header = unnamed.h.k("");
			result = new SpfResult(header, 0, "");
		}
		return result;
	} // end-check

	public static void runBenchmark( String[] args )
	{
		long benchStart = 0;

		try
		{
			
			SpfChecker2 sChkr = SpfChecker2.getInstance();
			int passCount = 0;
			benchStart = System.currentTimeMillis();

			String[] domains = 
				{ unnamed.h.k(""), 
				  unnamed.h.k(""), 
				  unnamed.h.k(""), 
				  unnamed.h.k(""), 
				  unnamed.h.k(""), 
				  unnamed.h.k(""), 
				  unnamed.h.k("") ,
				  unnamed.h.k(""), 
				  unnamed.h.k(""), 
				  unnamed.h.k(""), 
				  unnamed.h.k(""), 
				  unnamed.h.k(""), 
				  unnamed.h.k(""),
				  unnamed.h.k(""), 
				  unnamed.h.k(""), 
				  unnamed.h.k(""), 
				  unnamed.h.k(""), 
				  unnamed.h.k(""), 
				  unnamed.h.k("") , };

			for ( int i = 0; i < domains.length; i++ )
			{
				// Each domain gets 20 rounds of six threads with a 5 second pause after each
				// round. With 19 domains that is 380 rounds, 2280 threads and at least 1900
				// seconds of sleeping.
				for ( int j = 0; j < 20; j++ )
				{
					SpfLookupTask ss = new SpfLookupTask( sChkr, unnamed.h.k(""), domains[i],
					    unnamed.h.k("") );
					(new Thread( ss )).start();
					ss = new SpfLookupTask( sChkr, unnamed.h.k(""), domains[i], unnamed.h.k("") );
					(new Thread( ss )).start();
					ss = new SpfLookupTask( sChkr, unnamed.h.k(""), domains[i], unnamed.h.k("") );
					(new Thread( ss )).start();
					ss = new SpfLookupTask( sChkr, unnamed.h.k(""), domains[i], unnamed.h.k("") );
					(new Thread( ss )).start();
					ss = new SpfLookupTask( sChkr, unnamed.h.k(""), domains[i], unnamed.h.k("") );
					(new Thread( ss )).start();
					ss = new SpfLookupTask( sChkr, unnamed.h.k(""), domains[i], unnamed.h.k("") );
					(new Thread( ss )).start();
					try
					{
						Thread.sleep( 5 * 1000 );
					} catch ( InterruptedException ex )
					{
					}
				}
			}
			// The threads are never joined, so execTime covers starting them and the sleeps, not
			// the completion of every lookup.
			long execTime = System.currentTimeMillis() - benchStart;

			System.out.println( unnamed.h.k("") + execTime + unnamed.h.k("") + passCount +
			    unnamed.h.k("") );
			System.gc();
			System.gc();
			System.gc();
			System.out.println( unnamed.h.k("") +
			    TGlob.getMemoryUsed() + unnamed.h.k("") +
			    TGlob.getMemoryAllocated() );

		} catch ( Exception ex )
		{
			ex.printStackTrace();
		}
	}

	public static void main( String[] args )
	{
		// The property is set before any lookup, since check reads it again on every call.
		System.setProperty( unnamed.h.k(""),
		    unnamed.h.k("") );
		SpfChecker2 sChkr = SpfChecker2.getInstance();

		File fSrc = new File( unnamed.h.k("") );
		ArrayList domains = new ArrayList( 10000 );
		TGlob.fillSetWithFileEntries( domains, fSrc );
		String fldTestDomain = unnamed.h.k("");

		Runnable spfUncached;
		spfUncached = new SpfLookupTask( sChkr, unnamed.h.k("") + fldTestDomain,
		    fldTestDomain, unnamed.h.k("") );
		// run is called directly, so this lookup happens on the main thread.
		spfUncached.run();
        for ( int i = 0; i < 0; i++ )
		{
			String domain = domains.get( i ).toString();
			String sSender = unnamed.h.k("") + domain;
			spfUncached = new SpfLookupTask( sChkr, sSender, domain,
			    unnamed.h.k("") );
			spfUncached.run();
		}
	} // end-main
}
