package com.velronia.xeams.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.db.BodyFilterDao;
import com.velronia.xeams.db.BodyFilterRecord;
import com.velronia.xeams.db.CustomFilterDao;
import com.velronia.xeams.db.CustomFilterRecord;
import com.velronia.xeams.db.DnsBlacklistDao;
import com.velronia.xeams.db.DnsBlacklistRecord;
import com.velronia.xeams.db.ForwardingDao;
import com.velronia.xeams.db.ForwardingRecord;
import com.velronia.xeams.db.HeaderFilterDao;
import com.velronia.xeams.db.HeaderFilterRecord;
import com.velronia.xeams.db.MatchItemDao;
import com.velronia.xeams.db.MatchItemRecord;
import com.velronia.xeams.db.RecipientAddressRecord;
import com.velronia.xeams.db.RecipientRecord;
import com.velronia.xeams.db.RuleRecord;
import com.velronia.xeams.db.RuleSettingsDao;
import com.velronia.xeams.db.SqlUpdateRunner;
import com.velronia.xeams.db.StringValueDao;
import com.velronia.xeams.db.StringValueRecord;
import com.velronia.xeams.db.SubjectFilterDao;
import com.velronia.xeams.db.SubjectFilterRecord;
import com.velronia.xeams.db.UpdateExecutor;
import com.velronia.xeams.db.WeightedRuleDao;
import com.velronia.xeams.db.WeightedRuleRecord;
import com.velronia.xeams.db.schema.Cleanup;
import com.velronia.xeams.db.schema.Seed;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.rulesengine.BodyFilter;
import com.velronia.xeams.rulesengine.DnsBlacklistEntry;
import com.velronia.xeams.rulesengine.ForwardingSettings;
import com.velronia.xeams.rulesengine.HeaderFilter;
import com.velronia.xeams.rulesengine.MatchItem;
import com.velronia.xeams.rulesengine.Rule;
import com.velronia.xeams.rulesengine.SenderFilter;
import com.velronia.xeams.rulesengine.SubjectFilter;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * Saves rules to and loads them from a database.
 */
public class RulePersister implements RulePersistence {

    // empty string
    private final static String EMPTY = "";

    static {
        // initialize the database connection pool
        initDatabase();
    }

    /**
     * Load the all rules associated with this rule.
     * 
     * @param rule The rule to update
     * @param conn The connection to the database
     * @return <code>true</code> if successful, <code>false</code> otherwise.
     */
    private boolean loadMatchRules(Rule rule, Connection conn) {

        SubjectFilterDao matchDao = new SubjectFilterDao(conn);

        try {
            // check if there are any rules to be loaded
            int count = matchDao.count(StringDecoder.decode("") + rule.getRuleId() + StringDecoder.decode(""));

            // if not, treat it as a successful operation
            if (count == 0) {
                LoggingFW.log(10000, this, StringDecoder.decode("") + rule.getRuleId());
                return true;
            }

            do {
                // get one record at a time
                SubjectFilterRecord rec = matchDao.nextRecord();

                // create a local object
                SubjectFilter sub = new SubjectFilter();

                // initialize the local object
                sub.setMatchCase(rec.getMatchCase().equals(""));
                sub.setOperator(rec.getOperator().intValue());
                sub.setValue(rec.getValue());
                sub.setWeight(rec.getWeight().intValue());
                sub.setLastModified(rec.getTimestamp().getTime());
                sub.setSource(rec.getSource());

                // add it to the rule
                rule.addItem(7, sub);
            } while (matchDao.hasNext());

            // if we have reached here, then everything went well
            return true;

        } catch (SQLException ex) {
            LoggingFW.log(40000, this, ex.getMessage());
            return false;
        }
    }

    /**
     * Load the all rules associated with this rule.
     * 
     * @param rule The rule to update
     * @param conn The connection to the database
     * @return <code>true</code> if successful, <code>false</code> otherwise.
     */
    private boolean loadStringRules(Rule rule, Connection conn) {

        HeaderFilterDao stringDao = new HeaderFilterDao(conn);

        try {
            // check if there are any rules to be loaded
            int count = stringDao.count(StringDecoder.decode("") + rule.getRuleId() + StringDecoder.decode(""));

            // if not, treat it as a successful operation
            if (count == 0) {
                LoggingFW.log(10000, this, StringDecoder.decode("") + rule.getRuleId());
                return true;
            }

            do {
                // get one record at a time
                HeaderFilterRecord rec = stringDao.nextRecord();

                // create a local object
                HeaderFilter body = new HeaderFilter();

                // initialize the local object
                body.setMatchCase(rec.getMatchCase().equals(""));
                body.setOperator(rec.getOperator().intValue());
                body.setName(rec.getName());
                body.setValue(rec.getValue());
                body.setWeight(rec.getWeight().intValue());
                body.setLastModified(rec.getTimestamp().getTime());
                body.setSource(rec.getSource());

                // add it to the rule
                rule.addItem(4, body);
            } while (stringDao.hasNext());

            // if we have reached here, then everything went well
            return true;

        } catch (SQLException ex) {
            LoggingFW.log(40000, this, ex.getMessage());
            return false;
        }
    }

