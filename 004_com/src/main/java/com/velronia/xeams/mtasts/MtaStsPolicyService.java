/*
 * Finds and loads MTA-STS policies for a domain through a DNS lookup object and keeps fetched
 * policies in an in-memory cache. loadPolicy carries the main path: it looks up the domain's
 * policy record, fetches and parses the policy or takes it from the cache, rejects an unusable or
 * expired policy, and, when logging is enabled, attaches the TLS reporting record. With no DNS
 * record, it can still return a policy cached earlier for the domain. The other public methods
 * each make a narrower query on the same lookup object. FetchConfig controls caching and logging
 * for each call.
 */
package com.velronia.xeams.mtasts;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.xeams.mtasts.assets.MtaStsPolicy;
import com.velronia.xeams.mtasts.assets.StsPolicyRecord;
import com.velronia.xeams.mtasts.assets.TlsRptRecord;
import com.velronia.xeams.mtasts.assets.VersionedEntry;
import com.velronia.xeams.mtasts.cache.MemoryPolicyCache;
import com.velronia.xeams.mtasts.cache.PolicyCache;
import com.velronia.xeams.mtasts.exception.BadPolicyException;
import com.velronia.xeams.mtasts.exception.BadRecordException;
import com.velronia.xeams.mtasts.exception.NoRecordException;
import com.velronia.xeams.mtasts.exception.PolicyFetchErrorException;
import com.velronia.xeams.mtasts.exception.PolicyWebPKIInvalidException;
import com.velronia.xeams.mtasts.config.FetchConfig;
import com.velronia.xeams.mtasts.lookup.DnsPolicyLookup;
import com.velronia.xeams.mtasts.lookup.PolicyLookup;

import unnamed.StringDecoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Each instance owns its own lookup and cache objects, and callers such as MtaStsManager make a
 * new instance for each call.
 */
public class MtaStsPolicyService {

    private final PolicyLookup policyStore = new DnsPolicyLookup();
    private final PolicyCache policyCache = new MemoryPolicyCache();

    private static final String emptyText = "";
    public MtaStsPolicyService() {
    }

    /**
     * Uses a default FetchConfig, so caching and logging follow that class's defaults.
     */
    public Optional<MtaStsPolicy> findPolicy(String domain) throws NoRecordException, BadRecordException, BadPolicyException, PolicyFetchErrorException, PolicyWebPKIInvalidException {
        return loadPolicy(domain, new FetchConfig());
    }
    
    /**
     * Same check as isActivePolicy: a record exists and reports itself valid; the policy document
     * is not fetched.
     */
    public boolean isPolicyValid( String domain ) {
    	
    	Optional< StsPolicyRecord > opStsPolicyRecord = policyStore.lookupTxtRecord( domain );
        if ( opStsPolicyRecord.isPresent() && opStsPolicyRecord.get().isValid() ) {    
        	return true;
        }
        return false;    	
    }

    // Load a policy. Pass in a FetchConfig to disable caching and/or logging
    public Optional<MtaStsPolicy> loadPolicy(String domain, FetchConfig fetchConfig) throws NoRecordException, BadRecordException, BadPolicyException, PolicyFetchErrorException, PolicyWebPKIInvalidException {
        Optional<StsPolicyRecord> opStsPolicyRecord = policyStore.lookupTxtRecord(domain);
        MtaStsPolicy mtaStsPolicy;
        if(opStsPolicyRecord.isPresent()) {
        	// A record that exists but is invalid raises BadRecordException, which is distinct
        	// from having no record at all.
        	if(opStsPolicyRecord.get().isValid()) {
				LoggingFW.log(10000, emptyText, StringDecoder.decode(""));
        		mtaStsPolicy = this.resolvePolicy(opStsPolicyRecord.get(), fetchConfig);
	            // A policy from the cache or a fresh fetch must be usable and unexpired, or
	            // BadPolicyException is thrown with the domain.
	            if(mtaStsPolicy.isUsable() && !mtaStsPolicy.isExpired()) {
	                ;
	            } else {
	                throw new BadPolicyException(StringDecoder.decode("")+domain);
	            }
	        } else {
	            throw new BadRecordException(StringDecoder.decode("")+domain);
	        }
        } else {

    		// No policy record in the DNS; fall back to a cached policy, if there is one
        	
            LoggingFW.log( 10000, emptyText, StringDecoder.decode( "" ) );
            // This fallback consults the cache even when fetchConfig has caching turned off.
            mtaStsPolicy = this.getCachedPolicy(domain);
            
            // Throws only when there is neither a DNS record nor a cached policy.
            if ( mtaStsPolicy == null ) {
            	throw new NoRecordException( StringDecoder.decode( "" ) + domain );
            }
        }
        // Runs on both paths, so a cached fallback policy also gets its reporting record attached
        // when logging is on.
        MtaStsPolicy policyWithLog = this.attachTlsRecord(mtaStsPolicy, fetchConfig);
        return Optional.of(policyWithLog);
    }
    
    public String getPolicyText( String domain ) {
    	 Optional<StsPolicyRecord> opStsPolicyRecord = policyStore.lookupTxtRecord( domain );
    	 if ( opStsPolicyRecord.isPresent() ) {
             return opStsPolicyRecord.get().getRaw();
    	 }
         return emptyText;	    	
    	
    }
    
