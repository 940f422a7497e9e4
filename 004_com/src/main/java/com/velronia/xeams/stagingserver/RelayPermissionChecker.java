/*
 * Decides whether an SMTP recipient may be accepted by combining local-domain matching, relay host
 * rules, directory (LDAP) recipient lookups and several special-purpose addresses. Local domains
 * and relay hosts are copied from StagingServerConfig by refresh, which runs in the constructor
 * and again whenever that configuration calls back this registered listener. isRecipientAllowed is
 * the main entry: it tries a chain of allow checks in order, and for local domains it then
 * consults the delegated relay, the user repository and lookupRecipientStatus. Whenever it
 * refuses, it writes a reason into the caller's buffer.
 */
package com.velronia.xeams.stagingserver;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.ldap.LdapFactory;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.LocalDomain;
import com.velronia.xeams.bean.RelayHostHolder;
import com.velronia.xeams.config.AdParams;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.config.MultipleAdManager;
import com.velronia.xeams.connector.ProfileSelectorRegistry;
import com.velronia.xeams.contract.Refreshable;
import com.velronia.xeams.commands.LdapAuthenticator;
import com.velronia.xeams.mailinglist.MailingListManager;
import com.velronia.xeams.mailmerge.MailMergeManager;
import com.velronia.xeams.mtasts.MtaStsManager;
import com.velronia.xeams.obcampaign.CampaignLogger;
import com.velronia.xeams.rulesengine.LowerCaseSetCache;
import com.velronia.xeams.rulesengine.MailMessage;
import com.velronia.xeams.rulesengine.RulesEngine;
import com.velronia.xeams.rulesengine.RulesRegistry;
import com.velronia.xeams.transformers.TempEmailAddressMap;
import com.velronia.xeams.users.UserRepository;
import com.velronia.commons.net.mail.EmailAddressUtil;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class RelayPermissionChecker implements Refreshable {

	private static RelayPermissionChecker instance = null;
	/**
	 * Replaced as a whole by refresh; each holder decides for itself whether a given pair may
	 * relay.
	 */
	private List<RelayHostHolder> relayHosts;
	/**
	 * Lower-cased domain strings that isLocalDomain tests as suffixes; the first entry is reported
	 * as the primary domain.
	 */
	private List<String> localDomains = new ArrayList<String>(20);
	
	
	public RelayPermissionChecker () {
		
		relayHosts = new ArrayList<RelayHostHolder>(20);

		// Loading comes before registration, so the lists are already filled by the time a
		// configuration change can call refresh through the listener.
		refresh();
		StagingServerConfig.getInstance().addListener(this);
	}	


   public boolean isRelayAllowed(String sender, String recipient) {

      // A null or blank first argument is refused before any relay host is asked.
      if (sender == null || sender.trim().length() == 0) {
         return false;
      }

      // verify if the relay has been setup properly
      for (int i = 0; i < relayHosts.size(); i++) {
         // One holder that allows the pair is enough, and with no holders configured nothing is
         // allowed; isRecipientAllowed passes the originating host and the sender here.
         RelayHostHolder h = relayHosts.get(i);
         if (h.isRelayingAllowed(sender, recipient)) {
            return true;
         }
      }

      return false;
   }

   
   // True when the sender is local and the address configured for its domain equals the recipient
   private boolean matchesSenderDomain(String sender, String recipient, String orighost) {

      if (sender == null || recipient == null) {
         return false;
      }
      
      if (isLocalDomain(sender) == false) {
         return false;
      }
      
      // The sender's profile id selects the rule set whose address is compared with the recipient,
      // ignoring case; a rule set with no address never matches.
      int id = ProfileSelectorRegistry.getInstance().findProfileIdForAddress(sender);
      RulesEngine r = RulesRegistry.getInstance().getRuleSet(id);
      if (r.getAddress() == null || r.getAddress().isEmpty()) {
         return false;
      }
      if (r.getAddress().equalsIgnoreCase(recipient)) {
         return true;
      }
      return false;
   }

	
	static public RelayPermissionChecker getInstance() {
		
		if (instance == null) {
			instance = new RelayPermissionChecker();
		}
		return instance;
	}


	public int getDomainId (MailMessage message) {
	   
	   int domainId;
	   // In single-domain mode every message maps to id 1; otherwise the profile selector matches
	   // the message.
	   if (AppConfig.getInstance().isMultiDomain() == true) {
	      domainId = ProfileSelectorRegistry.getInstance().matchMessage(message);
	   } else {
	      domainId = 1;
	   }
	   return domainId;
	}
	
	/**
	 * Returns true if this is a locally serviced domain
	 * Accepts an email address; its domain is matched.
	 * Ignore case is used for matching.
	 */
	public boolean isLocalDomain(String emailAddress) {
	   
		String domain = EmailAddressUtil.getDomain(emailAddress);
		// An address whose domain cannot be extracted is logged and treated as not local.
		if (domain == null) {
			LoggingFW.log(10000, this, StringDecoder.decode("") + emailAddress);
			return false;
		}
		
      // The machine's own domain name counts as local even when it is not in the configured list.
      if (AppConfig.getInstance().getMachineDomainName() != null && AppConfig.getInstance().getMachineDomainName().equalsIgnoreCase(domain) == true) {
         return true;
      }
		
		// See if this domain is among the list of domains serviced by this server
		domain = StringDecoder.decode("") + domain.toLowerCase();
		for (int i = 0; i < localDomains.size(); i++) {
			String dstr = localDomains.get(i);
			// Both sides are lower-cased and given the same decoded prefix, so a configured domain
			// matches when the prefixed address domain ends with the prefixed configured domain,
			// regardless of case.
			if (domain.endsWith(StringDecoder.decode("") + dstr.toLowerCase()) == true) {
				return true;
			}
		}
		
		return false;
	}


	/**
	 * Verifies whether the specified recipient exists in LDAP
	 * @param recipient email address of the recipient to verify
	 * @param viaProxy   true when called for the SMTP proxy
	 * @return 1 if found, -1 if not found, 0 if not verified
	 */
	public int lookupRecipientStatus (String recipient, boolean viaProxy) {
	   
	   // The proxy path skips directory lookups unless directory use is enabled for the proxy; 0
	   // tells the caller that no verdict was reached.
	   if (viaProxy == true && AppConfig.getInstance().isEnableAdWithSmtpProxy() == false) {
	      return 0;
	   }

      // A lookup also needs both the general LDAP lookup flag and the flag for its use during RCPT
      // TO.
      if (AppConfig.getInstance().isLdapLookupRequired() == false || AppConfig.getInstance().isLdapUseInSmtpRcptTo() == false) {
         return 0;
      }
      
      // Recipients found earlier are cached
      if (LowerCaseSetCache.getInstance().containsPrimary(recipient) == true) {
         // Only found recipients are cached, so a miss triggers a new directory query on every
         // call.
         return 1;
      }
      

      try {
         if (AppConfig.getInstance().isIsExchange55()) {

            // From here on the boolean parameter holds the lookup result; this branch queries the
            // single configured server on the standard LDAP port 389.
            viaProxy = LdapAuthenticator.authenticate(recipient, AppConfig.getInstance().getLdapRootName(), AppConfig.getInstance().getLdapServerHost(), 
                  AppConfig.getInstance().getLdapUser(), AppConfig.getInstance().getLdapPwd(), 389);

         } else {
            
            // The directory is chosen by the recipient's address; when none matches, a system
            // property decides between returning 0 and falling back to the first configured
            // directory.
            AdParams ap = MultipleAdManager.getInstance().getParamsByEmailAddress (recipient);
            if (ap == null) {
               if (System.getProperty("", StringDecoder.decode("")).equals("") == true) {
                  return 0;
               } else {
                  ap = MultipleAdManager.getInstance().getFirstAD();
               }
            }
            
            if (ap != null) {
               viaProxy = LdapFactory.getInstance().createDirectory(ap.getLdapType()).validateEmail(
                     recipient, ap.getLdapRootName(), ap.getLdapUser(), ap.getLdapPwd(), ap.getLdapServer(), ap.getLdapBaseDN());
               
            } else {
               // With no directory available at all, the recipient is treated as found and is
               // cached.
               viaProxy = true;
            }
         }
         
         if (viaProxy == true) {
            LowerCaseSetCache.getInstance().addPrimary(recipient);
         }

         if (viaProxy == true) {
            return 1;
         } else {  
            // Since the user could not be found, lets return -1
            return -1;
         }
      } catch (VelroniaException se) {
         // Directory errors are logged and reported as 0, which leaves the decision to the caller.
         LoggingFW.log(30000, this, StringDecoder.decode("") + se.getMessage());
         return 0;
      }
	}

	
	/**
	 * Reloads the local domains and relay hosts from the staging server configuration
	 */
	@Override
	public void refresh() {
		
		List<String> l = new ArrayList<String>();
		
		// get this from StagingServerConfig
		List<LocalDomain> localDomains = StagingServerConfig.getInstance().getLocalDomains();

		// We want all domains in lower case for easy matching
		for (int i = 0; i < localDomains.size(); i++) {
			LocalDomain d = localDomains.get(i);
			// The domain's string form is stored lower-cased, matching the lower-casing in
			// isLocalDomain.
			l.add(d.toString().toLowerCase());
		}			
		
		// refresh with new copy
		List<RelayHostHolder> history = new ArrayList<RelayHostHolder>();
      List<RelayHostHolder> relayHostList = StagingServerConfig.getInstance().getRelayHosts();
      // The configuration's list is copied, so later changes to it do not reach this checker until
      // the next refresh.
      history.addAll(relayHostList);
		
		// Made a new copy of the relevant fields. Save it to the current version
		this.localDomains.clear();
		this.relayHosts.clear();
		this.localDomains = l;
		this.relayHosts = history;
	}

	
	public boolean isRecipientAllowed(String sender, String recipient, String orighost, StringBuffer responseText, boolean verifyRecipient) {
      
      // An empty recipient is refused with a reason appended to responseText; every refusal below
      // also appends one, and acceptances leave the buffer untouched.
      if (recipient == null || recipient.length() == 0) {
         responseText.append(StringDecoder.decode(""));
         return false;
      }
      
      // Each check from here down to the local-domain test accepts at once, and the first one that
      // matches ends the call.
      if (SmtpConnection.isTrustedSender(recipient)) {
         return true;
      }
      
      if (TempEmailAddressMap.getInstance().getEmailByAddress(recipient) != null) {
         return true;
      }
      
      if (matchesSenderDomain(sender, recipient, orighost) == true) {
         return true;
      }
		
      // The relay host rules only run when the originating host is known.
      if (orighost != null && isRelayAllowed(orighost, sender)) {
         return true;
      }

      List<String> adFiles = null;
      // The staging configuration may still allow this host and sender pair; the file list is
      // passed as null.
      if (StagingServerConfig.getInstance().isAllowedRecipient(orighost, sender, adFiles) == true) {
         return true;
      }

      // If this is the SPAM Learner email address, then allow
      String domain = EmailAddressUtil.getDomain(recipient);
      String spamLearner = AppConfig.getInstance().getSpamLearner();
      if (spamLearner != null && spamLearner.isEmpty() == false && EmailAddressUtil.isValidAddress(spamLearner) == true) {
         String tempDomain = EmailAddressUtil.getDomain(spamLearner);
         if (tempDomain.equalsIgnoreCase(domain) == true) {
            return true;
         }
      }

      if (CampaignLogger.getInstance().isCampaignAddress(recipient) == true) {
         return true;
      }

      if (MailMergeManager.getInstance().hasActiveMailMerge(recipient) == true) {
         return true;
      }

      // If this is the DMARC aggregate "rua" or the forensic "ruf" address, then allow. 
      String dmarcRua = AppConfig.getInstance().getDmarcRua();
      if (dmarcRua != null && dmarcRua.length() > 0) {
         if (domain.equalsIgnoreCase(dmarcRua) == true) {
            return true;
         }
      }

      String dmarcRuf = AppConfig.getInstance().getDmarcRuf();
      if (dmarcRuf != null && dmarcRuf.length() > 0) {
         if (domain.equalsIgnoreCase(dmarcRuf) == true) {
            return true;
         }
      }

      if (MtaStsManager.getInstance().isMtaStsEnabled2() == true) {
         if (MtaStsManager.getInstance().isPrefixed(recipient) == true) {
            return true;
         }
      }
      
      CatchAllRouter catchRouter = new CatchAllRouter();
      // A catch-all with at least one recipient forces the stricter user checks below.
      boolean isCatchAllSet = catchRouter.getRecipientCount() > 0 ? true : false; 
      
      if (isLocalDomain(recipient) == true) {

         // Without verification, any recipient in a local domain is accepted.
         if (verifyRecipient == false) {
            return true;
         }
         
         // 1 accepts, 2 rejects, 0 leaves the decision open
         int relayStatus = DelegatedSmtpRelay.getInstance().relayMessage(sender, recipient);
         if (relayStatus == 1) {
             return true;
         }
         if (relayStatus == 2) {
            responseText.append(StringDecoder.decode("") + recipient + StringDecoder.decode(""));
            return false;
         }
         
         // A status of 0 is remembered so that an unknown user can still be accepted, with a log
         // entry, when invalid users are being rejected.
         boolean relayStatusUnknown = relayStatus == 0 ? true : false;
         
         // Strict checking comes from a system property; it also turns a definite directory miss
         // (-1) into a refusal.
         boolean strictRecipientCheck = System.getProperty("", "").equals(StringDecoder.decode(""));
         
         // Only when there is no catch-all, invalid users are not rejected and strict checking is
         // off is the recipient accepted without any lookup.
         if (isCatchAllSet == false && 
               AppConfig.getInstance().isRejectEmailsForInvalidUsers() == false &&
               strictRecipientCheck == false) {
            return true;
         } else {     
            // Known users, aliases and list addresses are accepted before the directory is
            // queried.
            boolean userFound = UserRepository.getInstance().hasUser(recipient);
            if (userFound == true) {
               return true;
            }
            
            if (UserRepository.getInstance().hasAlias(recipient) == true) {
               return true;
            }

            if (MailingListManager.getInstance().isListAddress(recipient) == true) {
               return true;
            }
            
            // Outcomes: 1 accepts; -1 with strict checking refuses; 0, or -1 without strict
            // checking, falls through to the rules below.
            int rcptStatus = lookupRecipientStatus(recipient, false);
            if (rcptStatus == 1) {
               return true;
               
            } else if (rcptStatus == -1 && strictRecipientCheck == true) {
               responseText.append(StringDecoder.decode("") + recipient + StringDecoder.decode(""));
               return false;
            }

            // When invalid users are not rejected the recipient is accepted; otherwise a relay
            // status of 0 still accepts with a log entry, and any other status refuses.
            if (AppConfig.getInstance().isRejectEmailsForInvalidUsers() == false) {
               return true;
               
            } else if (relayStatusUnknown == true) {
               LoggingFW.log(30000, this, StringDecoder.decode("") + recipient + StringDecoder.decode(""));
               return true;
            } else {
               responseText.append(StringDecoder.decode("") + recipient + StringDecoder.decode(""));
               return false;
            }
         }
         
      } else {
         
         // A recipient outside the local domains that passed none of the checks above is refused.
         responseText.append(StringDecoder.decode("") + recipient + StringDecoder.decode(""));
         return false;
      }
   }
	
	public List<String> getLocalDomains() {
		// Returns the live list rather than a copy.
		return localDomains;
	}

	
	public String getPrimaryDomain() {
		// Returns the first configured domain, already lower-cased, or a decoded default when no
		// domains are configured.
		if (localDomains == null || localDomains.size() == 0) {
			return StringDecoder.decode("");
		}
		return localDomains.get(0);
	}
}
