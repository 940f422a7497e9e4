/*
 * Saves a mail-filter profile held in EngineSettings as XML and loads it back, working through the
 * inherited DOM document field. For loading, matches picks a file and calls
 * loadConfigWithFallback, which tries the profile file, then a dated backup archive, then the
 * default file. It then calls readProfile, which copies the scalars and then each filter or list
 * section into the settings; loadProfileFromString does the same from a string. For saving,
 * writeProfile builds a fresh tree that appliesTo writes to the profile file, or
 * exportProfileToString to a string. Paired readers and writers share tag names through the key
 * constants.
 */
package com.velronia.xeams.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.ZipUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlDocumentHelper;
import com.velronia.commons.util.xml.XmlPrinter;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.rulesengine.AttachmentFilter;
import com.velronia.xeams.rulesengine.BlacklistServer;
import com.velronia.xeams.rulesengine.BodyFilter;
import com.velronia.xeams.rulesengine.ContentFilterRule;
import com.velronia.xeams.rulesengine.CountryFilter;
import com.velronia.xeams.rulesengine.EngineSettings;
import com.velronia.xeams.rulesengine.ForwarderHolderImpl;
import com.velronia.xeams.rulesengine.HeaderFilter;
import com.velronia.xeams.rulesengine.LanguageFilter;
import com.velronia.xeams.rulesengine.MailRuleActionHandler;
import com.velronia.xeams.rulesengine.MatchFilter;
import com.velronia.xeams.rulesengine.SubjectFilter;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Converts the filter profile settings, including blacklists and whitelists, into XML and vice
 * versa, using DOM.
 */
public class FilterProfileXmlStore extends XmlDocumentHelper implements RuleFilter {
		private static final String bypassSenderFilterKey = "bypassSenderFilterIfMatchesReceipient";
		/**
		 * Shared tag for the numeric weight or score of every filter kind: search filters, RBL
		 * servers, custom, country and language filters all read and write it under this name.
		 */
		private static final String weightKey = "weight";
		private static final String bulkScoreThresholdKey = "bulkScoreThreshold";
		private static final String trustedIPsKey = "trustedIPs";
		private static final String externalBodySnippetKey = "externalBodySnippet";
		private static final String possibleThresholdKey = "possibleThreshold";
		private static final String domainWeightKey = "domainWeight";
		/**
		 * File used by matches when the profile's own file is absent and the settings are not
		 * inherited; loadConfigWithFallback also parses it as the last resort when neither the
		 * profile file nor a backup could be read.
		 */
		private static final String defaultConfigFile = AppConfig.getConfigPath() + unnamed.h.k( "" );
		/**
		 * Path stem that profileFilePath extends with the numeric id and ".xml"; it is public, so
		 * any caller can build the same per-profile names.
		 */
		public static final String configFilePrefix = AppConfig.getConfigPath() + unnamed.h.k( "" );
		private static final String scoreThresholdKey = "scoreThreshold";
		private static final String footerEnabledStagingKey = "footerEnabledStaging";
		private static final String inheritedKey = "inherited";
		private static final String contentWeightKey = "contentWeight";
		private static final String footerHostForMarkMessagesKey = "footerHostForMarkMessages";
		private static final String blackListedDomainsKey = "blackListedDomains";
		private static final String bayesianInterestedWordKey = "bayesianInterestedWord";
		private static final String footerEnabledProxyKey = "footerEnabledProxy";
		private static final String bayesianAutoShrinkWordCountKey = "bayesianAutoShrinkWordCount";
		/**
		 * One tag reused for different properties: a search filter's kind, an RBL server's lookup
		 * mode, and the origin of custom and country filters. The readers give each of them a
		 * fallback of 1.
		 */
		private static final String originKey = "origin";
		private static final String attachmentFiltersKey = "attachmentFilters";
		private static final String outboundLearnerAddressKey = "outboundLearnerAddress";
		private static final String footerSkipForNonAuthUsersKey = "footerSkipForNonAuthUsers";
		private static final String dkimScoreKey = "dkimScore";
		private static final String bypassAuthenticatedUsersKey = "bypassAuthenticatedUsers";
		private static final String spfErrorScoreKey = "spfErrorScore";
		private static final String bayesianAutoShrinkOccurrenceCountKey = "bayesianAutoShrinkOccurrenceCount";
		private static final String bodyFiltersKey = "bodyFilters";
		private static final String bayesianAutoShrinkEnabledKey = "bayesianAutoShrinkEnabled";
		private static final String footerMessageForMarkMessagesKey = "footerMessageForMarkMessages";
		private static final String autoLearnSenderKey = "autoLearnSender";
		private static final String spfNoneScoreKey = "spfNoneScore";
		private static final String bayesianMinStringLengthKey = "bayesianMinStringLength";
		private static final String languageKey = "language";
		private static final String bayesianStatusKey = "bayesianStatus";
		private static final String bayesianLearningCurveKey = "bayesianLearningCurve";
		private static final String languageFiltersKey = "languageFilters";
		private static final String maxEmailSizeKey = "maxEmailSize";
		private static final String bulkScoreKey = "bulkScore";
		private static final String dmarcScoreRejectKey = "dmarcScoreReject";
		private static final String bayesianMaxRepeatKey = "bayesianMaxRepeat";
		private static final String recipientKey = "recipient";
		/**
		 * Used both for a country filter's code and, in readForwarder and writeForwarder, for a
		 * forwarder's message type, so what the element means depends on the section that encloses
		 * it.
		 */
		private static final String countryCodeKey = "countryCode";
		private static final String bypassRelayedKey = "bypassRelayed";
		private static final String eventSinkClassNameKey = "eventSinkClassName";
		private static final String dkimMissingKey = "dkimMissing";
		private static final String profileVersionKey = "profileVersion";
		private static final String rblServersKey = "rblServers";
		private static final String userBuddyEnemyListEnabledKey = "userBuddyEnemyListEnabled";
		private static final String maxEmailSizeActionKey = "maxEmailSizeAction";
		private static final String dmarcScoreQuarantineKey = "dmarcScoreQuarantine";
		private static final String useFooterToMarkMessageKey = "useFooterToMarkMessage";
		private static final String sandboxMinScoreKey = "sandboxMinScore";
		/**
		 * Chosen by matches instead of the default file when the profile's own file is missing and
		 * the settings report isInherited().
		 */
		private static final String fallbackConfigFile = AppConfig.getConfigPath() + unnamed.h.k( "" );
		private static final String sandboxIgnoreTrustedKey = "sandboxIgnoreTrusted";
		private static final String customFiltersKey = "customFilters";
		private static final String spfPassScoreKey = "spfPassScore";
		private static final String bayesianMaxStringLengthKey = "bayesianMaxStringLength";
		private static final String attConvScoreKey = "attConvScore";
		private static final String countryFiltersKey = "countryFilters";
		private static final String headerFiltersKey = "headerFilters";
		private static final String spfTrustedPassScoreKey = "spfTrustedPassScore";
		private static final String whiteListedIPsKey = "whiteListedIPs";
		/**
		 * The tag text is what existing profile files contain. readProfile and writeProfile both
		 * use this constant, so editing its spelling would make previously saved bypass thresholds
		 * load as the fallback -5000.
		 */
		private static final String bypassThresholdKey = "bypassThreashold";
		private static final String spfUnknownScoreKey = "spfUnknownScore";
		private static final String filteringEnabledKey = "filteringEnabled";
		private static final String sandboxEnabledKey = "sandboxEnabled";
		private static final String footerMessageKey = "footerMessage";
		private static final String actionsKey = "actions";
		private static final String forwardersKey = "forwarders";
		private static final String spfNeutralScoreKey = "spfNeutralScore";
		private static final String bulkCountKey = "bulkCount";
		private static final String ipWeightKey = "ipWeight";
		private static final String forwardToKey = "forwardTo";
		private static final String dmarcScoreNoneKey = "dmarcScoreNone";
		private static final String bayesianScoreKey = "bayesianScore";
		private static final String deletionThresholdKey = "deletionThreshold";
		private static final String senderFiltersKey = "senderFilters";
		private static final String bayesianGraduationCurveKey = "bayesianGraduationCurve";
		private static final String subjectFiltersKey = "subjectFilters";
		private static final String senderHistoryScoreKey = "senderHistoryScore";
		private static final String allIPKey = "allIP";
		private static final String dmarcEnabledKey = "dmarcEnabled";
		private static final String spfFailScoreKey = "spfFailScore";
		private static final String spfEnabledKey = "spfEnabled";
		/**
		 * Set to true by matches when the profile-specific file does not exist. isActive reports
		 * it, and nothing in this class sets it back to false, so an instance that once fell back
		 * keeps answering true.
		 */
		private boolean usingDefaultConfig;
		private static final String userBuddyEnemyScoreKey = "userBuddyEnemyScore";
		private static final String invertedCountryScoreKey = "invertedCountryScore";
		private static final String footerSkipForLocalDomainsKey = "footerSkipForLocalDomains";
		private static final String spfSoftfailScoreKey = "spfSoftfailScore";
		private static final String whiteBlackListScoreKey = "whiteBlackListScore";
		private static final String externalSubjectTagKey = "externalSubjectTag";
		private static final String blackListedIPsKey = "blackListedIPs";
		private static final String configFlagsKey = "configFlags";
		private static final String percentageKey = "percentage";
		
		/**
		 * Builds the per-profile file name by appending the id and ".xml" to configFilePrefix; for
		 * id 12 the result is configFilePrefix + "12.xml". matches and appliesTo both go through
		 * it, so loading and saving agree on one path per profile.
		 */
		public static String profileFilePath( final int profileId ) {
			return new StringBuilder( configFilePrefix).append( profileId ).append( ".xml" ).toString();
		}
		
		/**
		 * Fills an RBL server from the child elements of one list entry. Only the weight is
		 * guarded: a non-numeric weight is logged and yields false, so readProfile skips that
		 * server. A malformed lookup mode or timestamp throws NumberFormatException out of this
		 * method. readProfile calls it outside its try block, so that exception reaches
		 * readProfile's caller.
		 */
		public boolean readRblServer( final BlacklistServer blkListServ, final Node xmlNode ) {
			try {
				int score = Integer.parseInt( getEmbeddedNodeValue( xmlNode, weightKey ) );
				blkListServ.setScore( score );
			} catch ( NumberFormatException ex ) {
				LoggingFW.log( 40000, this, ex.getMessage(), ex );
				return false;
			}
			blkListServ.setDescription( getEmbeddedNodeValue( xmlNode, unnamed.h.k( "" ) ) );
			blkListServ.setDomain( getEmbeddedNodeValue( xmlNode, "domain" ) );
			// Boolean properties are matched case-insensitively against a constant; any other text
			// makes the property false.
			blkListServ.setEnabled( getEmbeddedNodeValue( xmlNode, "enabled" ).equalsIgnoreCase( unnamed.h.k( "" ) ) );
			blkListServ.setFirstIPOnly( getEmbeddedNodeValue( xmlNode, unnamed.h.k( "" ) ).equalsIgnoreCase( unnamed.h.k( "" ) ) );
			blkListServ.setFullName( getEmbeddedNodeValue( xmlNode, "fullName" ) );
			blkListServ.setIpReversed( getEmbeddedNodeValue( xmlNode, unnamed.h.k( "" ) ).equalsIgnoreCase( unnamed.h.k( "" ) ) );
			blkListServ.setLookupUrl( getEmbeddedNodeValue( xmlNode, unnamed.h.k( "" ) ) );
			blkListServ.setMsgIfFound( getEmbeddedNodeValue( xmlNode, unnamed.h.k( "" ) ) );
			blkListServ.setResultIfBlackListed( getEmbeddedNodeValue( xmlNode, unnamed.h.k( "" ) ) );
			blkListServ.setShortName( getEmbeddedNodeValue( xmlNode, unnamed.h.k( "" ) ) );
			blkListServ.setSiteUrl( getEmbeddedNodeValue( xmlNode, unnamed.h.k( "" ) ) );
			// The lookup mode is read from the shared origin tag with "1" passed as the fallback
			// text; a value that is present but not numeric still throws.
			blkListServ.setLookupMode( Integer.parseInt( getEmbeddedNodeValue( xmlNode, originKey, "1" ) ) );
			// The fallback timestamp is the current time in milliseconds. It is turned into text
			// with + "" so it can go through the same Long.parseLong as a stored value.
			blkListServ.setTimestamp( Long.parseLong( getEmbeddedNodeValue( xmlNode, unnamed.h.k( "" ), System.currentTimeMillis() + "" ) ) );
			return true;
		}

