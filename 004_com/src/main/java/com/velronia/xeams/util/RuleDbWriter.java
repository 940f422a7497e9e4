/*
 * Persists one mail rule's settings to a relational database and reads them back, as a RuleFilter
 * whose appliesTo writes every part of an EngineSettings and whose matches loads every part into
 * one. Both entry points borrow a single pooled Connection and pass it down to private helpers,
 * each of which works one kind of stored data through its own data-access class. The static
 * initializer prepares that pool from AppConfig when the class loads. Most writers delete the
 * rule's old rows by rule id and then insert one row per item, while loaders count the matching
 * rows, walk them with nextRecord and hasMore, and copy them into the EngineSettings as filter
 * objects or field values. Helpers are chained with ok &&, so the first one that returns false
 * stops all that follow.
 */
package com.velronia.xeams.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.db.AuditedRecord;
import com.velronia.xeams.db.CachedRowDeleter;
import com.velronia.xeams.db.ConnectedRecord;
import com.velronia.xeams.db.ConnectionDeleter;
import com.velronia.xeams.db.DaoRunner;
import com.velronia.xeams.db.DeleteExecutor;
import com.velronia.xeams.db.FiltersRecord;
import com.velronia.xeams.db.ForwardRecord;
import com.velronia.xeams.db.ItemList;
import com.velronia.xeams.db.MailLogDeleter;
import com.velronia.xeams.db.RecordUpdater;
import com.velronia.xeams.db.SimpleUpdater;
import com.velronia.xeams.db.SqlCountUpdater;
import com.velronia.xeams.db.SqlIntUpdater;
import com.velronia.xeams.db.SqlUpdateRunner;
import com.velronia.xeams.db.StampedDbRecord;
import com.velronia.xeams.db.StatusRecord;
import com.velronia.xeams.db.TimedRecord;
import com.velronia.xeams.db.TimedRecord2;
import com.velronia.xeams.db.TimestampedJdbcRecord;
import com.velronia.xeams.db.TimestampedRecord;
import com.velronia.xeams.db.TimestampedRecord2;
import com.velronia.xeams.db.TimestampedStore;
import com.velronia.xeams.db.UpdateStatement;
import com.velronia.xeams.db.reports.MailboxPurger;
import com.velronia.xeams.db.reports.SchemaInitializer;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.rulesengine.AttachmentFilter;
import com.velronia.xeams.rulesengine.BlacklistServer;
import com.velronia.xeams.rulesengine.BodyFilter;
import com.velronia.xeams.rulesengine.EngineSettings;
import com.velronia.xeams.rulesengine.HeaderFilter;
import com.velronia.xeams.rulesengine.MailRuleActionHandler;
import com.velronia.xeams.rulesengine.MatchFilter;
import com.velronia.xeams.rulesengine.SubjectFilter;

import unnamed.StringDecoder;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Vector;

/**
 * Saves and retrieves rules against the database storage. Each table related to the 
 * rule is handled here. (Rule Body, Headers, Addresses, Content...)
 */
public class RuleDbWriter implements RuleFilter {

	/**
	 * Used only as a prefix in saveRuleSettings, where the concatenation turns each getter result
	 * into a String before it is stored; by Java string conversion a null value becomes the text
	 * null.
	 */
	private static final String EMPTY = "";

	static {
		// Makes sure the connection pool is ready before first use
		initDatabase();
	}
	