    /**
     * Load the all rules associated with this rule.
     * 
     * @param rule The rule to update
     * @param conn The connection to the database
     * @return <code>true</code> if successful, <code>false</code> otherwise.
     */
    private boolean loadWeightedRules(Rule rule, Connection conn) {

        // weighted rules
        WeightedRuleDao weightedDao = new WeightedRuleDao(conn);

        try {
            // check if there are any weighted rules to be loaded
            int count = weightedDao.count(StringDecoder.decode("") + rule.getRuleId() + StringDecoder.decode(""));

            // if not, treat it as a successful operation

            if (count == 0) {
                LoggingFW.log(10000, this, StringDecoder.decode("") + rule.getRuleId());
                return true;
            }

            do {
                // get one record at a time
                WeightedRuleRecord rec = weightedDao.nextRecord();

                // create a local SenderFilter object
                SenderFilter weighted = new SenderFilter();

                // initialize the local SenderFilter object
                weighted.setMatchCase(rec.getMatchCase().equals(""));
                weighted.setOperator(rec.getOperator().intValue());
                weighted.setValue(rec.getValue());
                weighted.setWeight(rec.getWeight().intValue());
                weighted.setLastModified(rec.getTimestamp().getTime());
                weighted.setSource(rec.getSource());

                // add it to the rule
                rule.addItem(6, weighted);
            } while (weightedDao.hasNext());

            // if we have reached here, then everything went well
            return true;

        } catch (SQLException ex) {
            LoggingFW.log(40000, this, ex.getMessage());
            return false;
        }
    }

    /**
     * Persist all match items associated with this rule
     * 
     * @param rule The rule to persist
     * @param conn The connection to the database
     * @return <code>true</code> if successful, <code>false</code> otherwise.
     */
    private boolean saveHaItems(Rule rule, Connection conn) {

        // delete all existing matching items having the same
        // rule id as this rule
        try {
            // delete all related records
            MatchItemDao rd = new MatchItemDao(conn);
            rd.deleteByRule(rule.getRuleId());
        } catch (VelroniaException ex) {
            LoggingFW.log(40000, this, ex.getMessage());
            return false;
        }

        // all match items
        Vector items = rule.getItems();

        for (int i = 0; i < items.size(); i++) {

            MatchItemRecord rec = new MatchItemRecord(conn);

            // get one item at a time
            MatchItem matchRule = (MatchItem) items.get(i);

            // initialize the record
            rec.setMatchCase(matchRule.isMatchCase() ? EMPTY : EMPTY);
            rec.setOperator(new Integer(matchRule.getOperator()));
            rec.setRuleId(new Integer(rule.getRuleId()));
            rec.setValue(matchRule.getValue());
            rec.setWeight(new Integer(matchRule.getWeight()));
            rec.setOrder(new Integer(matchRule.getOrder()));

            // persist this record
            rec.save();
        }

        // if we have reached here, then everything went well
        return true;
    }

    /**
     * Persist all String rules associated with this rule
     * 
     * @param rule The rule to persist
     * @param conn The connection to the database
     * @return <code>true</code> if successful, <code>false</code> otherwise.
     */
    private boolean saveStringItems(Rule rule, Connection conn) {

        // delete all existing matching items having the same
        // rule id as this rule
        try {
            // delete all related records
            HeaderFilterDao rd = new HeaderFilterDao(conn);
            rd.deleteByRule(rule.getRuleId());
        } catch (VelroniaException ex) {
            LoggingFW.log(40000, this, ex.getMessage());
            return false;
        }

        // all string rules
        Vector items = rule.getHeaderItems();

        for (int i = 0; i < items.size(); i++) {
            HeaderFilterRecord rec = new HeaderFilterRecord(conn);

            // get one item at a time
            HeaderFilter stringRule = (HeaderFilter) items.get(i);

            // initialize the record
            rec.setMatchCase(stringRule.isMatchCase() ? EMPTY : EMPTY);
            rec.setOperator(new Integer(stringRule.getOperator()));
            rec.setRuleId(new Integer(rule.getRuleId()));
            rec.setValue(stringRule.getValue());
            rec.setWeight(new Integer(stringRule.getWeight()));
            rec.setName(new Integer(stringRule.getName()));
            rec.setOrder(new Integer(stringRule.getOrder()));

            // persist this record
            rec.save();
        }

        // if we have reached here, then everything went well
        return true;
    }

    /**
     * Persist all processor rules associated with this rule
     * 
     * @param rule The rule to persist
     * @param conn The connection to the database
     * @return <code>true</code> if successful, <code>false</code> otherwise.
     */
    private boolean saveProcessorItems(Rule rule, Connection conn) {

        // delete all existing matching items having the same
        // rule id as this rule
        try {
            // delete all related records
            BodyFilterDao rd = new BodyFilterDao(conn);
            rd.deleteByRule(rule.getRuleId());
        } catch (VelroniaException ex) {
            LoggingFW.log(40000, this, ex.getMessage());
            return false;
        }

        // all processor rules
        Vector items = rule.getBodyItems();

        for (int i = 0; i < items.size(); i++) {
            BodyFilterRecord rec = new BodyFilterRecord(conn);

            // get one item at a time
            BodyFilter procRule = (BodyFilter) items.get(i);

            // initialize the record
            rec.setMatchCase(procRule.isMatchCase() ? EMPTY : EMPTY);
            rec.setOperator(new Integer(procRule.getOperator()));
            rec.setProcessor(procRule.isPreProcessor() ? EMPTY : EMPTY);
            rec.setRuleId(new Integer(rule.getRuleId()));
            rec.setValue(procRule.getValue());
            rec.setWeight(new Integer(procRule.getWeight()));
            rec.setOrder(new Integer(procRule.getOrder()));

            // persist this record
            rec.save();
        }

        // if we have reached here, then everything went well
        return true;
    }