		/**
		 * Loads the profile file for engineSettings.getProfileId() into the document and copies it
		 * into the settings. A backup restore is attempted first. If the profile file still does
		 * not exist, the default file is used, or the fallback file for inherited settings, and
		 * usingDefaultConfig is set. Returns false when no file could be parsed or when
		 * readProfile rejects a scalar value.
		 */
		@Override
		public boolean matches( final EngineSettings engineSettings ) {
			String fileName = profileFilePath( engineSettings.getProfileId() );
			LoggingFW.log( 10000, this, unnamed.h.k( "" ) + fileName );
			// Called before the existence check below, so that check sees the file system as this
			// call leaves it.
			restoreLastBackup( fileName );
			if ( !new File( fileName ).exists() ) {
				// The default file comes first; the inherited check below may swap it for the
				// fallback file, and usingDefaultConfig is set in either case.
				fileName = defaultConfigFile;
				usingDefaultConfig = true;

				if ( engineSettings.isInherited() ) {
					fileName = fallbackConfigFile;
				}

				// If neither the profile file nor the chosen substitute exists, an error is logged
				// and the whole process ends with exit status 0, so no caller regains control.
				if ( !new File( fileName ).exists() ) {
					LoggingFW.log( 50000, this,
					               unnamed.h.k( "" ) );
					System.exit( 0 );
				}
			}
			// A parse failure goes through the backup and default chain in loadConfigWithFallback.
			// False is returned here without touching the settings only if that whole chain fails.
			if ( !loadConfigWithFallback( engineSettings, fileName ) ) {
				return false;
			}
			return readProfile( engineSettings );
		}

		/**
		 * Parses an XML profile held in a string, in the form exportProfileToString produces, and
		 * copies it into settings. Unlike matches there is no backup or default fallback: a parse
		 * failure returns false and readProfile is never called, so settings stay as they were.
		 */
		public boolean loadProfileFromString( final EngineSettings settings, final String profile ) {
			// TGlob.strToInputStream wraps the string in a stream for readConfig, and the result
			// of that parse alone decides whether readProfile runs.
			final boolean rc = readConfig( TGlob.strToInputStream( profile ) );
			if ( rc ) {
				return readProfile( settings );
			}
			return false;
		}

		/**
		 * Reports the usingDefaultConfig flag, so it is true only after matches has had to
		 * substitute the default or fallback file for this instance.
		 */
		@Override
		public boolean isActive() {
			return usingDefaultConfig;
		}

		/**
		 * Attachment filters have no extra fields, so this only delegates to the shared
		 * search-filter reader and returns its result.
		 */
		public boolean readAttachmentFilter( final AttachmentFilter attachmentFilter, final Node xmlNode ) {
			return readSearchFilterFields( attachmentFilter, xmlNode );
		}

		/**
		 * Subject filters carry only the shared search-filter elements, so nothing is written
		 * before them.
		 */
		private boolean writeSubjectFilter( final SubjectFilter subjectFilter, final Node xmlNode ) {
			return writeSearchFilterFields( subjectFilter, xmlNode );
		}

		/**
		 * Reads the header type before the shared fields. A non-numeric header type throws
		 * NumberFormatException, which neither this method nor readProfile's header loop catches,
		 * so the load stops part-way.
		 */
		public boolean readHeaderFilter( final HeaderFilter headerFilter, final Node node ) {
			final int i = Integer.parseInt( getEmbeddedNodeValue( node, unnamed.h.k( "" ) ) );
			headerFilter.setHeaderType( i );
			return readSearchFilterFields( headerFilter, node );
		}