    public boolean fetchPolicyPresence( String domainName ) {
    	
        String toLookup = "" + domainName;
    	
		// A null or empty result ends the check before any policy fetch.
		String mxForDomain = DnsResolver.getInstance().lookupName( null, toLookup );
		if ( mxForDomain == null || mxForDomain.isEmpty() || mxForDomain.equals( "" ) || mxForDomain.equals( emptyText ) ) {
			return false;
		}
		
    	try {
            // Load the policy without using the cache
            FetchConfig fc = new FetchConfig();
            // With caching off, the policy is always fetched again and is not stored, so this
            // check reflects the current published state.
            fc.setCacheEnabled( false );
            Optional<MtaStsPolicy> mp = loadPolicy( domainName, fc );
            return mp.isPresent();
            
		} catch ( Throwable e ) {
			// Every exception, including BadPolicyException and NoRecordException, is logged by
			// class name and gives false.
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + e.getClass().getName() + StringDecoder.decode( "" ) + domainName );
		}    	
    	return false;
    }
    
    /**
     * Looks up by domain alone, without matching a policy record; loadPolicy uses it when DNS has
     * no record.
     */
    private MtaStsPolicy getCachedPolicy( String domain ) {
        MtaStsPolicy policy = null;
        if (this.policyCache != null) {
            Optional<MtaStsPolicy> opMtaStsPolicy = this.policyCache.findByDomain( domain );
            if(opMtaStsPolicy.isPresent()) {
                policy = opMtaStsPolicy.get();
            }
        }

        return policy;
    }

    /**
     * Looks up by the DNS record, so only a cached policy that matches the current record is
     * reused.
     */
    private MtaStsPolicy getCachedPolicyFor( StsPolicyRecord policyRecord ) {
        MtaStsPolicy policy = null;
        if (this.policyCache != null) {
            Optional<MtaStsPolicy> cachedPolicy = this.policyCache.findMatching(policyRecord);
            if(cachedPolicy.isPresent()) {
                policy = cachedPolicy.get();
            }
        }
        return policy;
    }

    /**
     * A cached policy is used only while it has not expired; otherwise, or when caching is off,
     * the policy is fetched and parsed again.
     */
    private MtaStsPolicy resolvePolicy(StsPolicyRecord policyRecord, FetchConfig config) throws PolicyWebPKIInvalidException, PolicyFetchErrorException {
        MtaStsPolicy policy = null;
        if(config.isCacheEnabled()) {
            policy = this.getCachedPolicyFor(policyRecord);
        }

        if(policy == null || policy.isExpired()) {
            policy = this.buildPolicy(policyRecord, config);
        }
        return policy;
    }

    private MtaStsPolicy buildPolicy(StsPolicyRecord policyRecord, FetchConfig config) throws PolicyWebPKIInvalidException, PolicyFetchErrorException {
        MtaStsPolicy policy = new MtaStsPolicy(policyRecord);
        if(config!=null) {
            policy.setConfig(config);
        }
        // Parsing happens here, and fetch or certificate problems come out of this call as
        // PolicyFetchErrorException or PolicyWebPKIInvalidException.
        policy.parseText();
        // Only usable policies are stored, and only when caching is enabled; storeIfCacheable
        // makes the final decision.
        if(policy.isUsable() && this.policyCache != null) {
            if(config.isCacheEnabled()) {
                this.policyCache.storeIfCacheable(policy);
            }
        }
        return policy;
    }

    private MtaStsPolicy attachTlsRecord(MtaStsPolicy policy, FetchConfig config) {
        // A null config counts as logging enabled.
        if ( config == null || config.isLogEnabled() ) {
            // Fetches using the policy URL from the record the policy was built from; a missing or
            // invalid result leaves the policy unchanged.
            Optional<TlsRptRecord> tlsRptRecord = this.policyStore.fetchPolicy(policy.getPolicyRecord().getPolicyUrl());
            if(tlsRptRecord.isPresent() && tlsRptRecord.get().isValid()) {
                policy.setTlsRptRecord(tlsRptRecord.get());
            }
        }
        return policy;
    }

    public boolean isActivePolicy( String domain ) {
    	Optional<StsPolicyRecord> opStsPolicyRecord = policyStore.lookupTxtRecord( domain );
        if (opStsPolicyRecord.isPresent() && opStsPolicyRecord.get().isValid()) {
            return true;
        } else {
            return false;
        }
    }
    
    
    public List<VersionedEntry> getPolicyMxList(String domain) {
        // Not supported; always returns an empty list
        return new ArrayList<>();
    }
    
    /**
     * Passes the domain name directly to fetchPolicy and returns the raw text, or an empty string
     * when nothing is found.
     */
    public String getPolicyBody( String domainName ) {
    	
        Optional<TlsRptRecord> optional = this.policyStore.fetchPolicy( domainName );
        if ( optional.isPresent() ) {
        	return optional.get().getRaw();
        }
        
        return emptyText;
    }
    
    
	/**
	 * Returns the first entry of the record with its leading prefix removed, or an empty string.
	 * @param domain
	 * @return
	 */
	public String queryTxtRecord( String domain ) {

		try {
			Optional<TlsRptRecord> opt = this.policyStore.fetchPolicy( domain );
			if ( opt.isPresent() ) {
				// Only the first match is used; any further entries are ignored.
				List<String> list = opt.get().getMatches();
				if ( list.size() > 0 ) {
					String str = list.get(0);
					// The prefix is removed and the rest trimmed; an entry without the prefix is
					// returned as it is, untrimmed.
					if (  str.startsWith(StringDecoder.decode( "" ))) {
						return str.substring(StringDecoder.decode( "" ).length()).trim();
					}
					return str;
				}
			}
		} catch ( Throwable th ) {
		}
		// Reached when there is no result or no match, or when any Throwable is thrown, so callers
		// cannot tell a failure from an absent record.
		return emptyText;
	}	

}