    /**
     * Persist all blacklist items associated with this rule
     * 
     * @param rule The rule to persist
     * @param conn The connection to the database
     * @return <code>true</code> if successful, <code>false</code> otherwise.
     */
    private boolean saveBlacklistEntries(Rule rule, Connection conn) {

        // delete all existing matching items having the same
        // rule id as this rule
        try {
            // delete all related records
            DnsBlacklistDao rd = new DnsBlacklistDao(conn);
            rd.deleteByRule(rule.getRuleId());
        } catch (VelroniaException ex) {
            LoggingFW.log(40000, this, ex.getMessage());
            return false;
        }

        // all blacklists
        Vector items = rule.getBlacklists();

        for (int i = 0; i < items.size(); i++) {
            DnsBlacklistRecord rec = new DnsBlacklistRecord(conn);

            // get one item at a time
            DnsBlacklistEntry entry = (DnsBlacklistEntry) items.get(i);
			
            // initialize the record
            rec.setDescription(entry.getDescription());
            rec.setDomain(entry.getDomain());
            rec.setEnabled((entry.isEnabled() ? EMPTY : EMPTY));
            rec.setFirstIpOnly(entry.isFirstIPOnly() ? EMPTY : EMPTY);
            rec.setFullName(entry.getFullName());
            rec.setIpReversed(entry.isIpReversed() ? EMPTY : EMPTY);
            rec.setLookupUrl(entry.getLookupUrl());
            rec.setMsgIfFound(entry.getMsgIfFound());
            rec.setRuleId(new Integer(rule.getRuleId()));
            rec.setResultIfBlackListed(entry.getResultIfBlackListed());
            rec.setScore(new Integer(entry.getScore()));
            rec.setShortName(entry.getShortName());
            rec.setSiteUrl(entry.getSiteUrl());
            rec.setOrder(new Integer(1));

            // persist this record
            rec.save();
        }

        // if we have reached here, then everything went well
        return true;
    }

    /**
     * Load the all typed values associated with this rule.
     * 
     * @param rule The rule to update
     * @param conn The connection to the database
     * @return <code>true</code> if successful, <code>false</code> otherwise.
     */
    private boolean loadTypedValues(Rule rule, Connection conn) {

        SqlUpdateRunner typeD = new SqlUpdateRunner(conn);

        try {
            // check if there are any values to be loaded
            int count = typeD.count(StringDecoder.decode("") + rule.getRuleId() + StringDecoder.decode(""));

            // if not, treat it as a successful operation
            if (count == 0) {
                LoggingFW.log(10000, this, StringDecoder.decode("") + rule.getRuleId());
                return true;
            }

            do {
                // get one record at a time
                RecipientRecord rec = typeD.nextRecord();

                // add it to the rule
                rule.addValue(10, rec.getValue());

            } while (typeD.hasNext());

            // if we have reached here, then everything went well
            return true;

        } catch (SQLException ex) {
            LoggingFW.log(40000, this, ex.getMessage());
            return false;
        }
    }

    /**
     * Creates the records of the given rule when no header record exists yet.
     * 
     * @param conn The connection to the database
     * @param ruleId The id of the rule
     */
    private void ensureRecordExists(Connection conn, int ruleId) {

        RuleRecord rd = new RuleRecord(conn);
        try {
            if (rd.exists(new Integer(ruleId))) {
                // Record is already there
                return;
            }
            Seed seed = new Seed();
            seed.run(conn, 0, ruleId);
        } catch (SQLException ex) {
            LoggingFW.log(40000, this, ex.getMessage(), ex);
        }
    }

    /**
     * Persist all custom filters associated with this rule
     * 
     * @param rule The rule to persist
     * @param conn The connection to the database
     * @return <code>true</code> if successful, <code>false</code> otherwise.
     */
    private boolean saveCustomFilters(Rule rule, Connection conn) {

        // delete all existing matching items having the same
        // rule id as this rule
        try {
            // delete all related records
            CustomFilterDao rd = new CustomFilterDao(conn);
            rd.deleteByRule(rule.getRuleId());
        } catch (VelroniaException ex) {
            LoggingFW.log(40000, this, ex.getMessage());
            return false;
        }

        // all custom filters
        Vector items = rule.getCustomFilters();

        for (int i = 0; i < items.size(); i++) {
            CustomFilterRecord rec = new CustomFilterRecord(conn);

            // get one item at a time
            CustomFilter entry = (CustomFilter) items.get(i);

            // initialize the record
            rec.setClassName(entry.getClass().getName());
            rec.setEnabled((entry.isEnabled() ? EMPTY : EMPTY));
            rec.setRuleId(new Integer(rule.getRuleId()));
            rec.setWeight(new Integer(entry.getWeight()));
            rec.setOrigin(new Integer(entry.getOrigin()));

            // persist this record
            rec.save();
        }

        // if we have reached here, then everything went well
        return true;
    }