		/**
		 * Writes language, weight and percentage as child elements, each after a depth-3
		 * whitespace node. It ends with a depth-2 node so the entry's closing tag lines up one
		 * level out. readLanguageFilter looks up the same three tags.
		 */
		private boolean writeLanguageFilter( final LanguageFilter languageFilter, final Node xmlNode ) {
			Element language = document.createElement( languageKey );
			// The + "" turns a null language into the text "null", which readLanguageFilter would
			// load back as that literal string.
			Text languageText = document.createTextNode( languageFilter.getLanguage() + "" );
			language.appendChild( languageText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( language );

			Element score = document.createElement( weightKey );
			Text scoreText = document.createTextNode( languageFilter.getScore() + "" );
			score.appendChild( scoreText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( score );

			Element percentage = document.createElement( percentageKey );
			Text percentageText = document.createTextNode( languageFilter.getPercentage() + "" );
			percentage.appendChild( percentageText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( percentage );	
			
			xmlNode.appendChild( extraPadding( 2 ) );
			return true;
		}

		/**
		 * Emits one actions element with three action children. Each child carries a type
		 * attribute, the action code in value and the forward address in forwardTo. readProfile
		 * dispatches on the type attribute rather than on position, so the order of the children
		 * here does not matter to it.
		 */
		private void writeActions( final EngineSettings ruleSettings, final Node xmlNode ) throws DOMException {
			Node actions = document.createElement( actionsKey );
			MailRuleActionHandler actionHandler = ruleSettings.getActions();

			Element actionGood = document.createElement( "action" );
			actionGood.setAttribute( "type", unnamed.h.k( "" ) );
			// The int action code is stored as decimal text. readProfile parses it back with
			// Integer.parseInt and only logs, without stopping the load, when that fails.
			actionGood.setAttribute( "value", actionHandler.getGoodAction() + "" );
			actionGood.setAttribute( forwardToKey, actionHandler.getGoodForwardTo() );
			actions.appendChild( extraPadding( 2 ) );
			actions.appendChild( actionGood );

			Element actionSpam = document.createElement( "action" );
			actionSpam.setAttribute( "type", "" );
			actionSpam.setAttribute( "value", actionHandler.getSpamAction() + "" );
			actionSpam.setAttribute( forwardToKey, actionHandler.getSpamForwardTo() );
			actions.appendChild( extraPadding( 2 ) );
			actions.appendChild( actionSpam );

			Element actionPossible = document.createElement( "action" );
			actionPossible.setAttribute( "type", "" );
			actionPossible.setAttribute( "value", actionHandler.getPossibleAction() + "" );
			actionPossible.setAttribute( forwardToKey, actionHandler.getPossibleForwardTo() );
			actions.appendChild( extraPadding( 2 ) );
			actions.appendChild( actionPossible );

			actions.appendChild( extraPadding( 1 ) ); // So that when tag is closed it is aligned properly
			xmlNode.appendChild( extraPadding( 1 ) ); // To indent
			xmlNode.appendChild( actions );
			xmlNode.appendChild( extraPadding( 1 ) );

		}

		/**
		 * Builds a fresh document from settings and serialises it to a string rather than a file.
		 * The XmlPrinter encoding is a class-level setting, so it is switched to ISO-8859-1 for
		 * this serialisation. It is set again afterwards only if an encoding had been configured
		 * before. The writeProfile result is not checked; the string is returned whatever it
		 * reported.
		 */
		public String exportProfileToString( final EngineSettings settings ) {
			writeProfile( settings );
			String encoding = XmlPrinter.getEncoding();
			XmlPrinter.setEncoding( "ISO-8859-1" );
			final String profile = saveDocumentToString();
			// When the encoding was null or empty before the call, the printer is left on
			// ISO-8859-1 after it.
			if ( (encoding != null) && (encoding.length() > 0) ) {
				XmlPrinter.setEncoding( unnamed.h.k( "" ) );
			}
			return profile;
		}

		/**
		 * Reads the elements common to every content rule. operator and weight are required: text
		 * that is not an integer throws NumberFormatException to the caller. kind, timestamp and
		 * expiration date are optional, with fallbacks of 1, the current time and 0. The method
		 * returns true whenever it does not throw.
		 */
		private boolean readSearchFilterFields( final ContentFilterRule searchFilter, final Node xmlNode ) {
			// valueInHtml may have "<", ">", "&", or quote which were escaped when written
			final String valueInHtml = getEmbeddedNodeValue( xmlNode, "searchFor" );
			// Reverses the escapeHtml applied in writeSearchFilterFields; for example a stored "a
			// &lt; b" becomes "a < b" before it reaches setValue.
			final String valueInText = StringEscapeUtils.unescapeHtml( valueInHtml );

			// The operator is parsed before anything is stored, so a bad operator throws while the
			// rule still has neither operator nor value set.
			final int operator = Integer.parseInt( getEmbeddedNodeValue( xmlNode, "operator" ) );
			searchFilter.setOperator( operator );
			searchFilter.setValue( valueInText );

			// By the time the weight is parsed, operator and value are already stored. A bad
			// weight still throws, and since the callers add a filter only after this returns,
			// that partly filled rule is never registered.
			final int weight = Integer.parseInt( getEmbeddedNodeValue( xmlNode, weightKey ) );
			searchFilter.setWeight( weight );

			// An exact, case-sensitive comparison with a constant; any other text leaves matchCase
			// false. readBodyFilter may override this afterwards for operator 7.
			final boolean matchCase = getEmbeddedNodeValue( xmlNode, unnamed.h.k( "" ) ).equals( unnamed.h.k( "" ) );
			searchFilter.setMatchCase( matchCase );

			// The three optional values share one try. If the origin text is "x", parsing stops
			// before setKind, and the catch sets kind 1 and the current time. If only the
			// expiration date is malformed, the parsed kind and timestamp are replaced by 1 and
			// the current time. The catch never touches the expiration time, so it keeps the value
			// the rule object already had.
			try{
				final int kind = Integer.parseInt( getEmbeddedNodeValue( xmlNode, originKey, "1" ) );
				searchFilter.setKind( kind );
				final long timestamp = Long.parseLong( getEmbeddedNodeValue( xmlNode, unnamed.h.k( "" ), System.currentTimeMillis() + "" ) );
				searchFilter.setTimestamp( timestamp );
				// The fallback of 0 is also the value writeProfile treats as never expiring.
				final long expirationTime = Long.parseLong( getEmbeddedNodeValue( xmlNode, "expirationDate", "0" ) );
				searchFilter.setExpirationTime( expirationTime );
			}catch ( final NumberFormatException ex ){
				searchFilter.setKind( 1 );
				searchFilter.setTimestamp( System.currentTimeMillis() );
			}
			return true;
		}

		/**
		 * Recreates a plugin filter by loading the stored class name reflectively. It then applies
		 * enabled, weight, origin and last-modified and registers the filter under category 3.
		 * Class.newInstance needs an accessible no-argument constructor. A class that is not a
		 * CustomFilter, cannot be loaded or created, or has a non-numeric number yields false.
		 * Other exceptions, such as a runtime exception thrown by the constructor, propagate.
		 */
		private boolean readCustomFilter( final EngineSettings settings, final Node xmlNode ) {
			String clsName = getEmbeddedNodeValue( xmlNode, unnamed.h.k( "" ) );
			try {
				Object customFilter = Class.forName( clsName ).newInstance();
				if ( !( customFilter instanceof CustomFilter ) ) {
					return false;
				}
				CustomFilter cf = (CustomFilter)customFilter;
				String value = getEmbeddedNodeValue( xmlNode, "enabled" );
				// enabled is applied only when the lookup gave a value; otherwise the filter keeps
				// whatever its constructor set.
				if ( value != null ) {
					cf.setEnabled( value.equals( unnamed.h.k( "" ) ) );
				}
				// Weight falls back to "0" and origin to "1". Text that is present but not numeric
				// lands in the NumberFormatException handler, and the filter is dropped.
				int i = Integer.parseInt( getEmbeddedNodeValue( xmlNode, weightKey, "0" ) );
				cf.setWeight( i );
				i = Integer.parseInt( getEmbeddedNodeValue( xmlNode, originKey, "1" ) );
				cf.setOrigin( i );
				final long timestamp = Long.parseLong( getEmbeddedNodeValue( xmlNode, unnamed.h.k( "" ), System.currentTimeMillis() + "" ) );
				cf.setLastModified( timestamp );				
				// Added only after every parse has succeeded, so a failure part-way leaves no
				// half-configured filter in settings.
				settings.addFilter( 3, cf );
				return true;
			} catch ( InstantiationException ex ) {
				LoggingFW.log( 30000, this, unnamed.h.k( "" ) + ex.getMessage() );
			} catch ( IllegalAccessException ex ) {
				LoggingFW.log( 30000, this, unnamed.h.k( "" ) + ex.getMessage() );
			} catch ( ClassNotFoundException ex ) {
				LoggingFW.log( 30000, this, unnamed.h.k( "" ) + ex.getMessage() );
			} catch ( NumberFormatException ex ) {
				LoggingFW.log( 30000, this, unnamed.h.k( "" ) + ex.getMessage() );
			}
			return false;
		}

		/**
		 * Appends the shared content-rule elements in a fixed order: operator, searchFor, weight,
		 * origin, the match-case flag, the timestamp and expirationDate. Each comes after a
		 * depth-3 whitespace node, and a final depth-2 node closes the entry. writeBodyFilter,
		 * writeHeaderFilter and writeSenderFilter call it after adding their own element, so that
		 * element comes first inside an entry. Returns true unless the DOM throws.
		 */
		public boolean writeSearchFilterFields( final ContentFilterRule searchFilter, final Node xmlNode ) {
			Element operator = document.createElement( "operator" );
			Text operatorText = document.createTextNode( searchFilter.getOperator() + "" );
			operator.appendChild( operatorText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( operator );

			Element valueInHtml = document.createElement( "searchFor" );
			// the value may have "<", ">", "&", or quote, so it is stored HTML-escaped
			final String valueInText = StringEscapeUtils.escapeHtml( searchFilter.getValue() );
			Text value = document.createTextNode( valueInText );
			valueInHtml.appendChild( value );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( valueInHtml );

			Element weight = document.createElement( weightKey );
			Text weightText = document.createTextNode( searchFilter.getWeight() + "" );
			weight.appendChild( weightText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( weight );

			Element kind = document.createElement( originKey );
			Text kindText = document.createTextNode( searchFilter.getKind() + "" );
			kind.appendChild( kindText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( kind );
			
			Element matchCase = document.createElement( unnamed.h.k( "" ) );
			Text matchCaseText = document.createTextNode( searchFilter.isMatchCase() + "" );
			matchCase.appendChild( matchCaseText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( matchCase );
			
			Element timestamp = document.createElement( unnamed.h.k( "" ) );
			Text timestampText = document.createTextNode( searchFilter.getTimestamp() + "" );
			timestamp.appendChild( timestampText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( timestamp );

			// An expiration of 0 is written as "0". writeProfile only calls this for rules whose
			// expiration is 0 or less, or not yet past.
			Element expirationTime = document.createElement( "expirationDate" );
			Text expirationTimeText = document.createTextNode( searchFilter.getExpirationTime() + "" );
			expirationTime.appendChild( expirationTimeText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( expirationTime );		
			
			xmlNode.appendChild( extraPadding( 2 ) );
			
			return true;
		}
		
		/**
		 * Builds a language filter and registers it under category 15. percentage falls back to 0,
		 * but the weight is parsed strictly. A non-numeric weight throws NumberFormatException out
		 * through readProfile, ending the load part-way without adding this filter.
		 */
		private boolean readLanguageFilter( final EngineSettings settings, final Node xmlNode ) {
			LanguageFilter cf = new LanguageFilter();
			cf.setLanguage( getEmbeddedNodeValue( xmlNode, languageKey ) );
			cf.setPercentage( getEmbeddedNodeValueInt( xmlNode, percentageKey, 0 ) );
			int i = Integer.parseInt( getEmbeddedNodeValue( xmlNode, weightKey ) );
			cf.setScore( i );
			settings.addFilter( 15, cf );
			return true;
		}

		/**
		 * Copies the loaded document into settings in two phases. First come the scalar settings,
		 * inside one try: any integer that fails to parse is logged and returns false, leaving the
		 * settings already assigned in place. Then each list section is located and its element
		 * children become filters, list entries, forwarders or actions. Exceptions that escape the
		 * per-item readers are not caught here, apart from the action values.
		 */
		public boolean readProfile( final EngineSettings settings ) {
			try {
				// profileId is parsed strictly. A file whose id differs from the requested profile
				// is only logged, and it is still loaded.
				final int id = Integer.parseInt( getEmbeddedNodeValue( "profileId" ) );
				if ( id != settings.getProfileId() ) {
					LoggingFW.log( 30000, this, unnamed.h.k( "" ) + id + unnamed.h.k( "" ) + settings.getProfileId() );
				}
				// These five core weights and thresholds have no fallback: a non-numeric value
				// reaches the catch below and the load returns false.
				settings.setContentWeight( Integer.parseInt( getEmbeddedNodeValue( contentWeightKey ) ) );
				settings.setDomainWeight( Integer.parseInt( getEmbeddedNodeValue( domainWeightKey ) ) );
				settings.setIpWeight( Integer.parseInt( getEmbeddedNodeValue( ipWeightKey ) ) );
				settings.setPossibleThreshold( Integer.parseInt( getEmbeddedNodeValue( possibleThresholdKey ) ) );
				settings.setScoreThreshold( Integer.parseInt( getEmbeddedNodeValue( scoreThresholdKey ) ) );
				// From here on every integer or long is read through getEmbeddedNodeValueInt or
				// getEmbeddedNodeValueLong with a default passed alongside, for example 3000 for
				// deletionThreshold and 500 for userBuddyEnemyScore.
				settings.setProfileVersion( getEmbeddedNodeValueInt( profileVersionKey, 1 ) );
				// Flags read this way are true only when the text equals a constant exactly, and
				// false for any other text.
				settings.setBypassAuthenticatedUsers( getEmbeddedNodeValue( bypassAuthenticatedUsersKey ).equals( unnamed.h.k( "" ) ) );
				settings.setBypassRelayed( getEmbeddedNodeValue( bypassRelayedKey, unnamed.h.k( "" ) ).equals( unnamed.h.k( "" ) ) );
				// For this flag only the exact text "false" disables it, so "FALSE", "no" or any
				// other text counts as true. userBuddyEnemyListEnabled, dmarcEnabled, spfEnabled,
				// sandboxIgnoreTrusted and filteringEnabled use the same rule.
				settings.setBypassSenderFilterIfMatchesReceipient( !getEmbeddedNodeValue( bypassSenderFilterKey ).equals( "false" ) );
				settings.setDeletionThreshold( getEmbeddedNodeValueInt( deletionThresholdKey, 3000 ) );
				settings.setUserBuddyEnemyScore( getEmbeddedNodeValueInt( userBuddyEnemyScoreKey, 500 ) );
				settings.setUserBuddyEnemyListEnabled( !getEmbeddedNodeValue( userBuddyEnemyListEnabledKey ).equals( "false" ) );
				settings.setAttConvScore( getEmbeddedNodeValueInt( attConvScoreKey, -400 ) );
				// Read as a long; the default -1 has every bit set in two's complement.
				settings.setConfigFlags( getEmbeddedNodeValueLong( configFlagsKey, -1 ) );
				
				// In case someone messed up the settings with threshold being low
				if ( settings.getDeletionThreshold() <= 500 && System.getProperty( unnamed.h.k( "" ), "false" ).equals( "false" ) ) {
					LoggingFW.log( 30000, this,
					               unnamed.h.k( "" ) );
					// Example: a stored 400, or exactly 500, is replaced by 3000, while 501 is
					// kept. System.getProperty returns the "false" default when the property is
					// unset, so the override applies then. It is skipped only when the property
					// holds some other text.
					settings.setDeletionThreshold( 3000 );
				}
				 
				// The Bayesian tuning values each have their own default, for example 5
				// occurrences and 1,000,000 words for auto-shrink, string lengths from 3 to 25, a
				// learning curve of 5000 and a score of 70.
				settings.setBayesianAutoShrinkEnabled( getEmbeddedNodeValue( bayesianAutoShrinkEnabledKey ).equals( unnamed.h.k( "" ) ) );
				settings.setBayesianAutoShrinkOccurrenceCount( getEmbeddedNodeValueInt( bayesianAutoShrinkOccurrenceCountKey, 5 ) );
				settings.setBayesianAutoShrinkWordCount( getEmbeddedNodeValueInt( bayesianAutoShrinkWordCountKey, 1000000 ) );
				settings.setBayesianInterestedWord( getEmbeddedNodeValueInt( bayesianInterestedWordKey, 10 ) );
				settings.setBayesianLearningCurve( getEmbeddedNodeValueInt( bayesianLearningCurveKey, 5000 ) );
				settings.setBayesianGraduationCurve( getEmbeddedNodeValueInt( bayesianGraduationCurveKey, 50000 ) );
				settings.setBayesianMaxRepeat( getEmbeddedNodeValueInt( bayesianMaxRepeatKey, 2 ) );
				settings.setBayesianMaxStringLength( getEmbeddedNodeValueInt( bayesianMaxStringLengthKey, 25 ) );
				settings.setBayesianMinStringLength( getEmbeddedNodeValueInt( bayesianMinStringLengthKey, 3 ) );
				settings.setBayesianScore( getEmbeddedNodeValueInt( bayesianScoreKey, 70 ) );
				settings.setBayesianStatus( getEmbeddedNodeValueInt( bayesianStatusKey, 1 ) );
				settings.setMaxEmailSize( getEmbeddedNodeValueInt( maxEmailSizeKey, 1024000 ) );
				// The cast keeps only the low 8 bits, so values outside -128..127 wrap; a stored
				// 300 would become 44.
				settings.setMaxEmailSizeAction( (byte)getEmbeddedNodeValueInt( maxEmailSizeActionKey, 0 ) );
				
				settings.setWhiteBlackListScore( getEmbeddedNodeValueInt( whiteBlackListScoreKey, 200 ) );
				settings.setAutoLearnSender( getEmbeddedNodeValue( autoLearnSenderKey ).equals( unnamed.h.k( "" ) ) );
				settings.setBypassThreshold( getEmbeddedNodeValueInt( bypassThresholdKey, -5000 ) );
								
				settings.setOutboundLearnerAddress( getEmbeddedNodeValue( outboundLearnerAddressKey ) );
				
				// The element is checked for explicitly, and 80 is used when it is absent; the int
				// getter's default is also 80, so both routes give the same value.
				if ( isNodeFound( document.getDocumentElement(), invertedCountryScoreKey ) ) {
					settings.setInvertedCountryScore( getEmbeddedNodeValueInt( invertedCountryScoreKey, 80 ) );
				} else {
					settings.setInvertedCountryScore( 80 );
				}
				
				settings.setSenderHistoryScore( getEmbeddedNodeValueInt( senderHistoryScoreKey, 200 ) );
				settings.setDkimScore( getEmbeddedNodeValueInt( dkimScoreKey, 60 ) );
				settings.setDkimMissing( getEmbeddedNodeValueInt( dkimMissingKey, 60 ) );
				settings.setDmarcEnabled( !getEmbeddedNodeValue( dmarcEnabledKey ).equals( "false" ) );
				settings.setDmarcScoreNone( getEmbeddedNodeValueInt( dmarcScoreNoneKey, 0 ) );
				settings.setDmarcScoreQuarantine( getEmbeddedNodeValueInt( dmarcScoreQuarantineKey, 60 ) );
				settings.setDmarcScoreReject( getEmbeddedNodeValueInt( dmarcScoreRejectKey, 120 ) );
				
				// The SPF values live in nested objects reached through getSpfSettings() and
				// getScores(). Nothing in this method creates them, so the settings object must
				// already hold them.
				settings.getSpfSettings().setEnabled( !getEmbeddedNodeValue( spfEnabledKey ).equals( "false" ) );
				settings.getSpfSettings().getScores().setErrorScore( getEmbeddedNodeValueInt( spfErrorScoreKey, 50 ) );
				settings.getSpfSettings().getScores().setFailScore( getEmbeddedNodeValueInt( spfFailScoreKey, 200 ) );
				settings.getSpfSettings().getScores().setNeutralScore( getEmbeddedNodeValueInt( spfNeutralScoreKey, 0 ) );
				settings.getSpfSettings().getScores().setNoneScore( getEmbeddedNodeValueInt( spfNoneScoreKey, 0 ) );
				settings.getSpfSettings().getScores().setPassScore( getEmbeddedNodeValueInt( spfPassScoreKey, 0 ) );
				settings.getSpfSettings().getScores().setSoftfailScore( getEmbeddedNodeValueInt( spfSoftfailScoreKey, 40 ) );
				settings.getSpfSettings().getScores().setUnknownScore( getEmbeddedNodeValueInt( spfUnknownScoreKey, 0 ) );
				settings.getSpfSettings().getScores().setTrustedPassScore( getEmbeddedNodeValueInt( spfTrustedPassScoreKey, -200 ) );

				settings.setFooterEnabledProxy( getEmbeddedNodeValue( footerEnabledProxyKey ).equals( unnamed.h.k( "" ) ) );
				settings.setFooterEnabledStaging( getEmbeddedNodeValue( footerEnabledStagingKey ).equals( unnamed.h.k( "" ) ) );				
				settings.setFooterSkipForLocalDomains( getEmbeddedNodeValue( footerSkipForLocalDomainsKey ).equals( unnamed.h.k( "" ) ) );
				settings.setFooterSkipForNonAuthUsers( getEmbeddedNodeValue( footerSkipForNonAuthUsersKey ).equals( unnamed.h.k( "" ) ) );
				settings.setFooterMessage( getEmbeddedNodeValue( footerMessageKey ) );
				settings.setEventSinkClassName( getEmbeddedNodeValue( eventSinkClassNameKey ) );
				
				// Bulk detection defaults: count 5, score 60 and score threshold -50.
				settings.setBulkCount( getEmbeddedNodeValueInt( bulkCountKey, 5 ) );
				settings.setBulkScore( getEmbeddedNodeValueInt( bulkScoreKey, 60 ) );
				settings.setBulkScoreThreshold( getEmbeddedNodeValueInt( bulkScoreThresholdKey, -50 ) );
				settings.setUseFooterToMarkMessage( getEmbeddedNodeValue( useFooterToMarkMessageKey ).equals( unnamed.h.k( "" ) ) );
				settings.setFooterHostForMarkMessages( getEmbeddedNodeValue( footerHostForMarkMessagesKey ) );
				settings.setFooterMessageForMarkMessages( getEmbeddedNodeValue( footerMessageForMarkMessagesKey ) );
				settings.setExternalSubjectTag( getEmbeddedNodeValue( externalSubjectTagKey ) );
				settings.setExternalBodySnippet( getEmbeddedNodeValue( externalBodySnippetKey ) );
				
				settings.setSandboxEnabled( getEmbeddedNodeValue( sandboxEnabledKey ).equals( unnamed.h.k( "" ) ) );
				settings.setSandboxIgnoreTrusted( !getEmbeddedNodeValue( sandboxIgnoreTrustedKey ).equals( "false" ) );
				settings.setSandboxMinScore( getEmbeddedNodeValueInt( sandboxMinScoreKey, -50 ) );
				// inherited is taken from the file here, but matches consults isInherited() before
				// loading. The value settings held beforehand therefore decides which substitute
				// file is chosen, and this read affects later calls.
				settings.setInherited( getEmbeddedNodeValue( inheritedKey ).equals( unnamed.h.k( "" ) ) );
				
				settings.setFilteringEnabled( !getEmbeddedNodeValue( filteringEnabledKey ).equals( "false" ) );
			} catch ( NumberFormatException ex ) {
				LoggingFW.log( 40000, this, unnamed.h.k( "" ) );
				return false;
			}

			// Each section is found by tag name with a depth argument, 5 for these lists and 3 for
			// the later ones, passed to the inherited lookup. A missing section just adds nothing
			// for that kind.
			Node bodyFiltersNode = goDeepAndGetElementNode( bodyFiltersKey, 5 );
			if ( bodyFiltersNode != null ) {
				NodeList subNodes = bodyFiltersNode.getChildNodes();
				for ( int i = 0; i < subNodes.getLength(); i++ ) {
					Node subNode = subNodes.item( i );
					// Only element children count, which skips the whitespace nodes writeProfile
					// inserts for indentation.
					if ( subNode.getNodeType() == Node.ELEMENT_NODE ) {
						BodyFilter bodyFilter = new BodyFilter();
						if (readBodyFilter( bodyFilter, subNode ) ) {
							// Category numbers used with addFilter in this method: 1 attachment, 2
							// body, 3 custom, 4 header, 5 RBL, 6 sender, 7 subject, 8 trusted IP,
							// 14 country and 15 language. addEntry takes 10, 11 and 13 for
							// blacklisted IPs, blacklisted domains and whitelisted IPs.
							settings.addFilter( 2, bodyFilter );
							LoggingFW.log(10000, this, unnamed.h.k( "" ) + bodyFilter.getValue() + unnamed.h.k( "" ) + bodyFilter.getOperatorString() );
						}
					}
				}
			}

			Node rblServersNode = goDeepAndGetElementNode( rblServersKey, 5 );
			if ( rblServersNode != null ) {
				NodeList subNodes = rblServersNode.getChildNodes();
				for ( int i = 0; i < subNodes.getLength(); i++ ) {
					Node subNode = subNodes.item( i );
					if ( subNode.getNodeType() == Node.ELEMENT_NODE ) {
						BlacklistServer rblServer = new BlacklistServer();
						// Only servers whose weight parsed get this far, and of those a server
						// whose short name matches a constant, ignoring case, is not added.
						if ( readRblServer( rblServer, subNode ) ) {
							if ( !rblServer.getShortName().equalsIgnoreCase( unnamed.h.k( "" ) ) ) {
								settings.addFilter( 5, rblServer );
							}
						}
					}
				}
			}

			Node headerFiltersNode = goDeepAndGetElementNode( headerFiltersKey, 5 );
			if ( headerFiltersNode != null ) {
				NodeList subNodes = headerFiltersNode.getChildNodes();
				for ( int i = 0; i < subNodes.getLength(); i++ ) {
					Node subNode = subNodes.item( i );
					if ( subNode.getNodeType() == Node.ELEMENT_NODE ) {
						HeaderFilter hdrFilter = new HeaderFilter();
						if ( readHeaderFilter( hdrFilter, subNode ) ) {
							settings.addFilter( 4, hdrFilter );
						}
					}
				}
			}

			Node senderFiltersNode = goDeepAndGetElementNode( senderFiltersKey, 5 );
			if ( senderFiltersNode != null ) {
				NodeList subNodes = senderFiltersNode.getChildNodes();
				for ( int i = 0; i < subNodes.getLength(); i++ ) {
					Node subNode = subNodes.item( i );
					if ( subNode.getNodeType() == Node.ELEMENT_NODE ) {
						MatchFilter senderFilter = new MatchFilter();
						if ( readSenderFilter( senderFilter, subNode ) ) {
							settings.addFilter( 6, senderFilter );
						}
					}
				}
			}

			Node subjectFiltersNode = goDeepAndGetElementNode( subjectFiltersKey, 5 );
			if ( subjectFiltersNode != null ) {
				NodeList subNodes = subjectFiltersNode.getChildNodes();
				for ( int i = 0; i < subNodes.getLength(); i++ ) {
					Node subNode = subNodes.item( i );
					if ( subNode.getNodeType() == Node.ELEMENT_NODE ) {
						SubjectFilter subFilter = new SubjectFilter();
						if ( readSubjectFilter( subFilter, subNode ) ) {
							settings.addFilter( 7, subFilter );
						}
					}
				}
			}

			Node attachmentFiltersNode = goDeepAndGetElementNode( attachmentFiltersKey, 5 );
			if ( attachmentFiltersNode != null ) {
				NodeList subNodes = attachmentFiltersNode.getChildNodes();
				for ( int i = 0; i < subNodes.getLength(); i++ ) {
					Node subNode = subNodes.item( i );
					if ( subNode.getNodeType() == Node.ELEMENT_NODE ) {
						AttachmentFilter attFilter = new AttachmentFilter();
						if ( readAttachmentFilter( attFilter, subNode ) ) {
							settings.addFilter( 1, attFilter );
						}
					}
				}
			}

			Node blackListedDomainsNode = goDeepAndGetElementNode( blackListedDomainsKey, 5 );
			if ( blackListedDomainsNode != null ) {
				NodeList subNodes = blackListedDomainsNode.getChildNodes();
				for ( int i = 0; i < subNodes.getLength(); i++ ) {
					Node subNode = subNodes.item( i );
					if ( subNode.getNodeType() == Node.ELEMENT_NODE ) {
						String text = getEmbeddedNodeValue( subNode );
						settings.addEntry( 11, text );
					}
				}
			}

			Node blackListedIPsNode = goDeepAndGetElementNode( blackListedIPsKey, 5 );
			if ( blackListedIPsNode != null ) {
				NodeList subNodes = blackListedIPsNode.getChildNodes();
				for ( int i = 0; i < subNodes.getLength(); i++ ) {
					Node subNode = subNodes.item( i );
					if ( subNode.getNodeType() == Node.ELEMENT_NODE ) {
						String text = getEmbeddedNodeValue( subNode );
						settings.addEntry( 10, text );
					}
				}
			}

			Node whiteListedIPsNode = goDeepAndGetElementNode( whiteListedIPsKey, 5 );
			if ( whiteListedIPsNode != null ) {
				NodeList subNodes = whiteListedIPsNode.getChildNodes();
				for ( int i = 0; i < subNodes.getLength(); i++ ) {
					Node subNode = subNodes.item( i );
					if ( subNode.getNodeType() == Node.ELEMENT_NODE ) {
						String text = getEmbeddedNodeValue( subNode );
						settings.addEntry( 13, text );
					}
				}
			}

			Node trustedIPsNode = goDeepAndGetElementNode( trustedIPsKey, 5 );
			if ( trustedIPsNode != null ) {
				NodeList subNodes = trustedIPsNode.getChildNodes();
				for ( int i = 0; i < subNodes.getLength(); i++ ) {
					Node subNode = subNodes.item( i );
					if ( subNode.getNodeType() == Node.ELEMENT_NODE ) {
						String text = getEmbeddedNodeValue( subNode );
						// Casting to Object makes the compiler pick an addFilter overload that
						// accepts Object rather than one more specific to String.
						settings.addFilter( 8, (Object) text );
					}
				}
			}

			// The later sections use depth 3 in the lookup and also guard against a null child
			// list.
			Node countryFiltersNode = goDeepAndGetElementNode( countryFiltersKey, 3 );
			if ( countryFiltersNode != null ) {
				NodeList subNodes = countryFiltersNode.getChildNodes();
				if ( subNodes != null ) {
					for ( int i = 0; i < subNodes.getLength(); i++ ) {
						Node subNode = subNodes.item( i );
						if ( subNode.getNodeType() == Node.ELEMENT_NODE ) {
							// The return value is ignored. A non-numeric weight throws out of
							// readProfile, because readCountryFilter catches only the origin
							// parse.
							readCountryFilter( settings, subNode );
						}
					}
				}
			}

			// read language filters
			Node languageFiltersNode = goDeepAndGetElementNode( languageFiltersKey, 3 );
			if ( languageFiltersNode != null ) {
				NodeList subNodes = languageFiltersNode.getChildNodes();
				if ( subNodes != null ) {
					for ( int i = 0; i < subNodes.getLength(); i++ ) {
						Node subNode = subNodes.item( i );
						if ( subNode.getNodeType() == Node.ELEMENT_NODE ) {
							readLanguageFilter( settings, subNode );
						}
					}
				}
			}

			// read forwarders
			Node forwardersNode = goDeepAndGetElementNode( forwardersKey, 3 );
			if ( forwardersNode != null ) {
				NodeList subNodes = forwardersNode.getChildNodes();
				if ( subNodes != null ) {
					for ( int i = 0; i < subNodes.getLength(); i++ ) {
						Node subNode = subNodes.item( i );
						if ( subNode.getNodeType() == Node.ELEMENT_NODE ) {
							// readForwarder appends straight to settings.getForwarders() rather
							// than going through addFilter.
							readForwarder( settings, subNode );
						}
					}
				}
			}

			// read custom filters
			Node customFiltersNode = goDeepAndGetElementNode( customFiltersKey, 3 );
			if ( customFiltersNode != null ) {
				NodeList subNodes = customFiltersNode.getChildNodes();
				if ( subNodes != null ) {
					for ( int i = 0; i < subNodes.getLength(); i++ ) {
						Node subNode = subNodes.item( i );
						if ( subNode.getNodeType() == Node.ELEMENT_NODE ) {
							// readCustomFilter logs class and number problems itself and returns
							// false, so one bad plugin entry does not stop the remaining entries
							// or the actions section.
							readCustomFilter( settings, subNode );
						}
					}
				}
			}

			Node actionsNode = goDeepAndGetElementNode( actionsKey, 3 );
			if ( actionsNode != null ) {
				NodeList subNodes = actionsNode.getChildNodes();
				if ( subNodes != null ) {
					// Only the action types found in the file are set; any other type keeps the
					// handler's current value.
					MailRuleActionHandler mh = settings.getActions();
					for ( int i = 0; i < subNodes.getLength(); i++ ) {
						Node subNode = subNodes.item( i );
						if ( subNode.getNodeType() == Node.ELEMENT_NODE ) {
							// The cast holds because only element children reach this point.
							Element ele = (Element)subNode;
							String type = ele.getAttribute( "type" );
							if ( type != null ) {
								// Each action has its own try, so a bad value attribute is logged
								// and the other actions still load. Element.getAttribute returns
								// an empty string for a missing attribute, which Integer.parseInt
								// rejects into this handler.
								try {
									if ( type.equalsIgnoreCase( unnamed.h.k( "" ) ) ) {	
										mh.setGoodAction( Integer.parseInt( ele.getAttribute( "value" ) ));
										mh.setGoodForwardTo( ele.getAttribute( forwardToKey ) );
									} else if ( type.equalsIgnoreCase( "" ) ) {
										mh.setPossibleAction( Integer.parseInt( ele.getAttribute( "value" ) ));
										mh.setPossibleForwardTo( ele.getAttribute( forwardToKey ) );
									} else if ( type.equalsIgnoreCase( "" ) ) {
										mh.setSpamAction( Integer.parseInt( ele.getAttribute( "value" ) ));
										mh.setSpamForwardTo( ele.getAttribute( forwardToKey ) );
									}
								} catch (NumberFormatException ex) {
									LoggingFW.log( 40000, this, unnamed.h.k( "" ) + ex.getMessage() );
								}
							}
						}
					}
				}
			}
			// Reached whenever the scalar phase succeeded and no per-item reader threw.
			return true;
		}

		/**
		 * Attachment filters write only the shared content-rule elements.
		 */
		private boolean writeAttachmentFilter( final AttachmentFilter attachmentFilter, final Node xmlNode ) {
			return writeSearchFilterFields( attachmentFilter, xmlNode );
		}

		/**
		 * The header type goes before the shared fields, matching readHeaderFilter, which parses
		 * it strictly.
		 */
		private boolean writeHeaderFilter( final HeaderFilter headerFilter, final Node xmlNode ) {
			Element headerType = document.createElement( unnamed.h.k( "" ) );
			Text headerTypeText = document.createTextNode( headerFilter.getHeaderType() + "" );
			headerType.appendChild( headerTypeText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( headerType );
			return writeSearchFilterFields( headerFilter, xmlNode );
		}

		/**
		 * Parses fileName into the document and tries to recover if that fails. Profile 99 gets no
		 * recovery: an error naming the product is logged and false returned. Other profiles first
		 * try restoreLastBackup2. If that also fails, a diagnostic report with the current stack
		 * trace is sent and the default configuration file is parsed as a last resort. Returns
		 * false only for a failed profile 99 or an unreadable default file.
		 */
		private boolean loadConfigWithFallback( final EngineSettings settings, final String fileName ) {
			if ( !readConfigFile( fileName ) ) {
				if ( settings.getProfileId() == 99 ) {
					LoggingFW.log( 40000, this, unnamed.h.k( "" )
					        + BrandingSettings.getInstance().getProductName() + "." );
					return false;
				}
				LoggingFW.log( 30000, this, unnamed.h.k( "" ) );
				if ( !restoreLastBackup2( fileName ) ) {
					LoggingFW.log( 40000, this, unnamed.h.k( "" ) + fileName + unnamed.h.k( "" ) );

					// Report this configuration failure with a stack trace
					try {
						// A new Throwable is created only to capture the call path to this point,
						// which is appended to the report between lines of constant text.
						DiagnosticReporter diagnosticReporter = new DiagnosticReporter();
						StringBuffer sb = new StringBuffer();
						Throwable throwable = new Throwable();
						throwable.fillInStackTrace();
						sb.append( unnamed.h.k( "" ) ).append( fileName ).append( unnamed.h.k( "" ) ).append(
								TGlob.LINE_SEP ).append( unnamed.h.k( "" ) ).append( TGlob.LINE_SEP )
								.append( TGlob.getStackTrace( throwable ) ).append(
										TGlob.LINE_SEP ).append( unnamed.h.k( "" ) ).append(
										TGlob.LINE_SEP );
						// The checked exception type caught below is dropped, so a reporting
						// failure does not stop the default-file fallback that follows.
						diagnosticReporter.sendConfigReport( sb );
					} catch ( VelroniaException e ) {
					}

					// Last resort after both the profile file and its backups failed; true is
					// returned when this parse succeeds.
					if ( !readConfigFile( defaultConfigFile ) ) {
						return false;
					}
				} else {
					LoggingFW.log( 30000, this, unnamed.h.k( "" ) );
				}
			}
			return true;
		}

		/**
		 * Saves settings to the profile's file. writeProfile rebuilds the document, the inherited
		 * backupOriginal backs up the current file, and the document is saved to the profile path.
		 * The backup is deleted only after a successful save, so a failed save leaves it on disk.
		 * The return value is writeProfile's result; the save outcome is only logged.
		 */
		@Override
		public boolean appliesTo( final EngineSettings engineSettings ) {
			boolean rc = writeProfile( engineSettings );

			String oldEncoding = XmlPrinter.getEncoding();
			XmlPrinter.setEncoding( "ISO-8859-1" );

			XmlPrinter.setEncoding( "UTF-8" );
			// The backup has to be taken before saveDocument overwrites the same path.
			File restorePath = backupOriginal( profileFilePath( engineSettings.getProfileId() ) );
			if ( saveDocument( profileFilePath( engineSettings.getProfileId() ) ) ) {
				// The config file was written successfully, so the backup is no longer needed
				restorePath.delete();
				LoggingFW.log( 10000, this, unnamed.h.k( "" ) );
			} else {
				LoggingFW.log( 40000, this,
				               unnamed.h.k( "" ) );
			}

			// As in exportProfileToString, the encoding is set once more only when one had been
			// configured before the call.
			if ( (oldEncoding != null) && (oldEncoding.length() > 0) ) {
				XmlPrinter.setEncoding( unnamed.h.k( "" ) );
			}

			return rc;
		}

		/**
		 * Builds one forwarder from forwardTo, recipient and a message type kept under the
		 * country-code tag, with 1 as the type fallback. It always returns true.
		 */
		private boolean readForwarder( final EngineSettings settings, final Node xmlNode ) {
			ForwarderHolderImpl vo = new ForwarderHolderImpl();
			vo.setForwardTo( getEmbeddedNodeValue( xmlNode, forwardToKey ) );
			vo.setMsgType( getEmbeddedNodeValueInt( xmlNode, countryCodeKey, 1 ) );
			vo.setRecipientString( getEmbeddedNodeValue( xmlNode, recipientKey ) );
			settings.getForwarders().add( vo );
			return true;
		}

		/**
		 * Looks in the configuration directory for a dated backup archive, trying date strings
		 * computed with offsets -2, then -3, then -1, and uses the first that exists. Using the
		 * profile file's bare name, it extracts into the configuration directory and returns
		 * whether fileName now parses. With no archive found it returns false without reading
		 * anything.
		 */
		public boolean restoreLastBackup2( final String fileName ) {
			String backupFile = AppConfig.getConfigPath() + unnamed.h.k( "" ) + TGlob.calculateDateString( -2 ) + unnamed.h.k( "" );
			File srcFile;
			// The empty branches exist only for their side effect: each condition assigns srcFile
			// before testing it, so after the chain srcFile holds the first candidate that exists.
			if ( ( srcFile = new File( backupFile ) ).exists() ) {
				// do nothing
			} else if ( (srcFile = new File( AppConfig.getConfigPath() + unnamed.h.k( "" ) + TGlob.calculateDateString( -3 ) + unnamed.h.k( "" ) )).exists() ) {
				// do nothing
			} else if ( (srcFile = new File( AppConfig.getConfigPath() + unnamed.h.k( "" ) + TGlob.calculateDateString( -1 ) + unnamed.h.k( "" ) )).exists() ) {
				// do nothing
			} else {
				return false;
			}
			File destFile = new File( fileName );
			LoggingFW.log( 20000, this, destFile.getName() + unnamed.h.k( "" ) + srcFile.getAbsolutePath() );
			try {
				// For a fileName ending in "7.xml", extractZip receives the bare name "7.xml"
				// together with the archive path and the configuration directory. An extraction
				// error is logged, not returned, and the read below then decides the result.
				ZipUtil.extractZip( srcFile.getAbsolutePath(), AppConfig.getConfigPath(), destFile.getName() );
			} catch ( VelroniaException ex ) {
				LoggingFW.log( 40000, this, ex.getMessage(), ex );
			}
			return readConfigFile( fileName );
		}

		/**
		 * Stores the runtime class name so readCustomFilter can reload the plugin with
		 * Class.forName. If a plugin class is renamed or moved, saved entries can no longer be
		 * loaded, are dropped on the next load and are missing from the save after it.
		 */
		private boolean writeCustomFilter( final CustomFilter customFilter, final Node xmlNode ) {
			Element classElement = document.createElement( unnamed.h.k( "" ) );
			Text className = document.createTextNode( customFilter.getClass().getName() + "" );
			classElement.appendChild( className );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( classElement );

			Element score = document.createElement( weightKey );
			Text scoreText = document.createTextNode( customFilter.getWeight() + "" );
			score.appendChild( scoreText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( score );

			Element enabled = document.createElement( "enabled" );
			Text enabledText = document.createTextNode( customFilter.isEnabled() + "" );
			enabled.appendChild( enabledText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( enabled );

			Element kind = document.createElement( originKey );
			Text kindText = document.createTextNode( customFilter.getOrigin() + "" );
			kind.appendChild( kindText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( kind );
			
			Element lastModified = document.createElement( unnamed.h.k( "" ) );
			Text lastModifiedText = document.createTextNode( customFilter.getLastModified() + "" );
			lastModified.appendChild( lastModifiedText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( lastModified );
			
			
			xmlNode.appendChild( extraPadding( 2 ) );
			return true;
		}

		/**
		 * Mirrors readForwarder: the message type goes under the country-code tag. Every value is
		 * written through + "", so a null address or recipient is stored as the text "null" and
		 * loads back as that string.
		 */
		private boolean writeForwarder( final ForwarderHolderImpl forwarder, final Node xmlNode ) {
			Element forwardToElement = document.createElement( forwardToKey );
			Text valueText = document.createTextNode( forwarder.getForwardTo() + "" );
			forwardToElement.appendChild( valueText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( forwardToElement );

			Element msgTypeElement = document.createElement( countryCodeKey );
			valueText = document.createTextNode( forwarder.getMsgType() + "" );
			msgTypeElement.appendChild( valueText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( msgTypeElement );

			Element recipientElement = document.createElement( recipientKey );
			valueText = document.createTextNode( forwarder.getRecipientString() + "" );
			recipientElement.appendChild( valueText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( recipientElement );
			
			xmlNode.appendChild( extraPadding( 2 ) );
			return true;
		}

		/**
		 * Writes each RBL server property as its own child element. The lookup mode goes under the
		 * shared origin tag, which readRblServer reads with a fallback of 1.
		 */
		private boolean writeRblServer( final BlacklistServer rblServer, final Node xmlNode ) {
			Element description = document.createElement( unnamed.h.k( "" ) );
			Text descriptionText = document.createTextNode( rblServer.getDescription() );
			description.appendChild( descriptionText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( description );

			Element domain = document.createElement( "domain" );
			Text domainText = document.createTextNode( rblServer.getDomain() );
			domain.appendChild( domainText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( domain );

			Element fullName = document.createElement( "fullName" );
			Text fullNameText = document.createTextNode( rblServer.getFullName() );
			fullName.appendChild( fullNameText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( fullName );

			Element lookupUrl = document.createElement( unnamed.h.k( "" ) );
			Text lookupUrlText = document.createTextNode( rblServer.getLookupUrl() );
			lookupUrl.appendChild( lookupUrlText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( lookupUrl );

			Element msgIfFound = document.createElement( unnamed.h.k( "" ) );
			Text msgIfFoundText = document.createTextNode( rblServer.getMsgIfFound() );
			msgIfFound.appendChild( msgIfFoundText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( msgIfFound );

			Element resultIfBlackListed = document.createElement( unnamed.h.k( "" ) );
			Text resultIfBlackListedText = document.createTextNode( rblServer
			        .getResultIfBlackListed() );
			resultIfBlackListed.appendChild( resultIfBlackListedText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( resultIfBlackListed );

			// Stored under weightKey; this is the one value readRblServer parses inside its
			// guarded try.
			Element score = document.createElement( weightKey );
			Text scoreText = document.createTextNode( rblServer.getScore() + "" );
			score.appendChild( scoreText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( score );

			Element shortName = document.createElement( unnamed.h.k( "" ) );
			Text shortNameText = document.createTextNode( rblServer.getShortName() );
			shortName.appendChild( shortNameText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( shortName );

			Element siteUrl = document.createElement( unnamed.h.k( "" ) );
			Text siteUrlText = document.createTextNode( rblServer.getSiteUrl() );
			siteUrl.appendChild( siteUrlText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( siteUrl );

			Element enabled = document.createElement( "enabled" );
			Text enabledText = document.createTextNode( rblServer.isEnabled() + "" );
			enabled.appendChild( enabledText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( enabled );

			Element firstIPOnly = document.createElement( unnamed.h.k( "" ) );
			Text firstIPOnlyText = document.createTextNode( rblServer.isFirstIPOnly() + "" );
			firstIPOnly.appendChild( firstIPOnlyText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( firstIPOnly );

			Element ipReversed = document.createElement( unnamed.h.k( "" ) );
			Text ipReversedText = document.createTextNode( rblServer.isIpReversed() + "" );
			ipReversed.appendChild( ipReversedText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( ipReversed );

			Element origin = document.createElement( originKey );
			Text originText = document.createTextNode( rblServer.getLookupMode() + "" );
			origin.appendChild( originText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( origin );

			Element timestamp = document.createElement( unnamed.h.k( "" ) );
			Text timestampText = document.createTextNode( rblServer.getTimestamp() + "" );
			timestamp.appendChild( timestampText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( timestamp );
			
			xmlNode.appendChild( extraPadding( 2 ) );
			return true;
		}

		/**
		 * Sets the pre-processor flag from a case-insensitive comparison with a constant, then
		 * reads the shared fields.
		 */
		private boolean readBodyFilter( final BodyFilter bodyFilter, final Node xmlNode ) {
			String val = getEmbeddedNodeValue( xmlNode, unnamed.h.k( "" ) );
			if ( val.equalsIgnoreCase( unnamed.h.k( "" ) ) ) {
				bodyFilter.setPreProcessor( true );
			} else {
				bodyFilter.setPreProcessor( false );
			}
			// The operator-7 rule below must run after this call, because readSearchFilterFields
			// sets matchCase from the file and would otherwise overwrite it.
			boolean rc = readSearchFilterFields( bodyFilter, xmlNode );
			// operator 7 always matches case
			if ( bodyFilter.getOperator() == 7 ) {
				bodyFilter.setMatchCase( true );
			}
			return rc;
		}

		/**
		 * Writes country code, weight and the all-IP flag, the tags readCountryFilter looks up.
		 */
		private boolean writeCountryFilter( final CountryFilter cf, final Node xmlNode ) {
			Element countryCode = document.createElement( countryCodeKey );
			Text valueText = document.createTextNode( cf.getCountryCode() + "" );
			countryCode.appendChild( valueText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( countryCode );

			Element score = document.createElement( weightKey );
			valueText = document.createTextNode( cf.getScore() + "" );
			score.appendChild( valueText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( score );
			
			Element allIP = document.createElement( allIPKey );
			valueText = document.createTextNode( cf.isAllIP() + "" );
			allIP.appendChild( valueText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( allIP );

			xmlNode.appendChild( extraPadding( 2 ) );
			return true;
		}

		/**
		 * Reads the sender-filter mode strictly before the shared fields; a non-numeric mode
		 * throws NumberFormatException out through readProfile.
		 */
		public boolean readSenderFilter( final MatchFilter matchListEntry, final Node xmlNode ) {
			final int i = Integer.parseInt( getEmbeddedNodeValue( xmlNode, unnamed.h.k( "" ) ) );
			matchListEntry.setMode( i );
			return readSearchFilterFields( matchListEntry, xmlNode );
		}

		/**
		 * The pre-processor flag is written as "true" or "false" before the shared fields;
		 * readBodyFilter compares it case-insensitively.
		 */
		private boolean writeBodyFilter( final BodyFilter bodyFilter, final Node xmlNode ) {
			Element element = document.createElement( unnamed.h.k( "" ) );
			Text elementText = document.createTextNode( bodyFilter.isPreProcessor() + "" );
			element.appendChild( elementText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( element );
			return writeSearchFilterFields( bodyFilter, xmlNode );
		}

		/**
		 * Country filters need a numeric weight, or NumberFormatException propagates, but a bad
		 * origin is tolerated and becomes 1. allIP is true only on an exact match with a constant.
		 * The filter is registered under category 14.
		 */
		private boolean readCountryFilter( final EngineSettings settings, final Node xmlNode ) {
			CountryFilter cf = new CountryFilter();
			
			cf.setAllIP( getEmbeddedNodeValue( xmlNode, allIPKey ).equals( unnamed.h.k( "" ) ) );
			
			cf.setCountryCode( getEmbeddedNodeValue( xmlNode, countryCodeKey ) );

			int i = Integer.parseInt( getEmbeddedNodeValue( xmlNode, weightKey ) );
			cf.setScore( i );
			
			try{
				i = Integer.parseInt( getEmbeddedNodeValue( xmlNode, originKey, "1" ) );
				cf.setOrigin( i );
			}catch ( final NumberFormatException ex ){
				cf.setOrigin( 1 );
			}
			
			settings.addFilter( 14, cf );
			return true;
		}

		/**
		 * Subject filters use only the shared fields, so this just delegates.
		 */
		public boolean readSubjectFilter( final SubjectFilter subjectFilter, final Node xmlNode ) {
			return readSearchFilterFields( subjectFilter, xmlNode );
		}

		/**
		 * Replaces the current document with a new tree built from settings. The tree holds a root
		 * element, one element per scalar setting, one section per filter or list, and then the
		 * actions. Expired content rules are left out, so saving also prunes them. rc combines
		 * writer results with &&, so after the first false no later writer runs, though its empty
		 * entry element is still appended.
		 */
		private boolean writeProfile( final EngineSettings settings ) {

			boolean rc = true;
			LoggingFW.log( 10000, this,
			               unnamed.h.k( "" ) + settings.getProfileId() );

			// Assigning a new document discards whatever readProfile or an earlier save had
			// loaded, so a later readProfile on this instance reads what was just built.
			document = createNewDocument();

			Element root = document.createElement( unnamed.h.k( "" ) );
			document.appendChild( root );

			Element profileIdElement = document.createElement( "profileId" );
			// profileId is written first under the root; readProfile compares it with the
			// requested id but only logs a mismatch.
			Text profileIdText = document.createTextNode( settings.getProfileId() + "" );
			profileIdElement.appendChild( profileIdText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( profileIdElement );

			Element inherited = document.createElement( inheritedKey );
			Text inheritedText = document.createTextNode( settings.isInherited() + "" );
			inherited.appendChild( inheritedText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( inherited );

			Element contentWeightElement = document.createElement( contentWeightKey );
			Text contentWeightText = document.createTextNode( settings.getContentWeight() + "" );
			contentWeightElement.appendChild( contentWeightText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( contentWeightElement );

			Element domainWeightElement = document.createElement( domainWeightKey );
			Text domainWeightText = document.createTextNode( settings.getDomainWeight() + "" );
			domainWeightElement.appendChild( domainWeightText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( domainWeightElement );

			Element ipWeightElement = document.createElement( ipWeightKey );
			Text ipWeightText = document.createTextNode( settings.getIpWeight() + "" );
			ipWeightElement.appendChild( ipWeightText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( ipWeightElement );

			Element scoreThresholdElement = document.createElement( scoreThresholdKey );
			Text scoreThresholdText = document.createTextNode( settings.getScoreThreshold() + "" );
			scoreThresholdElement.appendChild( scoreThresholdText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( scoreThresholdElement );

			Element possibleThresholdElement = document.createElement( possibleThresholdKey );
			Text possibleText = document.createTextNode( settings.getPossibleThreshold() + "" );
			possibleThresholdElement.appendChild( possibleText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( possibleThresholdElement );

			Element userBuddyEnemyScoreElement = document.createElement( userBuddyEnemyScoreKey );
			Text userBuddyEnemyScoreText = document.createTextNode( settings.getUserBuddyEnemyScore() + "" );
			userBuddyEnemyScoreElement.appendChild( userBuddyEnemyScoreText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( userBuddyEnemyScoreElement );

			Element userBuddyEnemyListEnabledElement = document.createElement( userBuddyEnemyListEnabledKey );
			Text userBuddyEnemyListEnabledText = document.createTextNode( settings.isUserBuddyEnemyListEnabled() + "" );
			userBuddyEnemyListEnabledElement.appendChild( userBuddyEnemyListEnabledText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( userBuddyEnemyListEnabledElement );
			
			Element profileVersionElement = document.createElement( profileVersionKey );
			Text profileVersionText = document.createTextNode( settings.getProfileVersion() + "" );
			profileVersionElement.appendChild( profileVersionText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( profileVersionElement );
			
			Element bypassAuthenticatedUsersElement = document.createElement( bypassAuthenticatedUsersKey );
			Text bypassAuthenticatedUsersText = document.createTextNode( settings.isBypassAuthenticatedUsers() + "" );
			bypassAuthenticatedUsersElement.appendChild( bypassAuthenticatedUsersText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( bypassAuthenticatedUsersElement );

			Element bypassSenderFilterElement = document.createElement( bypassSenderFilterKey );
			Text bypassSenderFilterText = document.createTextNode( settings.isBypassSenderFilterIfMatchesReceipient() + "" );
			bypassSenderFilterElement.appendChild( bypassSenderFilterText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( bypassSenderFilterElement );

			Element bypassRelayedElement = document.createElement( bypassRelayedKey );
			Text bypassRelayedText = document.createTextNode( settings.isBypassRelayed() + "" );
			bypassRelayedElement.appendChild( bypassRelayedText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( bypassRelayedElement );
			
			Element autoLearnSenderElement = document.createElement( autoLearnSenderKey );
			Text autoLearnSenderText = document.createTextNode( settings.isAutoLearnSender() + "" );
			autoLearnSenderElement.appendChild( autoLearnSenderText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( autoLearnSenderElement );

			Element deletionThresholdElement = document.createElement( deletionThresholdKey );
			Text deletionThresholdText = document.createTextNode( settings.getDeletionThreshold() + "" );
			deletionThresholdElement.appendChild( deletionThresholdText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( deletionThresholdElement );
			
			Element externalSubjectTagElement = document.createElement( externalSubjectTagKey );
			// A null tag is written as an empty text node. externalBodySnippet and
			// outboundLearnerAddress get the same treatment, while footerMessage below goes
			// through + "", so a null there becomes "null".
			Text externalSubjectTagText = document.createTextNode( settings.getExternalSubjectTag() == null ? "" : settings.getExternalSubjectTag() );
			externalSubjectTagElement.appendChild( externalSubjectTagText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( externalSubjectTagElement );

			Element externalBodySnippetElement = document.createElement( externalBodySnippetKey );
			Text externalBodySnippetText = document.createTextNode( settings.getExternalBodySnippet() == null ? "" : settings.getExternalBodySnippet() );
			externalBodySnippetElement.appendChild( externalBodySnippetText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( externalBodySnippetElement );
			
			Element sandboxEnabledElement = document.createElement( sandboxEnabledKey );
			Text sandboxEnabledText = document.createTextNode( settings.isSandboxEnabled() + "" );
			sandboxEnabledElement.appendChild( sandboxEnabledText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( sandboxEnabledElement );

			Element sandboxIgnoreTrustedElement = document.createElement( sandboxIgnoreTrustedKey );
			Text sandboxIgnoreTrustedText = document.createTextNode( settings.isSandboxIgnoreTrusted() + "" );
			sandboxIgnoreTrustedElement.appendChild( sandboxIgnoreTrustedText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( sandboxIgnoreTrustedElement );

			Element sandboxMinScoreElement = document.createElement( sandboxMinScoreKey );
			Text sandboxMinScoreText = document.createTextNode( settings.getSandboxMinScore() + "" );
			sandboxMinScoreElement.appendChild( sandboxMinScoreText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( sandboxMinScoreElement );
			
			Element senderHistoryScoreElement = document.createElement( senderHistoryScoreKey );
			Text senderHistoryScoreText = document.createTextNode( settings.getSenderHistoryScore() + "" );
			senderHistoryScoreElement.appendChild( senderHistoryScoreText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( senderHistoryScoreElement );
			
			Element footerEnabledProxyElement = document.createElement( footerEnabledProxyKey );
			Text footerEnabledProxyText = document.createTextNode( settings.isFooterEnabledProxy() + "" );
			footerEnabledProxyElement.appendChild( footerEnabledProxyText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( footerEnabledProxyElement );

			Element footerEnabledStagingElement = document.createElement( footerEnabledStagingKey );
			Text footerEnabledStagingText = document.createTextNode( settings.isFooterEnabledStaging() + "" );
			footerEnabledStagingElement.appendChild( footerEnabledStagingText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( footerEnabledStagingElement );

			Element footerMessageElement = document.createElement( footerMessageKey );
			// CDATA keeps markup in the footer text unescaped in the file; the footer message for
			// marked messages below is stored the same way.
			Text footerMessage = document.createCDATASection( settings.getFooterMessage() + "" );
			footerMessageElement.appendChild( footerMessage );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( footerMessageElement );

			Element footerSkipForLocalDomainsElement = document.createElement( footerSkipForLocalDomainsKey );
			Text footerSkipForLocalDomainsText = document.createTextNode( settings.isFooterSkipForLocalDomains() + "" );
			footerSkipForLocalDomainsElement.appendChild( footerSkipForLocalDomainsText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( footerSkipForLocalDomainsElement );

			Element footerSkipForNonAuthUsersElement = document.createElement( footerSkipForNonAuthUsersKey );
			Text footerSkipForNonAuthUsersText = document.createTextNode( settings.isFooterSkipForNonAuthUsers() + "" );
			footerSkipForNonAuthUsersElement.appendChild( footerSkipForNonAuthUsersText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( footerSkipForNonAuthUsersElement );
			
			Element bayesianAutoShrinkEnabledElement = document.createElement( bayesianAutoShrinkEnabledKey );
			Text bayesianAutoShrinkEnabledText = document.createTextNode( settings.isBayesianAutoShrinkEnabled() + "" );
			bayesianAutoShrinkEnabledElement.appendChild( bayesianAutoShrinkEnabledText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( bayesianAutoShrinkEnabledElement );
			
			Element bayesianAutoShrinkOccurrenceCountElement = document.createElement( bayesianAutoShrinkOccurrenceCountKey );
			Text bayesianAutoShrinkOccurrenceCountText = document.createTextNode( settings.getBayesianAutoShrinkOccurrenceCount() + "" );
			bayesianAutoShrinkOccurrenceCountElement.appendChild( bayesianAutoShrinkOccurrenceCountText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( bayesianAutoShrinkOccurrenceCountElement );
			
			Element bayesianAutoShrinkWordCountElement = document.createElement( bayesianAutoShrinkWordCountKey );
			Text bayesianAutoShrinkWordCountText = document.createTextNode( settings.getBayesianAutoShrinkWordCount() + "" );
			bayesianAutoShrinkWordCountElement.appendChild( bayesianAutoShrinkWordCountText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( bayesianAutoShrinkWordCountElement );
			
			Element bayesianInterestedWordElement = document.createElement( bayesianInterestedWordKey );
			Text bayesianInterestedWordText = document.createTextNode( settings.getBayesianInterestedWord() + "" );
			bayesianInterestedWordElement.appendChild( bayesianInterestedWordText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( bayesianInterestedWordElement );
			
			Element bayesianGraduationCurveElement = document.createElement( bayesianGraduationCurveKey );
			Text bayesianGraduationCurveText = document.createTextNode( settings.getBayesianGraduationCurve() + "" );
			bayesianGraduationCurveElement.appendChild( bayesianGraduationCurveText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( bayesianGraduationCurveElement );
			
			Element bayesianLearningCurveElement = document.createElement( bayesianLearningCurveKey );
			Text bayesianLearningCurveText = document.createTextNode( settings.getBayesianLearningCurve() + "" );
			bayesianLearningCurveElement.appendChild( bayesianLearningCurveText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( bayesianLearningCurveElement );
			
			Element bayesianMaxRepeatElement = document.createElement( bayesianMaxRepeatKey );
			Text bayesianMaxRepeatText = document.createTextNode( settings.getBayesianMaxRepeat() + "" );
			bayesianMaxRepeatElement.appendChild( bayesianMaxRepeatText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( bayesianMaxRepeatElement );
			
			Element bayesianMaxStringLengthElement = document.createElement( bayesianMaxStringLengthKey );
			Text bayesianMaxStringLengthText = document.createTextNode( settings.getBayesianMaxStringLength() + "" );
			bayesianMaxStringLengthElement.appendChild( bayesianMaxStringLengthText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( bayesianMaxStringLengthElement );
			
			Element bayesianMinStringLengthElement = document.createElement( bayesianMinStringLengthKey );
			Text bayesianMinStringLengthText = document.createTextNode( settings.getBayesianMinStringLength() + "" );
			bayesianMinStringLengthElement.appendChild( bayesianMinStringLengthText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( bayesianMinStringLengthElement );
			
			Element bayesianScoreElement = document.createElement( bayesianScoreKey );
			Text bayesianScoreText = document.createTextNode( settings.getBayesianScore() + "" );
			bayesianScoreElement.appendChild( bayesianScoreText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( bayesianScoreElement );
			
			Element maxEmailSizeElement = document.createElement( maxEmailSizeKey );
			Text maxEmailSizeText = document.createTextNode( settings.getMaxEmailSize() + "" );
			maxEmailSizeElement.appendChild( maxEmailSizeText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( maxEmailSizeElement );

			Element maxEmailSizeActionElement = document.createElement( maxEmailSizeActionKey );
			Text maxEmailSizeActionText = document.createTextNode( settings.getMaxEmailSizeAction() + "" );
			maxEmailSizeActionElement.appendChild( maxEmailSizeActionText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( maxEmailSizeActionElement );			
			
			Element bayesianStatusElement = document.createElement( bayesianStatusKey );
			Text bayesianStatusText = document.createTextNode( settings.getBayesianStatus() + "" );
			bayesianStatusElement.appendChild( bayesianStatusText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( bayesianStatusElement );

			Element whiteBlackListScore = document.createElement( whiteBlackListScoreKey );
			Text whiteBlackListScoreText = document.createTextNode( settings.getWhiteBlackListScore() + "" );
			whiteBlackListScore.appendChild( whiteBlackListScoreText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( whiteBlackListScore );

			Element spfEnabled = document.createElement( spfEnabledKey );
			Text spfEnabledText = document.createTextNode( settings.getSpfSettings().isEnabled() + "" );
			spfEnabled.appendChild( spfEnabledText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( spfEnabled );

			Element spfErrorScore= document.createElement( spfErrorScoreKey );
			Text spfErrorScoreText = document.createTextNode( settings.getSpfSettings().getScores().getErrorScore() + "" );
			spfErrorScore.appendChild( spfErrorScoreText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( spfErrorScore );

			Element spfFailScore= document.createElement( spfFailScoreKey );
			Text spfFailScoreText = document.createTextNode( settings.getSpfSettings().getScores().getFailScore() + "" );
			spfFailScore.appendChild( spfFailScoreText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( spfFailScore );

			Element spfNeutralScore= document.createElement( spfNeutralScoreKey );
			Text spfNeutralScoreText = document.createTextNode( settings.getSpfSettings().getScores().getNeutralScore() + "" );
			spfNeutralScore.appendChild( spfNeutralScoreText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( spfNeutralScore );

			Element spfNoneScore= document.createElement( spfNoneScoreKey );
			Text spfNoneScoreText = document.createTextNode( settings.getSpfSettings().getScores().getNoneScore() + "" );
			spfNoneScore.appendChild( spfNoneScoreText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( spfNoneScore );

			Element spfPassScore= document.createElement( spfPassScoreKey );
			Text spfPassScoreText = document.createTextNode( settings.getSpfSettings().getScores().getPassScore() + "" );
			spfPassScore.appendChild( spfPassScoreText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( spfPassScore );
			
			Element spfSoftfailScore= document.createElement( spfSoftfailScoreKey );
			Text spfSoftfailScoreText = document.createTextNode( settings.getSpfSettings().getScores().getSoftfailScore() + "" );
			spfSoftfailScore.appendChild( spfSoftfailScoreText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( spfSoftfailScore );

			Element spfUnknownScore= document.createElement( spfUnknownScoreKey );
			Text spfUnknownScoreText = document.createTextNode( settings.getSpfSettings().getScores().getUnknownScore() + "" );
			spfUnknownScore.appendChild( spfUnknownScoreText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( spfUnknownScore );
			
			Element spfTrustedPassScore= document.createElement( spfTrustedPassScoreKey );
			Text spfTrustedPassScoreText = document.createTextNode( settings.getSpfSettings().getScores().getTrustedPassScore() + "" );
			spfTrustedPassScore.appendChild( spfTrustedPassScoreText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( spfTrustedPassScore );					
			
			Element bypassThresholdElement = document.createElement( bypassThresholdKey );
			Text bypassThresholdText = document.createTextNode( settings.getBypassThreshold() + "" );
			bypassThresholdElement.appendChild( bypassThresholdText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( bypassThresholdElement );

			Element eventSinkClassNameElement = document.createElement( eventSinkClassNameKey );
			Text eventSinkClassNameText = document.createTextNode( settings.getEventSinkClassName() );
			eventSinkClassNameElement.appendChild( eventSinkClassNameText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( eventSinkClassNameElement );
			
			Element bulkCountElement = document.createElement( bulkCountKey );
			Text bulkCountText = document.createTextNode( settings.getBulkCount() + "" );
			bulkCountElement.appendChild( bulkCountText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( bulkCountElement );

			Element bulkScoreElement = document.createElement( bulkScoreKey );
			Text bulkScoreText = document.createTextNode( settings.getBulkScore() + "" );
			bulkScoreElement.appendChild( bulkScoreText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( bulkScoreElement );

			Element bulkScoreThresholdElement = document.createElement( bulkScoreThresholdKey );
			Text bulkScoreThresholdText = document.createTextNode( settings.getBulkScoreThreshold() + "" );
			bulkScoreThresholdElement.appendChild( bulkScoreThresholdText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( bulkScoreThresholdElement );

			Element useFooterElement = document.createElement( useFooterToMarkMessageKey );
			Text useFooterText = document.createTextNode( settings.isUseFooterToMarkMessage() + "" );
			useFooterElement.appendChild( useFooterText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( useFooterElement );

			Element footerHostElement = document.createElement( footerHostForMarkMessagesKey );
			Text footerHostText = document.createTextNode( settings.getFooterHostForMarkMessages() );
			footerHostElement.appendChild( footerHostText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( footerHostElement );

			Element footerMessageForMarkElement = document.createElement( footerMessageForMarkMessagesKey );
			Text footerMessageForMarkText = document.createCDATASection( settings.getFooterMessageForMarkMessages() );
			footerMessageForMarkElement.appendChild( footerMessageForMarkText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( footerMessageForMarkElement );			
								
			Element filteringEnabledElement = document.createElement( filteringEnabledKey );
			Text filteringEnabledText = document.createTextNode( settings.isFilteringEnabled() + "" );
			filteringEnabledElement.appendChild( filteringEnabledText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( filteringEnabledElement );
		
			Element dkimScoreElement = document.createElement( dkimScoreKey );
			Text dkimScoreText = document.createTextNode( settings.getDkimScore() + "" );
			dkimScoreElement.appendChild( dkimScoreText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( dkimScoreElement );					
			
			Element dkimMissingElement = document.createElement( dkimMissingKey );
			Text dkimMissingText = document.createTextNode( settings.getDkimMissing() + "" );
			dkimMissingElement.appendChild( dkimMissingText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( dkimMissingElement );
			
			Element dmarcEnabledElement = document.createElement( dmarcEnabledKey );
			Text dmarcEnabledText = document.createTextNode( settings.isDmarcEnabled() + "" );
			dmarcEnabledElement.appendChild( dmarcEnabledText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( dmarcEnabledElement );	
			
			Element dmarcScoreNoneElement = document.createElement( dmarcScoreNoneKey );
			Text dmarcScoreNoneText = document.createTextNode( settings.getDmarcScoreNone() + "" );
			dmarcScoreNoneElement.appendChild( dmarcScoreNoneText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( dmarcScoreNoneElement );

			Element dmarcScoreQuarantineElement = document.createElement( dmarcScoreQuarantineKey );
			Text dmarcScoreQuarantineText = document.createTextNode( settings.getDmarcScoreQuarantine() + "" );
			dmarcScoreQuarantineElement.appendChild( dmarcScoreQuarantineText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( dmarcScoreQuarantineElement );

			Element dmarcScoreRejectElement = document.createElement( dmarcScoreRejectKey );
			Text dmarcScoreRejectText = document.createTextNode( settings.getDmarcScoreReject() + "" );
			dmarcScoreRejectElement.appendChild( dmarcScoreRejectText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( dmarcScoreRejectElement );				
			
			Element outboundLearnerAddressElement = document.createElement( outboundLearnerAddressKey );
			Text outboundLearnerAddressText = document.createTextNode( settings.getOutboundLearnerAddress() == null ? "" : settings.getOutboundLearnerAddress() );
			outboundLearnerAddressElement.appendChild( outboundLearnerAddressText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( outboundLearnerAddressElement );				
			
			Element attConvScoreElement = document.createElement( attConvScoreKey );
			Text attConvScoreText = document.createTextNode( settings.getAttConvScore() + "" );
			attConvScoreElement.appendChild( attConvScoreText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( attConvScoreElement );			
			
			Element invertedCountryScoreElement = document.createElement( invertedCountryScoreKey );
			Text invertedCountryScoreText = document.createTextNode( settings.getInvertedCountryScore() + "" );
			invertedCountryScoreElement.appendChild( invertedCountryScoreText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( invertedCountryScoreElement );

			Element configFlags = document.createElement( configFlagsKey );
			// Written as the decimal form of the long, so the default -1 appears as "-1".
			Text configFlagsText = document.createTextNode( settings.getConfigFlags() + "" );
			configFlags.appendChild( configFlagsText );
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( configFlags );

			// RBL servers
			Element rblServersNode = document.createElement( rblServersKey );
			// The raw List is cast element by element, so an element of another type raises
			// ClassCastException while the document is being built.
			List rblServers = settings.getRblServers();
			for ( int i = 0; i < rblServers.size(); i++ ) {
				// Between entries a depth-2 whitespace node is added, and after the last one a
				// depth-1 node, so the section's closing tag lines up with its opening tag. For
				// two servers the children are pad2, server, pad2, pad2, server, pad1.
				Element rblServer = document.createElement( unnamed.h.k( "" ) );
				rc = rc && writeRblServer( (BlacklistServer)rblServers.get( i ), rblServer );
				rblServersNode.appendChild( extraPadding( 2 ) );
				rblServersNode.appendChild( rblServer );
				rblServersNode.appendChild( extraPadding( i == rblServers.size() - 1 ? 1 : 2 ) );
			}
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( rblServersNode );

			Node bodyFiltersNode = document.createElement( bodyFiltersKey );
			List bodyFilters = settings.getBodyFilters();
			for ( int i = 0; i < bodyFilters.size(); i++ ) {
				// A rule is kept when its expiration time is 0 or negative, meaning no expiry, or
				// not yet reached. Example: with the clock at 5000, expirations 0 and 6000 are
				// written and 4000 is dropped. The attachment, subject, sender and header sections
				// below use the same test.
				if ( ( ((ContentFilterRule) bodyFilters.get( i )).getExpirationTime() <= 0 ) 
						|| ( ((ContentFilterRule) bodyFilters.get( i )).getExpirationTime() >= System.currentTimeMillis() ) ) {
					Element element = document.createElement( unnamed.h.k( "" ) );
					rc = rc && writeBodyFilter( (BodyFilter) bodyFilters.get( i ), element );
					bodyFiltersNode.appendChild( extraPadding( 2 ) );
					bodyFiltersNode.appendChild( element );
					bodyFiltersNode.appendChild( extraPadding( i == bodyFilters.size() - 1 ? 1
					        : 2 ) );
				}
			}
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( bodyFiltersNode );

			Node attachmentFiltersNode = document.createElement( attachmentFiltersKey );
			List attachmentFilters = settings.getAttachmentFilters();
			for ( int i = 0; i < attachmentFilters.size(); i++ ) {
				if ( ( ((ContentFilterRule) attachmentFilters.get( i )).getExpirationTime() <= 0 ) 
						|| ( ((ContentFilterRule) attachmentFilters.get( i )).getExpirationTime() >= System.currentTimeMillis() ) ) {
					Element element = document.createElement( unnamed.h.k( "" ) );
					rc = rc && writeAttachmentFilter( (AttachmentFilter) attachmentFilters.get( i ),
					                                  element );
					attachmentFiltersNode.appendChild( extraPadding( 2 ) );
					attachmentFiltersNode.appendChild( element );
					attachmentFiltersNode.appendChild( extraPadding( i == attachmentFilters.size() - 1 ? 1
					        : 2 ) );
				}
			}
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( attachmentFiltersNode );

			Node subjectFiltersNode = document.createElement( subjectFiltersKey );
			List subjectFilters = settings.getSubjectFilters();
			for ( int i = 0; i < subjectFilters.size(); i++ ) {
				if ( ( ((ContentFilterRule) subjectFilters.get( i )).getExpirationTime() <= 0 ) 
						|| ( ((ContentFilterRule) subjectFilters.get( i )).getExpirationTime() >= System.currentTimeMillis() ) ) {
					Element element = document.createElement( unnamed.h.k( "" ) );
					rc = rc && writeSubjectFilter( (SubjectFilter) subjectFilters.get( i ),
					                               element );
					subjectFiltersNode.appendChild( extraPadding( 2 ) );
					subjectFiltersNode.appendChild( element );
					subjectFiltersNode.appendChild( extraPadding( i == subjectFilters.size() - 1 ? 1
					        : 2 ) );
				}
			}
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( subjectFiltersNode );

			Node senderFiltersNode = document.createElement( senderFiltersKey );
			List senderFilters = settings.getSenderFilters();
			for ( int i = 0; i < senderFilters.size(); i++ ) {
				if ( ( ((ContentFilterRule) senderFilters.get( i )).getExpirationTime() <= 0 ) 
						|| ( ((ContentFilterRule) senderFilters.get( i )).getExpirationTime() >= System.currentTimeMillis() ) ) {
					Element element = document.createElement( unnamed.h.k( "" ) );
					rc = rc && writeSenderFilter( (MatchFilter) senderFilters.get( i ), element );
					senderFiltersNode.appendChild( extraPadding( 2 ) );
					senderFiltersNode.appendChild( element );
					senderFiltersNode.appendChild( extraPadding( i == senderFilters.size() - 1 ? 1
					        : 2 ) );
				}
			}
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( senderFiltersNode );

			Node headerFiltersNode = document.createElement( headerFiltersKey );
			List headerFilters = settings.getHeaderFilters();
			for ( int i = 0; i < headerFilters.size(); i++ ) {
				if ( ( ((ContentFilterRule) headerFilters.get( i )).getExpirationTime() <= 0 ) 
						|| ( ((ContentFilterRule) headerFilters.get( i )).getExpirationTime() >= System.currentTimeMillis() ) ) {					
					Element element = document.createElement( unnamed.h.k( "" ) );
					rc = rc && writeHeaderFilter( (HeaderFilter) headerFilters.get( i ), element );
					headerFiltersNode.appendChild( extraPadding( 2 ) );
					headerFiltersNode.appendChild( element );
					headerFiltersNode.appendChild( extraPadding( i == headerFilters.size() - 1 ? 1
					        : 2 ) );
				}
			}
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( headerFiltersNode );

			Node blackListedDomainsNode = document.createElement( blackListedDomainsKey );
			// Plain string lists are written as one text element per entry. The domain list pads
			// with depth 2 after each entry, the IP lists below with depth 1.
			Iterator iterator = settings.getBlackListedDomains().iterator();
			while ( iterator.hasNext() ) {
				String text = (String)iterator.next();
				Element textElement = document.createElement( unnamed.h.k( "" ) );
				Text textNode = document.createTextNode( text );
				textElement.appendChild( textNode );
				blackListedDomainsNode.appendChild( extraPadding( 2 ) );
				blackListedDomainsNode.appendChild( textElement );
				blackListedDomainsNode.appendChild( extraPadding( 2 ) );
			}
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( blackListedDomainsNode );

			Node blackListedIPsNode = document.createElement( blackListedIPsKey );
			iterator = settings.getBlackListedIPs().iterator();
			while ( iterator.hasNext() ) {
				String text = (String)iterator.next();
				Element textElement = document.createElement( unnamed.h.k( "" ) );
				Text textNode = document.createTextNode( text );
				textElement.appendChild( textNode );
				blackListedIPsNode.appendChild( extraPadding( 2 ) );
				blackListedIPsNode.appendChild( textElement );
				blackListedIPsNode.appendChild( extraPadding( 1 ) );
			}
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( blackListedIPsNode );

			Node whiteListedIPsNode = document.createElement( whiteListedIPsKey );
			iterator = settings.getWhiteListedIPs().iterator();
			while ( iterator.hasNext() ) {
				String text = (String)iterator.next();
				Element textElement = document.createElement( unnamed.h.k( "" ) );
				Text textNode = document.createTextNode( text );
				textElement.appendChild( textNode );
				whiteListedIPsNode.appendChild( extraPadding( 2 ) );
				whiteListedIPsNode.appendChild( textElement );
				whiteListedIPsNode.appendChild( extraPadding( 1 ) );
			}
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( whiteListedIPsNode );

			Node trustedIPsNode = document.createElement( trustedIPsKey );
			// Trusted IPs come from getTrustedIPs(), and readProfile loads them back under
			// addFilter category 8.
			iterator = settings.getTrustedIPs().iterator();
			while ( iterator.hasNext() ) {
				String ip = (String)iterator.next();
				Element ipElement = document.createElement( unnamed.h.k( "" ) );
				Text ipText = document.createTextNode( ip );
				ipElement.appendChild( ipText );
				trustedIPsNode.appendChild( extraPadding( 2 ) );
				trustedIPsNode.appendChild( ipElement );
				trustedIPsNode.appendChild( extraPadding( 1 ) );
			}
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( trustedIPsNode );

			Node countryFiltersNode = document.createElement( countryFiltersKey );
			List countryFilters = settings.getCountryFilters();
			// Country, language, forwarder and custom filters have no expiry check, so every one
			// of them is written.
			for ( int i = 0; i < countryFilters.size(); i++ ) {
				Element countryNode = document.createElement( unnamed.h.k( "" ) );
				rc = rc && writeCountryFilter( (CountryFilter)countryFilters.get( i ), countryNode );
				countryFiltersNode.appendChild( extraPadding( 2 ) );
				countryFiltersNode.appendChild( countryNode );
				countryFiltersNode.appendChild( extraPadding( i == countryFilters.size() - 1 ? 1 : 2 ) );
			}
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( countryFiltersNode );

			Node languageFiltersNode = document.createElement( languageFiltersKey );
			List languageFilters = settings.getLanguageFilters();
			for ( int i = 0; i < languageFilters.size(); i++ ) {
				Element languageNode = document.createElement( unnamed.h.k( "" ) );
				rc = rc && writeLanguageFilter( (LanguageFilter)languageFilters.get( i ), languageNode );
				languageFiltersNode.appendChild( extraPadding( 2 ) );
				languageFiltersNode.appendChild( languageNode );
				languageFiltersNode.appendChild( extraPadding( i == languageFilters.size() - 1 ? 1 : 2 ) );
			}
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( languageFiltersNode );

			Node forwardersNode = document.createElement( forwardersKey );
			List forwarders = settings.getForwarders();			
			for ( int i = 0; i < forwarders.size(); i++ ) {
				Element forwardToElement = document.createElement( unnamed.h.k( "" ) );
				rc = rc && writeForwarder( (ForwarderHolderImpl)forwarders.get( i ), forwardToElement );
				forwardersNode.appendChild( extraPadding( 2 ) );
				forwardersNode.appendChild( forwardToElement );
				forwardersNode.appendChild( extraPadding( i == forwarders.size() - 1 ? 1 : 2 ) );
			}
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( forwardersNode );

			Node customFiltersNode = document.createElement( customFiltersKey );
			List customFilters = settings.getCustomFilters();			
			for ( int i = 0; i < customFilters.size(); i++ ) {
				Element element = document.createElement( unnamed.h.k( "" ) );
				rc = rc && writeCustomFilter( (CustomFilter)customFilters.get( i ), element );
				customFiltersNode.appendChild( extraPadding( 2 ) );
				customFiltersNode.appendChild( element );
				customFiltersNode.appendChild( extraPadding( i == customFilters.size() - 1 ? 1 : 2 ) );
			}
			root.appendChild( extraPadding( 1 ) );
			root.appendChild( customFiltersNode );

			// Actions
			writeActions( settings, root );
			root.appendChild( extraPadding( 0 ) ); // Needed to close the root tag
			return rc;
		}

		/**
		 * The sender mode is written first, matching readSenderFilter, which parses it before the
		 * shared fields.
		 */
		private boolean writeSenderFilter( final MatchFilter senderFilter, final Node xmlNode ) {
			Element mode = document.createElement( unnamed.h.k( "" ) );
			Text modeText = document.createTextNode( senderFilter.getMode() + "" );
			mode.appendChild( modeText );
			xmlNode.appendChild( extraPadding( 3 ) );
			xmlNode.appendChild( mode );
			return writeSearchFilterFields( senderFilter, xmlNode );
		}
	}