	/**
	 * Loads the routing actions (good, possible and spam) into the rule's action handler
	 * 
	 * @param engineSettings	
	 * @param con
	 * @return	Returns true if loaded successfully, false otherwise
	 */
	private boolean saveRoutes(EngineSettings engineSettings, Connection con) {
		// Reads back the three forwarding rows that saveForwardingRules writes, copying each row's
		// action code and forward-to target into the rule's action handler. The row's kind picks
		// the good, possible or spam setters. A row whose kind matches none of the three is
		// skipped, and when two rows share a kind the later one wins, because each setter
		// overwrites the earlier value.
		DaoRunner dao = new DaoRunner(con);
		
		try {
			// The count query is built by joining fixed text around the rule id. A count of zero
			// returns early, so the do-while below never calls nextRecord when nothing matched.
			int count = dao.countMatching(StringDecoder.decode("") + engineSettings.getRuleId() + " ");
			
			// Having no stored routes is not an error here: it is logged and reported as success,
			// so matches goes on to the remaining loads.
			if ( count == 0 ) {
				LoggingFW.log(10000, this, StringDecoder.decode("") + engineSettings.getRuleId());
				return true;
			}
			
			// The handler is fetched once and reused for every row in the loop.
			MailRuleActionHandler actionHandler = engineSettings.getActionHandler();
			ForwardRecord temp;
			// The do-while reads a record before it tests hasMore, which is sound only because the
			// count above was non-zero.
			do {
				temp = dao.nextRecord();
				
				// Kinds are compared with equalsIgnoreCase, so letter case in the stored kind does
				// not affect which branch is taken.
				if ( temp.getKind().equalsIgnoreCase(StringDecoder.decode("")) ) {
					// Good
					actionHandler.setGoodAction(temp.getAction().intValue());
					actionHandler.setGoodForwardTo(temp.getForwardTo());
				} 
				else if ( temp.getKind().equalsIgnoreCase("") ) {
					// Possible
					actionHandler.setPossibleAction(temp.getAction().intValue());
					actionHandler.setPossibleForwardTo(temp.getForwardTo());
				} 
				else if ( temp.getKind().equalsIgnoreCase("") ) {
					// Spam
					actionHandler.setSpamAction(temp.getAction().intValue());
					actionHandler.setSpamForwardTo(temp.getForwardTo());
				}
				
			} while ( dao.hasMore() );
			
		} catch (SQLException e) {
			// An SQL failure ends the loop and returns false, which in matches skips every later
			// load; handler values already set from earlier rows stay set.
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Loads the stored recipient entries into rule field 10
	 * 
	 * @param engineSettings
	 * @param con
	 * @return Returns true if loaded successfully, false otherwise
	 */
	private boolean saveTextRules(EngineSettings engineSettings, Connection con) {
		// Walks the rows that match the rule id and passes each row's text to setRuleField with
		// field number 10, one call per row in result order. Like the other loaders, a count of
		// zero is logged and returns true.
		RecordUpdater recordUpdater = new RecordUpdater(con);
		
		try {
			int count = recordUpdater.countMatching(StringDecoder.decode("") + engineSettings.getRuleId() + StringDecoder.decode(""));
			
			if ( count == 0 ) {
				LoggingFW.log(10000, this, StringDecoder.decode("") + engineSettings.getRuleId());
				return true;
			}
			
			do {
				// Field 10 belongs to this loader alone; loadExtras fills field 11 and
				// saveAttachmentRules fills field 13 with the same count-then-walk pattern.
				engineSettings.setRuleField(10, recordUpdater.nextRecord().getText());
			} while ( recordUpdater.hasMore() );
			
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
		
		return true;
	}

	/**
	 * Loads the stored recipient addresses into rule field 11
	 *  
	 * @param engineSettings
	 * @param con
	 * @return
	 */
	private boolean loadExtras(EngineSettings engineSettings, Connection con) {
		// Same count-then-walk pattern as saveTextRules, but the rows come through SimpleUpdater
		// and each row's address is handed to rule field 11. saveRecipientAddresses deletes
		// through the same SimpleUpdater class before it writes.
		SimpleUpdater myDb = new SimpleUpdater(con);

		try {
			int count = myDb.countMatching(StringDecoder.decode("") + engineSettings.getRuleId() + StringDecoder.decode(""));
			if ( count == 0 ) {
				LoggingFW.log(10000, this, StringDecoder.decode("") + engineSettings.getRuleId());
				return true;
			}
			
			do {
				// One setRuleField call per stored row, in the order the query returns them.
				engineSettings.setRuleField(11, myDb.nextRecord().getAddress());
			} while ( myDb.hasMore() );
			
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
		
		return true;
	}	
		
	/**
	 *  Loads the filter rules
	 *  
	 * @param engineSettings
	 * @param con
	 * @return
	 */
	private boolean loadFilterRules(EngineSettings engineSettings, Connection con) {
		// Rebuilds one SubjectFilter per stored FiltersRecord and adds it under rule category 7.
		// saveFilterRules writes these same records from getSubjectFilters, clearing them first
		// through the same SqlCountUpdater class.
		SqlCountUpdater recordUpdater = new SqlCountUpdater(con);
		
		try {
			int count = recordUpdater.countMatching(StringDecoder.decode("") + engineSettings.getRuleId() + StringDecoder.decode(""));
			
			if ( count == 0 ) {
				LoggingFW.log(10000, this, StringDecoder.decode("") + engineSettings.getRuleId());
				return true;
			}
			
			FiltersRecord temp;
			do {
				temp = recordUpdater.nextRecord();
				
				// A new filter object is built for every row, so no settings carry over from one
				// row to the next.
				SubjectFilter filter = new SubjectFilter();
				
				// The stored match-case value is a flag string, turned into a boolean by comparing
				// it with a fixed value; saveFilterRules produces it with the matching ternary.
				filter.setMatchCase(temp.getMatchCaseFlag().equals(""));
				filter.setOperator(temp.getOperator().intValue());
				filter.setValue(temp.getValue());
				filter.setWeight(temp.getWeight());
				filter.setTimestamp(temp.getTimestamp().getTime());
				filter.setRank(temp.getRank().intValue());
				
				engineSettings.addRule(7, filter);
				
			} while ( recordUpdater.hasMore() );
			
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Gets the general and advanced settings of the rule from the database
	 * 
	 * @param engineSettings
	 * @param con
	 * @return
	 */
	private boolean loadRuleBody(EngineSettings engineSettings, Connection con) {
		// Copies the rule's main settings row, read through ItemList as a ConnectedRecord, field
		// by field into the EngineSettings and its advanced options. Unlike the other loaders, a
		// missing row counts as a failure: it returns false, and in matches that skips every later
		// load. If more than one row matched, each pass overwrites the previous values, so the
		// last row read wins.
		ItemList myDb = new ItemList(con);
		
		try {
			int matchCount = myDb.countMatching(StringDecoder.decode("") + engineSettings.getRuleId());
			if ( matchCount == 0 ) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + engineSettings.getRuleId());
				return false;
			}
			
			ConnectedRecord dbRecord;
			do {
				dbRecord = myDb.nextRecord();
				
				engineSettings.setCategory(dbRecord.getCategory().intValue());
				engineSettings.setPriority(dbRecord.getPriority().intValue());
				engineSettings.setFlags(dbRecord.getFlags().intValue());
				engineSettings.setGroupId(dbRecord.getGroupId().intValue());
				engineSettings.setMode(dbRecord.getMode().intValue());
				engineSettings.setSeverity(dbRecord.getSeverity().intValue());
				// Boolean settings are stored as flag strings and recovered by comparing with
				// fixed values. Active is the one inverted test: it is true when the stored flag
				// differs from its value.
				engineSettings.setEnabled(dbRecord.getEnabledFlag().equals(StringDecoder.decode("")));
				engineSettings.setActive(!dbRecord.getActiveFlag().equals(""));
				engineSettings.setLimit(dbRecord.getLimit().intValue());
				engineSettings.setOrder(dbRecord.getOrder().intValue());
				engineSettings.setNegated(dbRecord.getNegatedFlag().equals(StringDecoder.decode("")));
				engineSettings.setMatchCase(dbRecord.getMatchCaseFlag().equals(StringDecoder.decode("")));
				engineSettings.setWeight(dbRecord.getWeight().intValue());
				engineSettings.setRetries(dbRecord.getRetries().intValue());
				engineSettings.setTimeout(dbRecord.getTimeout().intValue());
				engineSettings.setCount(dbRecord.getCount().intValue());
				engineSettings.setMaxSize(dbRecord.getMaxSize().intValue());
				engineSettings.setLevel(dbRecord.getLevel().intValue());
				engineSettings.setThreshold(dbRecord.getThreshold().intValue());
				engineSettings.setCountLimit(dbRecord.getCountLimit().intValue());
				engineSettings.setStatus(dbRecord.getMode().intValue());
				engineSettings.setIndex(dbRecord.getIndex().intValue());
				// Expiration is the only setting read with longValue, and the raw flag is narrowed
				// with byteValue.
				engineSettings.setExpiration(dbRecord.getExpirationTime().longValue());
				engineSettings.setRawFlag(dbRecord.getRawFlag().byteValue());
				engineSettings.setExcluded(dbRecord.getExcludedFlag().equals(StringDecoder.decode("")));
				engineSettings.setOwnerId(dbRecord.getOwnerId().intValue());
				// The advanced section and its options object are reached through getAdvanced and
				// getAdvancedOptions, so both must be non-null before loading, or the call throws
				// NullPointerException, which the SQLException handler does not catch.
				engineSettings.getAdvanced().setAdvancedFlag(dbRecord.getAdvancedFlag().equals(StringDecoder.decode("")));
				engineSettings.getAdvanced().getAdvancedOptions().setOption1(dbRecord.getOption1().intValue());
				engineSettings.getAdvanced().getAdvancedOptions().setOption2(dbRecord.getOption2().intValue());
				engineSettings.getAdvanced().getAdvancedOptions().setOption3(dbRecord.getOption3().intValue());
				engineSettings.getAdvanced().getAdvancedOptions().setOption4(dbRecord.getOption4().intValue());
				engineSettings.getAdvanced().getAdvancedOptions().setOption5(dbRecord.getOption5().intValue());
				engineSettings.getAdvanced().getAdvancedOptions().setOption6(dbRecord.getOption5().intValue());
				engineSettings.getAdvanced().getAdvancedOptions().setOption7(dbRecord.getOption7().intValue());
				engineSettings.getAdvanced().getAdvancedOptions().setOption8(dbRecord.getOption8().intValue());
				
			}  while (myDb.hasMore());
			
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
		
		return true;
	}
	
	/**
	* Loads the body rules of the rule
	* 
	* @param engineSettings
	* @param con
	* @return
	*/
	private boolean loadRuleConditions(EngineSettings engineSettings, Connection con) {
		// Rebuilds the body filters, one BodyFilter per TimestampedJdbcRecord read through
		// CachedRowDeleter, each added under category 2. saveRuleConditions clears and rewrites
		// the same records from getBodyFilters.
		CachedRowDeleter myDb = new CachedRowDeleter(con);
		
		try {
			int matchCount = myDb.countMatching(StringDecoder.decode("") + engineSettings.getRuleId() + StringDecoder.decode(""));
			if ( matchCount == 0 ) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + engineSettings.getRuleId());
				return true;
			}
			
			TimestampedJdbcRecord dbRecord;
			do {
				dbRecord = myDb.nextRecord();
				
				BodyFilter subRule;
				subRule = new BodyFilter();
				
				// Match-case and pre-processor are both flag strings compared with fixed values,
				// matching the ternaries that saveRuleConditions writes.
				subRule.setMatchCase(dbRecord.getMatchCaseFlag().equals(""));
				subRule.setOperator(dbRecord.getOperator().intValue());
				subRule.setPreProcessor(dbRecord.getPreProcessorFlag().equals(""));
				subRule.setValue(dbRecord.getValue());
				subRule.setWeight(dbRecord.getWeight());
				subRule.setTimestamp(dbRecord.getTimestamp().getTime());
				subRule.setKind(dbRecord.getKind().intValue());
				
				engineSettings.addRule(2, subRule);
				
			}  while (myDb.hasMore());
			
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}

		return true;		
	}
	
	/**
	 * Saves the general settings of the rule, inserting a new row or updating the existing one
	 * 
	 * @param engineSettings
	 * @param con
	 * @return
	 */
	private boolean saveRuleSettings(EngineSettings engineSettings, Connection con) {
		// Writes the rule's main row through ConnectedRecord, choosing insert or update by whether
		// a row with this rule id already exists. The creation timestamp is set only for a new
		// row; the update timestamp is refreshed on every save.
		ConnectedRecord db = new ConnectedRecord(con);
		boolean isNewEntry = true;
		
		try {
			// exists is queried before any setter runs, so isNewEntry reflects what is already
			// stored and not the values about to be written. A rule id seen for the first time
			// takes the insert path.
			isNewEntry = ! db.exists(new Integer(engineSettings.getRuleId()));
			
			db.setType(new Integer(engineSettings.getType()));
			
			if ( isNewEntry ) {
				db.setCreatedAt(new Timestamp(System.currentTimeMillis()));
			}
			
			db.setPriority(new Integer(engineSettings.getPriority()));
			db.setGroupId(new Integer(engineSettings.getGroupId()));
			db.setUpdatedAt(new Timestamp(System.currentTimeMillis()));
			db.setFlags(new Integer(engineSettings.getFlags()));
			db.setRuleId(new Integer(engineSettings.getRuleId()));
			
			db.setSeverity(new Integer(engineSettings.getSeverity()));
			// Text settings are prefixed with EMPTY to force String conversion before storage.
			db.setName(EMPTY + engineSettings.getName());
			db.setDescription(EMPTY + engineSettings.getDescription());
			db.setMode(new Integer(engineSettings.getMode()));
			db.setStatus(new Integer(engineSettings.getStatus()));
			
			db.setMessage(EMPTY + engineSettings.getMessage());
			db.setNote(EMPTY + engineSettings.getNote());
			
			db.setLimit(new Integer(engineSettings.getLimit()));
			db.setOrder(new Integer(engineSettings.getOrder()));
			db.setCategory(new Integer(engineSettings.getCategory()));
			
			db.setCount(new Integer(engineSettings.getCount()));
			db.setCountMax(new Integer(engineSettings.getCount()));
			db.setTimeout(new Integer(engineSettings.getTimeout()));
			db.setRetries(new Integer(engineSettings.getRetries()));
			db.setLevel(new Integer(engineSettings.getLevel()));
			
			db.setWeight(new Integer(engineSettings.getWeight()));
			db.setThreshold(new Integer(engineSettings.getThreshold()));
			
			// Score is the only setting boxed as a Double; the other numeric settings are boxed as
			// Integer.
			db.setScore(new Double(engineSettings.getScore()));
			db.setMaxSize(new Integer(engineSettings.getMaxSize()));
			db.setLimitCount(new Integer(engineSettings.getLimitCount()));
			
			db.setBody(EMPTY + engineSettings.getBody());
			db.setPosition(new Integer(engineSettings.getPosition()));
			db.setExtra(EMPTY + engineSettings.getAdvanced().getLabel());
			
			db.setOption1(new Integer(engineSettings.getAdvanced().getAdvancedOptions().getOption1()));
			db.setOption2(new Integer(engineSettings.getAdvanced().getAdvancedOptions().getOption2()));
			db.setOption3(new Integer(engineSettings.getAdvanced().getAdvancedOptions().getOption3()));
			db.setOption4(new Integer(engineSettings.getAdvanced().getAdvancedOptions().getOption4()));
			db.setOption5(new Integer(engineSettings.getAdvanced().getAdvancedOptions().getOption5()));
			db.setOption6(new Integer(engineSettings.getAdvanced().getAdvancedOptions().getOption6()));
			db.setOption7(new Integer(engineSettings.getAdvanced().getAdvancedOptions().getOption7()));
			
			// The earlier exists check decides which statement runs. An SQLException from either
			// path is logged and returns false, which in appliesTo skips all eleven saves that
			// follow.
			if ( isNewEntry ) {
				db.insert();
			} else {
				db.update();
			}
			
		}
		catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Loads the list of blacklist servers to be used
	 * 
	 * @param engineSettings
	 * @param con
	 * @return
	 */
	private boolean loadBlacklists(EngineSettings engineSettings, Connection con) {
		// Rebuilds one BlacklistServer per stored TimestampedStore row under category 5, copying
		// text fields as they are and turning the three flag strings into booleans. The server's
		// last-modified time comes from the row's timestamp and its origin from the row's rank
		// column.
		SqlUpdateRunner myDb = new SqlUpdateRunner(con);
		
		try {
			
			int count = myDb.countMatching(StringDecoder.decode("") + engineSettings.getRuleId());

			if ( count == 0 ) {
				LoggingFW.log(10000, this, StringDecoder.decode("") + engineSettings.getRuleId());
				return true;
			}
		    
			do {
				TimestampedStore temp = myDb.nextRecord();
				
				BlacklistServer blacklistServer = new BlacklistServer();
				
				blacklistServer.setDescription(temp.getDescription());
				blacklistServer.setDomain(temp.getDomain());
				blacklistServer.setEnabled(temp.getEnabledFlag().equals(""));
				blacklistServer.setFirstIPOnly(temp.getFirstIPFlag().equals(""));
				blacklistServer.setFullName(temp.getFullName());
				blacklistServer.setIpReversed(temp.getIpReversedFlag().equals(""));
				blacklistServer.setLookupUrl(temp.getLookupUrl());
				blacklistServer.setMsgIfFound(temp.getMsgIfFound());
				blacklistServer.setResultIfBlackListed(temp.getResultIfBlackListed());
				// getTime converts the stored Timestamp to milliseconds since the epoch, the unit
				// setLastModified receives.
				blacklistServer.setLastModified(temp.getTimestamp().getTime());
				blacklistServer.setScore(temp.getScore().intValue());
				blacklistServer.setOrigin(temp.getRank().intValue());
				blacklistServer.setShortName(temp.getShortName());
				blacklistServer.setSiteUrl(temp.getSiteUrl());
				
				engineSettings.addRule(5, blacklistServer);
			} while ( myDb.hasMore() );
			
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Load the custom rules if any
	 * 
	 * @param engineSettings
	 * @param con
	 * @return
	 */
	private boolean loadCustomFilters(EngineSettings engineSettings, Connection con) {
		// Recreates plug-in filters by reflection. Each row stores a class name, which is loaded
		// with Class.forName and instantiated with newInstance, so the class needs an accessible
		// no-argument constructor.
		ConnectionDeleter entityDbFilterConnector = new ConnectionDeleter(con);
		
		try {
			int count = entityDbFilterConnector.countMatching(StringDecoder.decode("") + engineSettings.getRuleId() + StringDecoder.decode(""));
			
			// Sanity check to make sure this rule has something in it
			if ( count == 0 ) {
				LoggingFW.log(10000, this, StringDecoder.decode("") + engineSettings.getRuleId());
				return true;
			}
			
			do {
				TimestampedRecord2 temp = entityDbFilterConnector.nextRecord();

				CustomFilter customRule = null;
				
				// The name must be the fully qualified class name, which saveCustomFilters writes
				// through getClass().getName().
				String className = temp.getClassName();
				
				try {
					// Class.forName resolves through the class loader of this class, so the
					// plug-in class must be visible to that loader.
					Class clazz = Class.forName(className);

					Object instance = clazz.newInstance();

					// An instance that is not a CustomFilter is dropped without a log entry and
					// adds nothing to the rule.
					if ( instance instanceof CustomFilter )  {
						customRule = (CustomFilter)instance;
						
						customRule.setEnabled(temp.getEnabledFlag().equals(""));
						customRule.setWeight(temp.getWeight());
						customRule.setLastModified(temp.getTimestamp().getTime());
						customRule.setOrigin(temp.getOrigin());
						
						engineSettings.addRule(3, customRule);
					}
				} catch (InstantiationException e) {
					// Reflection failures are logged per row and the loop moves on, so a bad class
					// name loses only that filter and the method can still return true.
					LoggingFW.log(40000, this, e.getMessage(), e);
				} catch (IllegalAccessException e) {
					LoggingFW.log(40000, this, e.getMessage(), e);								
				} catch (ClassNotFoundException e) {
					LoggingFW.log(40000, this, e.getMessage(), e);
				}
				
			    
			} while ( entityDbFilterConnector.hasMore() );
			
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
		
		return true;
	}
	
	@Override
	public boolean isActive() {
		return false;
	}

	/**
	 * Replaces the stored addresses of the rule
	 * 
	 * @param engineSettings
	 * @param con
	 * @return
	 */
	private boolean saveAddresses(EngineSettings engineSettings, Connection con) {
		// Delete all previous entries 
		try {
			// Old rows are removed by rule id before inserting, so saving is a full replace: a
			// rule with an empty address list ends with no stored addresses.
			DeleteExecutor deleteExecutor = new DeleteExecutor(con);
			deleteExecutor.deleteById(engineSettings.getRuleId());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}

		// Raw Iterator with a cast: every element of getAddresses must be a String, or the cast
		// throws ClassCastException.
		for (Iterator iter = engineSettings.getAddresses().iterator(); iter.hasNext();) {
			String address = (String) iter.next();
			
			// Each address gets a new TimedRecord2 tagged with the rule id and kind 3, the same
			// kind that saveRecipients and saveRecipientAddresses use.
			TimedRecord2 record = new TimedRecord2(con);
			record.setAddress(address);
			record.setRuleId(new Integer(engineSettings.getRuleId()));
			record.setKind(new Integer(3));
			// Only the delete sits inside the try, so the method returns false only when that
			// delete fails; the result of save is not checked.
			record.save();
		}

		return true;
	}

	/**
	 * Replaces the stored recipient addresses of the rule
	 * 
	 * @param engineSettings
	 * @param con
	 * @return
	 */
	private boolean saveRecipientAddresses(EngineSettings engineSettings, Connection con) {
		// Delete all previous entries
		try {
			// Same replace pattern as saveAddresses: delete by rule id through SimpleUpdater, then
			// insert one StatusRecord per string from getRecipientAddresses, each with kind 3.
			SimpleUpdater recordUpdater = new SimpleUpdater(con);
			recordUpdater.deleteById(engineSettings.getRuleId());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}

		for (Iterator iter = engineSettings.getRecipientAddresses().iterator(); iter.hasNext();) {
			String address = (String) iter.next();
			
			StatusRecord record = new StatusRecord(con);
			record.setRuleId(new Integer(engineSettings.getRuleId()));
			record.setAddress(address);
			record.setKind(new Integer(3));
			record.insert();
		}
		
		return true;
	}	
	
	/**
	 * Loads the header rules
	 * 
	 * @param engineSettings
	 * @param con
	 * @return
	 */
	private boolean loadHeaderRules(EngineSettings engineSettings, Connection con) {
		// Rebuilds HeaderFilter objects under category 4 from rows read through MailLogDeleter.
		// saveContentRules clears and refills these rows through the same MailLogDeleter and
		// TimestampedRecord classes.
		MailLogDeleter recordDeleter = new MailLogDeleter(con);
		
		try {
			int count = recordDeleter.countMatching(StringDecoder.decode("") + engineSettings.getRuleId() + StringDecoder.decode(""));
			
			if ( count == 0 ) {
				LoggingFW.log(10000, this, StringDecoder.decode("") + engineSettings.getRuleId());
				return true;
			}
		    
			do {
				TimestampedRecord temp = recordDeleter.nextRecord();
				
				HeaderFilter headerFilter = new HeaderFilter();
				
				headerFilter.setMatchCase(temp.getMatchCaseFlag().equals(""));
				headerFilter.setOperator(temp.getOperator().intValue());
				headerFilter.setHeaderType(temp.getHeaderType());
				headerFilter.setValue(temp.getValue());
				headerFilter.setWeight(temp.getWeight());
				headerFilter.setTimestamp(temp.getTimestamp().getTime());
				headerFilter.setPosition(temp.getPosition().intValue());
				
				engineSettings.addRule(4, headerFilter);
				
			} while ( recordDeleter.hasMore() );
			
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
		
		return true;
	}	

	/**
	 * Replaces the stored custom filters of the rule
	 * 
	 * @param engineSettings
	 * @param con
	 * @return
	 */
	private boolean saveCustomFilters(EngineSettings engineSettings, Connection con) {
		// Delete all previous entries
		try {
			// Clears the rule's stored custom filters first; if that delete fails the method
			// returns false before any row is inserted.
			ConnectionDeleter entityDbFilterConnector = new ConnectionDeleter(con);
			entityDbFilterConnector.deleteById(engineSettings.getRuleId());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}

		for (Iterator iter = engineSettings.getCustomFilters().iterator(); iter.hasNext();) {
			CustomFilter customFilter = (CustomFilter) iter.next();
			
			TimestampedRecord2 temp = new TimestampedRecord2(con);
			// The runtime class name is stored in the form that Class.forName reads back in
			// loadCustomFilters, so each filter class must stay loadable under that name to be
			// restored.
			temp.setClassName(customFilter.getClass().getName());
			temp.setEnabled(customFilter.isEnabled() ? "" : "");
			temp.setRuleId(new Integer(engineSettings.getRuleId()));
			temp.setWeight(new Integer(customFilter.getWeight()));
			temp.setOrigin(new Integer(customFilter.getOrigin()));
			temp.insert();
		}

		return true;
	}

	/**
	 * Save the forwarding rules
	 * 
	 * @param engineSettings
	 * @param con
	 * @return
	 */
	private boolean saveForwardingRules(EngineSettings engineSettings, Connection con) {
		// Delete all previous entries
		try {
			// Old forwarding rows are removed with executeUpdateFor on the rule id before new ones
			// go in, so a save writes one good, one possible and one spam row for the rule.
			DaoRunner myDb = new DaoRunner(con);
			myDb.executeUpdateFor(engineSettings.getRuleId());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
		
		// All three rows take their action code and forward-to target from the same action handler
		// that saveRoutes fills when loading.
		MailRuleActionHandler actionHandler = engineSettings.getActionHandler();

		// Good Mail 
		ForwardRecord goodRecord = new ForwardRecord(con);
		goodRecord.setRuleId(new Integer(engineSettings.getRuleId()));
		goodRecord.setKind(StringDecoder.decode(""));
		goodRecord.setForwardTo(actionHandler.getGoodForwardTo());
		goodRecord.setAction(new Integer(actionHandler.getGoodAction()));
		goodRecord.insert();

		// Possible Spam
		ForwardRecord possibleRecord = new ForwardRecord(con);
		possibleRecord.setRuleId(new Integer(engineSettings.getRuleId()));
		possibleRecord.setKind("");
		possibleRecord.setForwardTo(actionHandler.getPossibleForwardTo());
		possibleRecord.setAction(new Integer(actionHandler.getPossibleAction()));
		possibleRecord.insert();

		// Spam
		ForwardRecord spamRecord = new ForwardRecord(con);
		spamRecord.setRuleId(new Integer(engineSettings.getRuleId()));
		spamRecord.setKind("");
		spamRecord.setForwardTo(actionHandler.getSpamForwardTo());
		spamRecord.setAction(new Integer(actionHandler.getSpamAction()));
		spamRecord.insert();
		
		return true;
	}

	/**
	 * Replaces the stored body rules of the rule
	 * 
	 * @param engineSettings
	 * @param con
	 * @return
	 */
	private boolean saveRuleConditions(EngineSettings engineSettings, Connection con) {
		// Delete all previous entries
		try {
			// Replace pattern: delete this rule's body rows through CachedRowDeleter, then insert
			// one TimestampedJdbcRecord per entry of getBodyFilters.
			CachedRowDeleter myDb = new CachedRowDeleter(con);
			myDb.deleteById(engineSettings.getRuleId());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
		
		Vector bodyFilters = engineSettings.getBodyFilters();
		
		for (int i = 0; i < bodyFilters.size(); i++) {
		    TimestampedJdbcRecord tempRecord = new TimestampedJdbcRecord(con);
		    
		    // The vector must hold only BodyFilter objects, or this cast throws
		    // ClassCastException.
		    BodyFilter bodyFilter = (BodyFilter)bodyFilters.get(i);
		    
		    tempRecord.setMatchCase(bodyFilter.isMatchCase() ? "" : "");
		    tempRecord.setOperator(new Integer(bodyFilter.getOperator()));
		    tempRecord.setPreProcessor(bodyFilter.isPreProcessor() ? "" : "");
		    tempRecord.setRuleId(new Integer(engineSettings.getRuleId()));
		    tempRecord.setValue(bodyFilter.getValue());
		    tempRecord.setWeight(new Integer(bodyFilter.getWeight()));
		    tempRecord.setKind(new Integer(bodyFilter.getKind()));
			tempRecord.insert();
		}
		
		return true;
	}

	/**
	 * Replaces the stored header rules of the rule
	 * 
	 * @param engineSettings
	 * @param con
	 * @return Returns true if saved successfully, false otherwise
	 */
	private boolean saveContentRules(EngineSettings engineSettings, Connection con) {
		// Delete all previous entries
		try {
			// Clears the rule's rows through MailLogDeleter and writes one TimestampedRecord per
			// HeaderFilter from getHeaderFilters, which loadHeaderRules reads back under category
			// 4.
			MailLogDeleter myDb = new MailLogDeleter(con);
			myDb.deleteById(engineSettings.getRuleId());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}

		Vector headerFilters = engineSettings.getHeaderFilters();
		
		for (int i = 0; i < headerFilters.size(); i++) {
		    TimestampedRecord tempRecord = new TimestampedRecord(con);
		    
		    HeaderFilter headerFilter = (HeaderFilter)headerFilters.get(i);
		    
		    tempRecord.setMatchCase(headerFilter.isMatchCase() ? "" : "");
		    tempRecord.setOperator(new Integer(headerFilter.getOperator()));
		    tempRecord.setRuleId(new Integer(engineSettings.getRuleId()));
		    tempRecord.setValue(headerFilter.getValue());
		    tempRecord.setWeight(new Integer(headerFilter.getWeight()));
		    tempRecord.setHeaderType(new Integer(headerFilter.getHeaderType()));
		    tempRecord.setPosition(new Integer(headerFilter.getPosition()));
			tempRecord.insert();
		}
		
		return true;
	}
	
	/**
	 * Loads the stored addresses into rule field 13
	 * 
	 * @param engineSettings
	 * @param con
	 * @return Returns true if loaded successfully, false otherwise
	 */
	private boolean saveAttachmentRules(EngineSettings engineSettings, Connection con) {
		// Reads through DeleteExecutor, the class saveAddresses also uses for its delete, and
		// passes each matching row's name to setRuleField with field 13. A count of zero is logged
		// and returns true.
		DeleteExecutor deleteExecutor = new DeleteExecutor(con);
		
		try {
			int count = deleteExecutor.countMatching(StringDecoder.decode("") + engineSettings.getRuleId() + StringDecoder.decode(""));
			
			if ( count == 0 ) {
				LoggingFW.log(10000, this, StringDecoder.decode("") + engineSettings.getRuleId());
				return true;
			}
			
			do {
				engineSettings.setRuleField(13, deleteExecutor.nextRecord().getName());
			} while ( deleteExecutor.hasMore() );
			
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
		
		return true;
	}	
	
	/**
	 * Deletes any previously saved recipients and saves the current ones to the database
	 * 
	 * @param engineSettings
	 * @param con
	 * @return
	 */
	private boolean saveRecipients(EngineSettings engineSettings, Connection con) {
		// Delete all previous entries
		try {
			// Deletes with runUpdate on the rule id through RecordUpdater, the class saveTextRules
			// reads with, then inserts one StampedDbRecord per string in getRecipients, each
			// tagged with kind 3.
			RecordUpdater myDb = new RecordUpdater(con);
			myDb.runUpdate(engineSettings.getRuleId());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
		
		for (Iterator iter = engineSettings.getRecipients().iterator(); iter.hasNext();) {
			String address = (String) iter.next();
			
			StampedDbRecord record = new StampedDbRecord(con);
			record.setAddress(address);
			record.setRuleId(new Integer(engineSettings.getRuleId()));
			record.setKind(new Integer(3));
			record.insert();
		}
		return true;
	}
	
	/**
	 * Replaces the stored match rules of the rule
	 * 
	 * @param engineSettings
	 * @param con
	 * @return
	 */
	private boolean saveMatchRules(EngineSettings engineSettings, Connection con) {
		// Delete all previous entries
		try {
			// Replace pattern for match filters: runUpdate on UpdateStatement clears this rule's
			// rows, then each MatchFilter becomes an AuditedRecord that saveSenderRules reads back
			// under category 6.
			UpdateStatement myDb = new UpdateStatement(con);
			myDb.runUpdate(engineSettings.getRuleId());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}

		Vector matchStuff = engineSettings.getMatchFilters();
		
		for (int i = 0; i < matchStuff.size(); i++) {
		    AuditedRecord tempRecord = new AuditedRecord(con);
		    
		    MatchFilter matchFilter = (MatchFilter)matchStuff.get(i);
		    
		    tempRecord.setMatchCase(matchFilter.isMatchCase() ? "" : "");
		    tempRecord.setOperator(new Integer(matchFilter.getOperator()));
		    tempRecord.setRuleId(new Integer(engineSettings.getRuleId()));
		    tempRecord.setValue(matchFilter.getValue());
		    tempRecord.setWeight(new Integer(matchFilter.getWeight()));
		    tempRecord.setKind(new Integer(matchFilter.getKind()));
			tempRecord.insert();
		}
		
		return true;
	}
	
	/**
	 * Replaces the stored filter rules of the rule
	 * 
	 * @param engineSettings
	 * @param con
	 * @return
	 */
	private boolean saveFilterRules(EngineSettings engineSettings, Connection con) {
		// Delete all previous entries
		try {
			// Clears through SqlCountUpdater and writes one FiltersRecord per SubjectFilter from
			// getSubjectFilters; each entry must be a SubjectFilter for the cast below.
			SqlCountUpdater myDb = new SqlCountUpdater(con);
			myDb.deleteById(engineSettings.getRuleId());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}

		Vector subjectFilters = engineSettings.getSubjectFilters();
		
		for (int i = 0; i < subjectFilters.size(); i++) {
		    FiltersRecord tempRecord = new FiltersRecord(con);
		    
		    SubjectFilter subjectFilter = (SubjectFilter)subjectFilters.get(i);
		    
		    tempRecord.setMatchCase(subjectFilter.isMatchCase() ? "" : "");
		    tempRecord.setOperator(new Integer(subjectFilter.getOperator()));
		    tempRecord.setRuleId(new Integer(engineSettings.getRuleId()));
		    tempRecord.setValue(subjectFilter.getValue());
		    tempRecord.setWeight(new Integer(subjectFilter.getWeight()));
		    // Rank is kept so that loadFilterRules can restore it with setRank.
		    tempRecord.setRank(new Integer(subjectFilter.getRank()));
			tempRecord.insert();
		}
		
		return true;
	}
	
	/**
	 * Loads the attachment rules
	 * 
	 * @param engineSettings
	 * @param con
	 * @return
	 */
    private boolean loadSubjectRules(EngineSettings engineSettings, Connection con) {
		// Rebuilds AttachmentFilter objects under category 1 from TimedRecord rows read through
		// SqlIntUpdater; saveSubjectRules clears and rewrites these rows through the same class.
		SqlIntUpdater recordUpdater = new SqlIntUpdater(con);
		
		try {
			int count = recordUpdater.countMatching(StringDecoder.decode("") + engineSettings.getRuleId() + StringDecoder.decode(""));
			
			if ( count == 0 ) {
				LoggingFW.log(10000, this, StringDecoder.decode("") + engineSettings.getRuleId());
				return true;
			}
			
			do {
				TimedRecord attachmentRecord = recordUpdater.nextRecord();
				
				AttachmentFilter attachmentFilter = new AttachmentFilter();
				
				attachmentFilter.setMatchCase(attachmentRecord.getMatchCaseFlag().equals(""));
				attachmentFilter.setOperator(attachmentRecord.getOperator().intValue());
				attachmentFilter.setValue(attachmentRecord.getValue());
				attachmentFilter.setWeight(attachmentRecord.getWeight());
				attachmentFilter.setTimestamp(attachmentRecord.getTimestamp().getTime());
				attachmentFilter.setPosition(attachmentRecord.getPosition().intValue());
				// No expiration column is read, so every loaded attachment filter starts with
				// expiration time 0.
				attachmentFilter.setExpirationTime(0L);
				
				engineSettings.addRule(1, attachmentFilter);
			} while ( recordUpdater.hasMore() );
			
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}

        return true;
    }

    /**
     * Replaces the stored attachment rules of the rule
     * 
     * @param engineSettings
     * @param con
     * @return
     */
    private boolean saveSubjectRules(EngineSettings engineSettings, Connection con) {
		// Delete all previous entries
		try {
			// Deletes with executeUpdate on the rule id, then writes one TimedRecord per
			// AttachmentFilter from getAttachmentFilters, carrying match case, operator, value,
			// weight and position.
			SqlIntUpdater recordUpdater = new SqlIntUpdater(con);
			recordUpdater.executeUpdate(engineSettings.getRuleId());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}

		Vector subjectFilters = engineSettings.getAttachmentFilters();
		
		for (int i = 0; i < subjectFilters.size(); i++) {
		    TimedRecord tempRecord = new TimedRecord(con);
		    
		    AttachmentFilter subjectFilter = (AttachmentFilter)subjectFilters.get(i);
		    
		    tempRecord.setMatchCase(subjectFilter.isMatchCase() ? "" : "");
		    tempRecord.setOperator(new Integer(subjectFilter.getOperator()));
		    tempRecord.setRuleId(new Integer(engineSettings.getRuleId()));
		    tempRecord.setValue(subjectFilter.getValue());
		    tempRecord.setWeight(new Integer(subjectFilter.getWeight()));
		    tempRecord.setPosition(new Integer(subjectFilter.getPosition()));
			tempRecord.insert();
		}
		
		return true;
	}
	
	/**
	 * Replaces the stored list of blacklist servers
	 * 
	 * @param engineSettings
	 * @param con
	 * @return
	 */
	private boolean saveBlacklists(EngineSettings engineSettings, Connection con) {
		// Delete all previous entries
		try {
			// Removes the rule's server rows with executeUpdate, then writes each BlacklistServer
			// into a new TimestampedStore, turning its three booleans into flag strings that
			// loadBlacklists compares on read.
			SqlUpdateRunner myDb = new SqlUpdateRunner(con);
			myDb.executeUpdate(engineSettings.getRuleId());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}		
		
		Vector blacklistServers = engineSettings.getBlacklistServers();
		
		for (int i = 0; i < blacklistServers.size(); i++) {
			TimestampedStore bStore = new TimestampedStore(con);
			BlacklistServer blacklistServer = (BlacklistServer)blacklistServers.get(i);
			
			bStore.setDescription(blacklistServer.getDescription());
			bStore.setDomain(blacklistServer.getDomain());
			bStore.setEnabledFlag(blacklistServer.isEnabled() ? "" : "");
			bStore.setFirstIPFlag(blacklistServer.isFirstIPOnly() ? "" : "");
			bStore.setFullName(blacklistServer.getFullName());
			bStore.setIpReversedFlag(blacklistServer.isIpReversed() ? "" : "");
			bStore.setLookupUrl(blacklistServer.getLookupUrl());
			bStore.setMsgIfFound(blacklistServer.getMsgIfFound());
			bStore.setRuleId(new Integer(engineSettings.getRuleId()));
			bStore.setResultIfBlackListed(blacklistServer.getResultIfBlackListed());
			bStore.setScore(new Integer(blacklistServer.getScore()));
			bStore.setShortName(blacklistServer.getShortName());
			bStore.setSiteUrl(blacklistServer.getSiteUrl());
			// Rank is set to 1 for every server instead of being taken from the server object;
			// loadBlacklists maps this rank onto the server's origin.
			bStore.setRank(new Integer(1));
			bStore.update();
		}

		return true;
	}
	
	/**
	 * Saves all parts of the rule to the database
	 * 
	 * @param engineSettings
	 * @return
	 */
	@Override
	public boolean appliesTo(EngineSettings engineSettings) {
		// Borrows one pooled connection, runs the twelve save helpers on it in a fixed order, and
		// returns their combined result.
		LoggingFW.log(10000, this, StringDecoder.decode(""));
		
		Connection con;
		try {
			// If no connection can be obtained, false is returned before anything is written.
			con = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode(""));
			return false;
		}

		// Rule settings go first, and because each later step is guarded by ok &&, a false from
		// any helper skips all that follow. For example, if saveBlacklists fails, the settings row
		// stays written, the ten later helpers never run, and the method returns false.
		boolean ok = saveRuleSettings(engineSettings, con);
		ok = ok && saveBlacklists(engineSettings, con);
		ok = ok && saveRuleConditions(engineSettings, con);
		ok = ok && saveContentRules(engineSettings, con);
		ok = ok && saveMatchRules(engineSettings, con);
		ok = ok && saveFilterRules(engineSettings, con);
		ok = ok && saveSubjectRules(engineSettings, con);
		ok = ok && saveRecipients(engineSettings, con);
		ok = ok && saveAddresses(engineSettings, con);
		ok = ok && saveCustomFilters(engineSettings, con);
		ok = ok && saveRecipientAddresses(engineSettings, con);
		ok = ok && saveForwardingRules(engineSettings, con);
		
		// Rule id 0 also triggers createTables on the same connection, after the saves and
		// whatever ok holds; any exception it raises is swallowed, so it cannot change the result.
		if ( engineSettings.getRuleId() == 0 ) {
			SchemaInitializer myUtil = new SchemaInitializer(con);
			
			try {
				myUtil.createTables();
			} catch (VelroniaException e) {
				// Failure here is ignored
			}
		}

		// The connection goes back to the pool only after every helper has either run or been
		// skipped, so all of them share this one connection.
		ConnectionPool.getInstance().release(con);
		
		return ok;
	}

	/**
	 * Loads all parts of the rule from the database
	 * 
	 * @param engineSettings
	 * @return
	 */
	@Override
    public boolean matches(EngineSettings engineSettings) {
		// Loads every stored part into the given EngineSettings over one pooled connection. The
		// connection is released in finally, so it goes back to the pool even when a load throws.
		LoggingFW.log(10000, this, StringDecoder.decode(""));
		Connection con;
		
		boolean ok = true;
		
		try {
			con = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode(""));
			return false;
		}
		
		try {
			// ensureRuleRow runs unconditionally before the chain. loadRuleBody then returns false
			// when no settings row exists, and that false skips all eleven loaders after it.
			ensureRuleRow(con, engineSettings.getRuleId());
			ok = ok && loadRuleBody(engineSettings, con);
			ok = ok && loadRuleConditions(engineSettings, con);
			ok = ok && loadHeaderRules(engineSettings, con);
			ok = ok && saveSenderRules(engineSettings, con);
			ok = ok && loadFilterRules(engineSettings, con);
			ok = ok && loadSubjectRules(engineSettings, con);
			ok = ok && loadBlacklists(engineSettings, con);
			ok = ok && loadCustomFilters(engineSettings, con);
			ok = ok && saveTextRules(engineSettings, con);
			ok = ok && saveAttachmentRules(engineSettings, con);
			ok = ok && loadExtras(engineSettings, con);
			ok = ok && saveRoutes(engineSettings, con);
		} catch (Exception e) {
			// Any other exception is logged and swallowed, and the method returns whatever ok held
			// when it was thrown; for example, a runtime exception inside loadRuleBody leaves ok
			// at true.
			LoggingFW.log(40000, this, e.getMessage(), e);
		} finally {
			ConnectionPool.getInstance().release(con);
			
		}
		
        return ok;
    }

    /**
     * Checks for a settings row with this id and, when none exists, runs purgeMessage of a new
     * MailboxPurger on the connection with 0 and the rule id. SQL errors are logged and not
     * rethrown, so matches continues into loadRuleBody either way.
     */
    private void ensureRuleRow(Connection con, int ruleId) {
		try {
			ConnectedRecord connectedRecord = new ConnectedRecord(con);
			boolean ok = connectedRecord.exists(new Integer(ruleId));
			
			// No stored rule with this id yet
			if ( ! ok ) {
				MailboxPurger recordPurger = new MailboxPurger();
				recordPurger.purgeMessage(con, 0, ruleId);
			}
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

    /**
     * Makes sure there is a connection pool ready to be requested...
     */
    private static void initDatabase() {
		// When AppConfig says the database is not used for persistence, no pool is created at all.
		if ( ! AppConfig.getInstance().isDbUsedForPersistence() ) {
			return;
		}
		
		try {
			// Creates the shared pool from the configured URL, user, password and JDBC driver
			// class. The no-argument getInstance calls in appliesTo and matches rely on this
			// having run.
			ConnectionPool.getInstance(AppConfig.getInstance().getDbUrl(), AppConfig.getInstance().getUserId(),
									   AppConfig.getInstance().getPassword(), AppConfig.getInstance().getJdbcClassName(), 
			    					   1, 1);
		} catch (ClassNotFoundException e) {
			// On a missing driver class or a connection error, the persistence flag is switched
			// off in AppConfig so later checks of that flag treat the database as unavailable.
			// Neither exception escapes the static initializer.
			LoggingFW.log(40000, "", StringDecoder.decode("") + e.getMessage());
			AppConfig.getInstance().setDbUsedForPersistence(false);
		} catch (SQLException e) {
			LoggingFW.log(40000, "", StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") );
			AppConfig.getInstance().setDbUsedForPersistence(false);
		}
	}
	
    /**
     * Loads the match rules
     * 
     * @param engineSettings
     * @param con
     * @return
     */
	private boolean saveSenderRules(EngineSettings engineSettings, Connection con) {
		// Reads match filters back: each AuditedRecord from UpdateStatement becomes a MatchFilter
		// added under category 6, restoring the match-case, operator, value, weight and kind that
		// saveMatchRules writes, plus the row's timestamp.
		UpdateStatement myDb = new UpdateStatement(con);
		
		try {
			int count = myDb.countMatching(StringDecoder.decode("") + engineSettings.getRuleId() + StringDecoder.decode(""));
			
			if ( count == 0 ) {
				LoggingFW.log(10000, this, StringDecoder.decode("") + engineSettings.getRuleId());
				return true;
			}
			
			do {
				AuditedRecord matchStuff = myDb.nextRecord();
				
				MatchFilter matchFilter = new MatchFilter();
				
				matchFilter.setMatchCase(matchStuff.getMatchCaseFlag().equals(""));
				matchFilter.setOperator(matchStuff.getOperator().intValue());
				matchFilter.setValue(matchStuff.getValue());
				matchFilter.setWeight(matchStuff.getWeight());
				matchFilter.setTimestamp(matchStuff.getTimestamp().getTime());
				matchFilter.setKind(matchStuff.getKind().intValue());
				
				engineSettings.addRule(6, matchFilter);
			} while ( myDb.hasMore() );
			
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
		
		return true;
	}

}