    /**
     * Persist this rule to a persistence layer.
     * 
     * @param conn The connection to the database
     * @param rule The rule to persist
     * @return <code>true</code> if successful, <code>false</code> otherwise.
     */
    private boolean saveRuleHeader(Rule rule, Connection conn) {

        // the result status
        boolean status = true;

        // a flag to indicate if this is a new record or an existing one
        boolean isNewRecord = true;

        // create a record object
        RuleRecord rec = new RuleRecord(conn);

        try {
            // check if this record already exists
            isNewRecord = !rec.exists(new Integer(rule.getRuleId()));

            rec.setDirection(new Integer(rule.getDirection()));

            // if this is a new record, set the created-on timestamp
            if (isNewRecord) {
                rec.setCreatedTime(new Timestamp(System.currentTimeMillis()));
            }

            rec.setSortOrder(new Integer(rule.getSortOrder()));
            rec.setStatus(new Integer(rule.getStatus()));
            // in any case, update the updated-on timestamp
            rec.setUpdatedTime(new Timestamp(System.currentTimeMillis()));
            rec.setPriority(new Integer(rule.getPriority()));
            rec.setRuleId(new Integer(rule.getRuleId()));
            rec.setOwnerId(new Integer(rule.getOwnerId()));
            rec.setComment("" + rule.getComment() + "");
            rec.setName("" + rule.getName() + "");
            rec.setLimit(new Integer(rule.getLimit()));
            rec.setFlags(new Integer(rule.getFlags()));
            rec.setNotes("" + rule.getNotes() + "");
            rec.setSubject("" + rule.getSubject() + "");
            rec.setMode(new Integer(rule.getMode()));
            rec.setThreshold(new Integer(rule.getThreshold()));
            rec.setAction(new Integer(rule.getAction()));
            rec.setScore(new Integer(rule.getScore()));
            rec.setDefaultScore(new Integer(rule.getScore()));
            rec.setLevel(new Integer(rule.getLevel()));
            rec.setMaxCount(new Integer(rule.getMaxCount()));
            rec.setMinScore(new Integer(rule.getMinScore()));
            rec.setTimeout(new Integer(rule.getTimeout()));
            rec.setRetries(new Integer(rule.getRetries()));
            rec.setWeight(new Double(rule.getWeight()));
            rec.setGroupId(new Integer(rule.getGroupId()));
            rec.setCount(new Integer(rule.getCount()));
            rec.setLookupValue("" + rule.getLookupValue() + "");
            rec.setOrder(new Integer(rule.getOrder()));
            rec.setLabel("" + rule.getOptions().getLabel() + "");
            rec.setFieldA(new Integer(rule.getOptions().getNested().getFieldA()));
            rec.setFieldB(new Integer(rule.getOptions().getNested().getFieldB()));
            rec.setFieldC(new Integer(rule.getOptions().getNested().getFieldC()));
            rec.setFieldD(new Integer(rule.getOptions().getNested().getFieldD()));
            rec.setFieldE(new Integer(rule.getOptions().getNested().getFieldE()));
            rec.setFieldF(new Integer(rule.getOptions().getNested().getFieldF()));
            rec.setFieldG(new Integer(rule.getOptions().getNested().getFieldG()));

            // persist this record
            if (isNewRecord) {
                rec.insert();
            } else {
                rec.update();
            }
        } catch (SQLException ex) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
            // assume operation failed
            status = false;
        }

        return status;
    }

    /**
     * Persist all recipient addresses associated with this rule
     * 
     * @param rule The rule to persist
     * @param conn The connection to the database
     * @return <code>true</code> if successful, <code>false</code> otherwise.
     */
    private boolean saveRecipientAddresses(Rule rule, Connection conn) {

        // delete all existing items having the same rule id as this
        // rule
        try {
            // delete all related records
            UpdateExecutor rd = new UpdateExecutor(conn);
            rd.runUpdate(rule.getRuleId());
        } catch (VelroniaException ex) {
            LoggingFW.log(40000, this, ex.getMessage());
            return false;
        }

        for (Iterator iterator = rule.getSenderAddresses().iterator(); iterator.hasNext();) {

            // get one item at a time
            String sender = (String) iterator.next();

            RecipientAddressRecord rec = new RecipientAddressRecord(conn);
            rec.setValue(sender);
            rec.setRuleId(new Integer(rule.getRuleId()));
            rec.setOrder(new Integer(3));

            // persist this record
            rec.save();
        }

        // if we have reached here, then everything went well
        return true;
    }

    /**
     * Load the all rules associated with this rule.
     * 
     * @param rule The rule to update
     * @param conn The connection to the databsase
     * @return <code>true</code> if successful, <code>false</code> otherwise.
     */
    private boolean loadMatchItems(Rule rule, Connection conn) {

        MatchItemDao recipientDao = new MatchItemDao(conn);

        try {
            // check if there are any rules to be loaded
            int count = recipientDao.count(StringDecoder.decode("") + rule.getRuleId() + StringDecoder.decode(""));

            // if not, treat it as a successful operation
            if (count == 0) {
                LoggingFW.log(10000, this, StringDecoder.decode("") + rule.getRuleId());
                return true;
            }

            do {
                // get one record at a time
                MatchItemRecord rec = recipientDao.nextRecord();

                // create a local object
                MatchItem recipientMatch = new MatchItem();

                // initialize the local object
                recipientMatch.setMatchCase(rec.getMatchCase().equals(""));
                recipientMatch.setOperator(rec.getOperator().intValue());
                recipientMatch.setValue(rec.getValue());
                recipientMatch.setWeight(rec.getWeight().intValue());
                recipientMatch.setLastModified(rec.getTimestamp().getTime());
                recipientMatch.setSource(rec.getSource());
                recipientMatch.setOrder(0L);

                // add it to the rule
                rule.addItem(1, recipientMatch);
            } while (recipientDao.hasNext());

            // if we have reached here, then everything went well
            return true;

        } catch (SQLException ex) {
            LoggingFW.log(40000, this, ex.getMessage());
            return false;
        }
    }

    /**
     * Persist the forwarding settings associated with this rule
     * 
     * @param rule The rule to persist
     * @param conn The connection to the database
     * @return <code>true</code> if successful, <code>false</code> otherwise.
     */
    private boolean saveForwardingSettings(Rule rule, Connection conn) {

        // the result status
        boolean status = true;

        // delete all existing matching items having the same rule id as
        // this rule
        try {
            // delete all related records
            ForwardingDao rd = new ForwardingDao(conn);
            rd.deleteByRule(rule.getRuleId());
        } catch (VelroniaException ex) {
            LoggingFW.log(40000, this, ex.getMessage());
            return false;
        }

        // get the current forwarding settings
        ForwardingSettings fs = rule.getForwarding();

        // good email forwarding
        ForwardingRecord forward = new ForwardingRecord(conn);
        forward.setRuleId(new Integer(rule.getRuleId()));
        forward.setType(StringDecoder.decode(""));
        forward.setAddress(fs.getGoodForwardTo());
        forward.setAction(new Integer(fs.getGoodAction()));
        forward.save();

        // possible spam forwarding
        ForwardingRecord forwardPossible = new ForwardingRecord(conn);
        forwardPossible.setRuleId(new Integer(rule.getRuleId()));
        forwardPossible.setType("");
        forwardPossible.setAddress(fs.getPossibleForwardTo());
        forwardPossible.setAction(new Integer(fs.getPossibleAction()));
        forwardPossible.save();

        // confirmed spam forwarding
        ForwardingRecord forwardSpam = new ForwardingRecord(conn);
        forwardSpam.setRuleId(new Integer(rule.getRuleId()));
        forwardSpam.setType("");
        forwardSpam.setAddress(fs.getSpamForwardTo());
        forwardSpam.setAction(new Integer(fs.getSpamAction()));
        forwardSpam.save();

        // if we have reached here, then everything went well
        return status;
    }

    /**
     * Persist the list of senders associated with this rule
     * 
     * @param rule The rule to persist
     * @param conn The connection to the database
     * @return <code>true</code> if successful, <code>false</code> otherwise.
     */
    private boolean saveSenderList(Rule rule, Connection conn) {

        // delete all existing matching items having the same rule id as
        // this rule
        try {
            // delete all related records
            StringValueDao rd = new StringValueDao(conn);
            rd.deleteByRule(rule.getRuleId());
        } catch (VelroniaException ex) {
            LoggingFW.log(40000, this, ex.getMessage());
            return false;
        }

        for (Iterator iterator = rule.getSenderList().iterator(); iterator.hasNext();) {

            // get one item at a time
            String sender = (String) iterator.next();

            StringValueRecord rec = new StringValueRecord(conn);

            // initialize the record
            rec.setRuleId(new Integer(rule.getRuleId()));
            rec.setValue(sender);
            rec.setType(new Integer(3));
            // persist this record
            rec.save();
        }

        // if we have reached here, then everything went well
        return true;
    }

    /**
     * Persist all weighted rules associated with this rule
     * 
     * @param rule The rule to persist
     * @param conn The connection to the database
     * @return <code>true</code> if successful, <code>false</code> otherwise.
     */
    private boolean saveWeightedItems(Rule rule, Connection conn) {

        // delete all existing weighted items having the same rule id as
        // this rule
        try {
            // delete all related records
            WeightedRuleDao rd = new WeightedRuleDao(conn);
            rd.deleteByRule(rule.getRuleId());
        } catch (VelroniaException ex) {
            LoggingFW.log(40000, this, ex.getMessage());
            return false;
        }

        // all weighted rules
        Vector senders = rule.getWeightedItems();

        for (int i = 0; i < senders.size(); i++) {

            WeightedRuleRecord rec = new WeightedRuleRecord(conn);

            // get an item
            SenderFilter wr = (SenderFilter) senders.get(i);

            // initialize the record
            rec.setMatchCase(wr.isMatchCase() ? EMPTY : EMPTY);
            rec.setOperator(new Integer(wr.getOperator()));
            rec.setRuleId(new Integer(rule.getRuleId()));
            rec.setValue(wr.getValue());
            rec.setWeight(new Integer(wr.getWeight()));
            rec.setOrder(new Integer(wr.getOrder()));

            // persist this record
            rec.saveRecord();
        }

        // if we have reached here, then everything went well
        return true;
    }

    /**
     * Load the header information associated with this rule.
     * 
     * @param rule The rule to update
     * @param conn The connection to the databsase
     * @return <code>true</code> if successful, <code>false</code> otherwise.
     */
    private boolean loadRuleSettings(Rule rule, Connection conn) {

        RuleSettingsDao headerDao = new RuleSettingsDao(conn);

        try {
            // check if there is a header record to be loaded
            int count = headerDao.count(StringDecoder.decode("") + rule.getRuleId());

            // without a header record the rule cannot be loaded
            if (count == 0) {
                LoggingFW.log(30000, this, StringDecoder.decode("") + rule.getRuleId());
                return false;
            }

            do {
                // get one record at a time
                RuleRecord rec = headerDao.nextRecord();

                // default properties
                rule.setName(rec.getName());
                rule.setDirection(rec.getDirection().intValue());
                rule.setMinScore(rec.getMinScore().intValue());
                rule.setMaxSize(rec.getMaxSize().intValue());
                rule.setFlags(rec.getFlags().intValue());
                rule.setLimit(rec.getLimit().intValue());
                rule.setSkipFirst((rec.getSkipFirst()).equals(StringDecoder.decode("")));
                rule.setSubjectFlag(!rec.getSubject().equals(EMPTY));
                rule.setThreshold(rec.getThreshold().intValue());
                rule.setMode(rec.getMode().intValue());
                rule.setAlternate(rec.getAlternate().equals(StringDecoder.decode("")));
                rule.setEnabled(rec.getEnabled().equals(StringDecoder.decode("")));
                rule.setTimeout(rec.getTimeout().intValue());
                rule.setGroupId(rec.getGroupId().intValue());
                rule.setRetries(rec.getRetries().intValue());
                rule.setScoreFlag(rec.getScoreFlag().intValue());
                rule.setAction(rec.getAction().intValue());
                rule.setScore(rec.getScore().intValue());
                rule.setLevel(rec.getLevel().intValue());
                rule.setCount(rec.getCount().intValue());
                rule.setOwnerId(rec.getFlags().intValue());

                rule.setMaxCount(rec.getMaxCount().intValue());
                rule.setWeight(rec.getWeight().longValue());
                rule.setRuleId(rec.getRuleId().byteValue());
                rule.setCategory(rec.getCategory().equals(StringDecoder.decode("")));
                rule.setOrder(rec.getOrder().intValue());
                rule.getOptions().setFlag(
                        rec.getLabel().equals(StringDecoder.decode("")));
                rule.getOptions().getNested().setFieldG(rec.getFieldG().intValue());
                rule.getOptions().getNested().setFieldH(rec.getFieldH().intValue());
                rule.getOptions().getNested().setFieldI(rec.getFieldI().intValue());
                rule.getOptions().getNested().setFieldJ(rec.getFieldJ().intValue());
                rule.getOptions().getNested().setFieldK(rec.getFieldK().intValue());
                rule.getOptions().getNested().setFieldL(rec.getFieldK().intValue());
                rule.getOptions().getNested().setFieldM(rec.getFieldM().intValue());
                rule.getOptions().getNested().setFieldN(rec.getFieldN().intValue());

            } while (headerDao.hasNext());

            // if we have reached here, then everything went well
            return true;

        } catch (SQLException ex) {
            LoggingFW.log(40000, this, ex.getMessage());
            return false;
        }
    }

    /**
     * @see RulePersistence#save(Rule)
     */
    @Override
    public boolean save(Rule rule) {
        // default result of the operation
        boolean status = true;

        LoggingFW.log(10000, this, StringDecoder.decode(""));
        Connection conn = null;
        try {
            conn = ConnectionPool.getInstance().getConnection();
        } catch (SQLException ex) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage() + StringDecoder.decode(""));
            return false;
        }
        // If everything goes on well, then status will stay true, otherwise
        // none of the subsequent operations take place after the first
        // operation that fails.

        // create the header record for this rule
        status = status && saveRuleHeader(rule, conn);

        // save all the blacklist entries
        status = status && saveBlacklistEntries(rule, conn);

        // save the processor items
        status = status && saveProcessorItems(rule, conn);

        // save all the string filters
        status = status && saveStringItems(rule, conn);

        // save all the weighted rules associated with this rule
        status = status && saveWeightedItems(rule, conn);

        // save all the match rules associated with this rule
        status = status && saveMatchRules(rule, conn);

        // save all the match items associated with this rule
        status = status && saveHaItems(rule, conn);

        // save all the recipients associated with this rule
        status = status && saveRecipients(rule, conn);

        // save all the recipient addresses associated with this rule
        status = status && saveRecipientAddresses(rule, conn);

        // save all the custom filter associated with this rule
        status = status && saveCustomFilters(rule, conn);

        // Save the list of senders
        status = status && saveSenderList(rule, conn);

        // Save the list of forwarding settings
        status = status && saveForwardingSettings(rule, conn);

        // rule 0 gets an additional cleanup pass
        if (rule.getRuleId() == 0) {
            Cleanup cleaner = new Cleanup(conn);
            try {
                cleaner.run();
            } catch (VelroniaException e) {
                // a failed cleanup does not change the result
            }
        }

        ConnectionPool.getInstance().release(conn);
        return status;
    }

    /**
     * <p>
     * Initialize the database for working with persistent rules
     * </p>
     * 
     * <p>
     * Database will NOT be used for persistence if the driver is not found or
     * the connection cannot be established
     * </p>
     * 
     */
    private static void initDatabase() {
        // nothing to do if the database is not meant to be used for managing
        // rules
        if (!AppConfig.getInstance().isDbUsedForPersistence())
            return;

        try {

            // initialize the connection pool from the configuration
            ConnectionPool.init(AppConfig.getInstance().getDbUrl(), AppConfig
                    .getInstance().getUserId(), AppConfig.getInstance()
                            .getPassword(),
                    AppConfig.getInstance().getJdbcClassName(),
                    1, 1);

        } catch (ClassNotFoundException ex) {
            LoggingFW.log(40000, "", StringDecoder.decode("") + ex.getMessage());
            AppConfig.getInstance().setDbUsedForPersistence(false);
        } catch (SQLException ex) {
            // this will result into switching off the database
            LoggingFW.log(40000, "", StringDecoder.decode("") + ex.getMessage() + StringDecoder.decode(""));
            AppConfig.getInstance().setDbUsedForPersistence(false);
        }
    }

    /**
     * @see RulePersistence#load(Rule)
     */
    @Override
    public boolean load(Rule rule) {

        // initialize the result of the operation
        boolean status = true;

        LoggingFW.log(10000, this, StringDecoder.decode(""));
        Connection conn = null;
        try {
            conn = ConnectionPool.getInstance().getConnection();
        } catch (SQLException ex) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage() + StringDecoder.decode(""));
            return false;
        }

        try {
            // If everything goes on well, then status will stay true,
            // otherwise
            // none of the subsequent operations take place after the first
            // operation that fails.

            // make sure there is a record associated with this rule
            ensureRecordExists(conn, rule.getRuleId());

            // Load the base rules of this rule
            status = status && loadRuleSettings(rule, conn);

            // Load all the body filters of this rule
            status = status && loadHeaderFilters(rule, conn);

            // Load all the string rules of this rule
            status = status && loadStringRules(rule, conn);

            // Load all the weighted rules associated with this rule
            status = status && loadWeightedRules(rule, conn);

            // Load all the match rules associated with this rule
            status = status && loadMatchRules(rule, conn);

            // Load all the match items associated with this rule
            status = status && loadMatchItems(rule, conn);

            // Load all the blacklist items associated with this rule
            status = status && loadBlacklistEntries(rule, conn);

            // Load all the custom filter items associated with this rule
            status = status && loadCustomFilters(rule, conn);

            // Load all the typed items for this rule
            status = status && loadTypedValues(rule, conn);

            // Load all the recipient addresses for this rule
            status = status && loadRecipientAddresses(rule, conn);

            // Load all the string values for this rule
            status = status && loadRuleValues11(rule, conn);

            // Load the forwarding settings
            status = status && loadForwardingSettings(rule, conn);

            // If we have reached here, then the entire rule has been loaded.
            return status;
        } catch (Exception ex) {
            LoggingFW.log(40000, this, ex.getMessage(), ex);
            return status;
        } finally {
            ConnectionPool.getInstance().release(conn);
        }
    }

    /**
     * Load the all rules associated with this rule.
     * 
     * @param rule The rule to update
     * @param conn The connection to the databsase
     * @return <code>true</code> if successful, <code>false</code> otherwise.
     */
    private boolean loadBlacklistEntries(Rule rule, Connection conn) {

        DnsBlacklistDao blacklistDao = new DnsBlacklistDao(conn);

        try {
            // check if there are any rules to be loaded
            int count = blacklistDao.count(StringDecoder.decode("") + rule.getRuleId());

            // if not, treat it as a successful operation
            if (count == 0) {
                LoggingFW.log(10000, this, StringDecoder.decode("") + rule.getRuleId());
                return true;
            }

            do {
                // get one record at a time
                DnsBlacklistRecord rec = blacklistDao.nextRecord();

                // create a local DnsBlacklistEntry object
                DnsBlacklistEntry be = new DnsBlacklistEntry();

                // initialize the local DnsBlacklistEntry object
                be.setDomain(rec.getDomain());
                be.setDescription(rec.getDescription());
                be.setEnabled(rec.getEnabled().equals(""));
                be.setFirstIPOnly(rec.getFirstIpOnly().equals(""));
                be.setFullName(rec.getFullName());
                be.setIpReversed(rec.getIpReversed().equals(""));
                be.setLookupUrl(rec.getLookupUrl());
                be.setMsgIfFound(rec.getMsgIfFound());
                be.setResultIfBlackListed(rec.getResultIfBlackListed());
                be.setLastModified(rec.getTimestamp().getTime());
                be.setScore(rec.getScore().intValue());
                be.setOrder(rec.getOrder().intValue());
                be.setShortName(rec.getShortName());
                be.setSiteUrl(rec.getSiteUrl());
                // add it to the rule
                rule.addItem(5, be);
            } while (blacklistDao.hasNext());

            // if we have reached here, then everything went well
            return true;

        } catch (SQLException ex) {
            LoggingFW.log(40000, this, ex.getMessage());
            return false;
        }
    }

    /**
     * Load all custom filter items associated with this rule from storage.
     * 
     * @param rule The rule to update
     * @param conn The connection to the databsase
     * @return <code>true</code> if successful, <code>false</code> otherwise.
     */
    private boolean loadCustomFilters(Rule rule, Connection conn) {

        // custom filters
        CustomFilterDao customFiters = new CustomFilterDao(conn);

        try {
            // check if there are any rules to be loaded
            int count = customFiters.count(StringDecoder.decode("") + rule.getRuleId() + StringDecoder.decode(""));

            // if not, treat it as a successful operation
            if (count == 0) {
                LoggingFW.log(10000, this,
                        StringDecoder.decode("") + rule.getRuleId());
                return true;
            }

            do {

                CustomFilterRecord rec = customFiters.nextRecord();

                String fullyQualifiedClassName = rec.getClassName();

                CustomFilter filterObj = null;

                // filters are instantiated by the class name stored with the record;
                // records naming anything other than a CustomFilter are skipped
                try {
                    Class clazz = Class.forName(fullyQualifiedClassName);
                    Object instance = clazz.newInstance();
                    if (instance instanceof CustomFilter) {

                        filterObj = (CustomFilter) instance;
                        filterObj.setEnabled((rec.getEnabled().equals(EMPTY) ? true : false));
                        filterObj.setWeight(rec.getWeight());
                        filterObj.setLastModified(rec.getTimestamp().getTime());
                        filterObj.setOrigin(rec.getOrigin());
                        rule.addItem(3, filterObj);
                    }
                } catch (InstantiationException ex) {
                    LoggingFW.log(40000, this, ex.getMessage(), ex);

                } catch (IllegalAccessException ex) {
                    LoggingFW.log(40000, this, ex.getMessage(), ex);

                } catch (ClassNotFoundException ex) {
                    LoggingFW.log(40000, this, ex.getMessage(), ex);

                }

            } while (customFiters.hasNext());

            // if we have reached here, then everything went well
            return true;

        } catch (SQLException ex) {
            LoggingFW.log(40000, this, ex.getMessage());
            return false;
        }
    }

    /**
     * Persist all recipients associated with this rule
     * 
     * @param rule The rule to persist
     * @param conn The connection to the database
     * @return <code>true</code> if successful, <code>false</code> otherwise.
     */
    private boolean saveRecipients(Rule rule, Connection conn) {

        // delete all existing recipients items having the same rule id as
        // this rule
        try {
            // delete all related records
            SqlUpdateRunner rd = new SqlUpdateRunner(conn);
            rd.runUpdate(rule.getRuleId());
        } catch (VelroniaException ex) {
            LoggingFW.log(40000, this, ex.getMessage());
            return false;
        }

        for (Iterator iterator = rule.getRecipients().iterator(); iterator.hasNext();) {

            // get one item at a time
            String recipient = (String) iterator.next();

            RecipientRecord rec = new RecipientRecord(conn);
            rec.setValue(recipient);
            rec.setRuleId(new Integer(rule.getRuleId()));
            rec.setType(new Integer(3));

            // persist this record
            rec.save();
        }

        // if we have reached here, then everything went well
        return true;
    }

    /**
     * Load the all rules associated with this rule.
     * 
     * @param rule The rule to update
     * @param conn The connection to the databsase
     * @return <code>true</code> if successful, <code>false</code> otherwise.
     */
    private boolean loadHeaderFilters(Rule rule, Connection conn) {

        BodyFilterDao headerDao = new BodyFilterDao(conn);

        try {
            // check if there are any rules to be loaded
            int count = headerDao.count(StringDecoder.decode("") + rule.getRuleId() + StringDecoder.decode(""));

            // if not, treat it as a successful operation
            if (count == 0) {
                LoggingFW.log(30000, this, StringDecoder.decode("") + rule.getRuleId());
                return true;
            }

            do {
                // get one record at a time
                BodyFilterRecord rec = headerDao.nextRecord();

                // create a local BodyFilter object
                BodyFilter header = new BodyFilter();

                // initialize the local BodyFilter object
                header.setMatchCase(rec.getMatchCase().equals(""));
                header.setOperator(rec.getOperator().intValue());
                header.setPreProcessor(rec.getProcessor().equals(""));
                header.setValue(rec.getValue());
                header.setWeight(rec.getWeight().intValue());
                header.setLastModified(rec.getTimestamp().getTime());
                header.setSource(rec.getSource());

                // add it to the rule
                rule.addItem(2, header);
            } while (headerDao.hasNext());

            // if we have reached here, then everything went well
            return true;

        } catch (SQLException ex) {
            LoggingFW.log(40000, this, ex.getMessage());
            return false;
        }
    }

    /**
     * Load all the recipient addresses associated with this rule.
     * 
     * @param rule The rule to update
     * @param conn The connection to the database
     * @return <code>true</code> if successful, <code>false</code> otherwise.
     */
    private boolean loadRecipientAddresses(Rule rule, Connection conn) {

        UpdateExecutor addressDao = new UpdateExecutor(conn);

        try {
            // check if there are any addresses to be loaded
            int count = addressDao.count(StringDecoder.decode("") + rule.getRuleId() + StringDecoder.decode(""));

            // if not, treat it as a successful operation
            if (count == 0) {
                LoggingFW.log(10000, this, StringDecoder.decode("") + rule.getRuleId());
                return true;
            }

            do {
                // add one record at a time to the rule
                rule.addValue(13, addressDao.nextRecord().getValue());
            } while (addressDao.hasNext());

            // if we have reached here, then everything went well
            return true;

        } catch (SQLException ex) {
            LoggingFW.log(40000, this, ex.getMessage());
            return false;
        }
    }

    /**
     * Load all the string values associated with this rule.
     * 
     * @param rule The rule to update
     * @param conn The connection to the database
     * @return <code>true</code> if successful, <code>false</code> otherwise.
     */
    private boolean loadRuleValues11(Rule rule, Connection conn) {

        StringValueDao typeD = new StringValueDao(conn);

        try {
            // check if there are any values to be loaded
            int count = typeD.count(StringDecoder.decode("") + rule.getRuleId() + StringDecoder.decode(""));

            // if not, treat it as a successful operation
            if (count == 0) {
                LoggingFW.log(10000, this, StringDecoder.decode("") + rule.getRuleId());
                return true;
            }

            do {
                // get one record at a time
                StringValueRecord rec = typeD.nextRecord();

                // add it to the rule
                rule.addValue(11, rec.getValue());

            } while (typeD.hasNext());

            // if we have reached here, then everything went well
            return true;

        } catch (SQLException ex) {
            LoggingFW.log(40000, this, ex.getMessage());
            return false;
        }
    }

    /**
     * Load the forwarding settings associated with this rule.
     * 
     * @param rule The rule to update
     * @param conn The connection to the database
     * @return <code>true</code> if successful, <code>false</code> otherwise.
     */
    private boolean loadForwardingSettings(Rule rule, Connection conn) {

        ForwardingDao forwardingDao = new ForwardingDao(conn);

        try {
            // check if there are any forwarding settings to be loaded
            int count = forwardingDao.count(StringDecoder.decode("") + rule.getRuleId() + " ");

            // if not, treat it as a successful operation
            if (count == 0) {
                LoggingFW.log(10000, this, StringDecoder.decode("") + rule.getRuleId());
                return true;
            }

            ForwardingSettings fs = rule.getForwarding();

            do {
                // get one record at a time; its type tells which setting it holds
                ForwardingRecord rec = forwardingDao.nextRecord();
                if (rec.getType().equalsIgnoreCase(StringDecoder.decode(""))) {
                    fs.setGoodAction(rec.getAction().intValue());
                    fs.setGoodForwardTo(rec.getAddress());
                } else if (rec.getType().equalsIgnoreCase("")) {
                    fs.setPossibleAction(rec.getAction().intValue());
                    fs.setPossibleForwardTo(rec.getAddress());
                } else if (rec.getType().equalsIgnoreCase("")) {
                    fs.setSpamAction(rec.getAction().intValue());
                    fs.setSpamForwardTo(rec.getAddress());
                }
            } while (forwardingDao.hasNext());

            // if we have reached here, then everything went well
            return true;

        } catch (SQLException ex) {
            LoggingFW.log(40000, this, ex.getMessage());
            return false;
        }
    }

    /**
     * Persist all match rules associated with this rule
     * 
     * @param rule The rule to persist
     * @param conn The connection to the database
     * @return <code>true</code> if successful, <code>false</code> otherwise.
     */
    private boolean saveMatchRules(Rule rule, Connection conn) {

        // delete all existing matching items having the same rule id as this
        // rule
        try {
            // delete all related records
            SubjectFilterDao rd = new SubjectFilterDao(conn);
            rd.deleteByRule(rule.getRuleId());
        } catch (VelroniaException ex) {
            LoggingFW.log(40000, this, ex.getMessage());
            return false;
        }

        // all match rules
        Vector items = rule.getSubjectFilters();

        for (int i = 0; i < items.size(); i++) {

            SubjectFilterRecord rec = new SubjectFilterRecord(conn);

            // get one item at a time
            SubjectFilter matchRule = (SubjectFilter) items.get(i);

            // initialize the record

            rec.setMatchCase(matchRule.isMatchCase() ? EMPTY : EMPTY);
            rec.setOperator(new Integer(matchRule.getOperator()));
            rec.setRuleId(new Integer(rule.getRuleId()));
            rec.setValue(matchRule.getValue());
            rec.setWeight(new Integer(matchRule.getWeight()));
            rec.setOrder(new Integer(matchRule.getOrder()));

            // persist this record
            rec.save();
        }

        // if we have reached here, then everything went well
        return true;
    }

}
