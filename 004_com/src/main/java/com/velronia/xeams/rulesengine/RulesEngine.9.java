package com.velronia.xeams.rulesengine;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.ldap.LdapProviderFactory;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.xeams.alerts.AlertRuleEvaluator;
import com.velronia.xeams.bean.EmailCheckResult;
import com.velronia.xeams.bean.MaxEmailActions;
import com.velronia.xeams.config.AdParams;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.config.MultipleAdManager;
import com.velronia.xeams.db.ExMAILLOG;
import com.velronia.xeams.commands.LdapAuthenticator;
import com.velronia.xeams.plugin.EventSink;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.senderhistory.SenderHistoryStore;
import com.velronia.xeams.rulesengine.reports.ReportCollector;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserRepository;
import com.velronia.xeams.util.MailPart;
import com.velronia.xeams.util.ServiceLauncher;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import unnamed.StringDecoder;

public class RulesEngine implements ScheduledTask, SMProfile, FilterConstants, MaxEmailActions {

	private   int profileId;
    private SenderHistoryStore senderHistoryStore;
    public static int instanceCount2;
    private String classifyLock;
    private AlertRuleEvaluator connectionPool;
    private EventSink eventSink;
    private String lastMessage;
    private EngineSettings settings;
    public static int goodTotal;
    final         static Object lock        = new Object();
 
    public final static int MODE_TWO = 2;

    public int        counter;
    public int    goodCount2;
    public static int spamTotal;
    public int droppedCount;
 
    /**
     * Looks the recipients up in the directory. When none of them is known, the LDAP
     * score is added to the reason. Returns true if a recipient is known, the list is
     * empty or the lookup failed.
     */
    private boolean checkLdapAddresses(List<String> a, StringBuffer reason){

        if(a == null || a.size() == 0){
            return true;
        }        
        boolean isFound = false;
        int count = 0;
        StringBuffer sb = new StringBuffer(512);
        String addr = "";
        for(int i = 0; i < a.size(); i++){
            addr = a.get(i);
            if(addr == null || addr.length() == 0){
                continue;
            }
            
            if(LowerCaseSetCache.getInstance().containsPrimary(addr)) {                
                return true;
            }
            
            // Addresses cached as secondary are known to be missing from the directory
            if(LowerCaseSetCache.getInstance().containsSecondary(addr)) {                
                if(sb.length() == 0) {
                    sb.append(addr);
                } else {
                    count++;
                    sb.append(StringDecoder.decode("")).append(addr);
                }
                continue;
            }

            try {
            	boolean b = false;
            	if(AppConfig.getInstance().isIsExchange55()){
            	    b = LdapAuthenticator.authenticate(addr, AppConfig.getInstance().getLdapRootName(), AppConfig.getInstance().getLdapServerHost(), AppConfig.getInstance().getLdapUser(), 
            	        AppConfig.getInstance().getLdapPwd(), 389);
            	}else{
             	    AdParams ap = MultipleAdManager.getInstance().getParamsByEmailAddress(addr);
                
            	    if(ap != null) {
            	        b = LdapProviderFactory.getInstance().getProvider(ap.getLdapType()).authenticate(addr, 
            	            ap.getLdapRootName(), ap.getLdapUser(), ap.getLdapPwd(), ap.getLdapServer(), 
            	            ap.getLdapBaseDN());
            	    }            	            	    
            	}
            	
                if(b){
                    // if found then add to cache
                    LowerCaseSetCache.getInstance().addPrimary(addr);                    
                    isFound = true;                    
                }else{
                    LowerCaseSetCache.getInstance().addSecondary(addr);
                    if(sb.length() == 0){
                        sb.append(addr);
                    }else{
                        count++;
                        sb.append(StringDecoder.decode("")).append(addr);
                    }
                }
            } catch (VelroniaException e) {
                LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage());
                isFound = true;
            }
        }

        if(!isFound){
            if(count == 0){
                appendLogLine(reason, AppConfig.getInstance().getLdapScore(), StringDecoder.decode("") + sb.toString() + StringDecoder.decode(""));
            }else{
                appendLogLine(reason, AppConfig.getInstance().getLdapScore(), StringDecoder.decode("") + sb.toString() + StringDecoder.decode(""));                
            }
        }

        return isFound;
    }

    public void setLogLevel2(int level){
        settings.setIntValue(2, level);
    }

    /**
     * The Event Sink enables the application to report various events back to
     * the custom code for processing.
     */
    private void loadEventSink() {
        String evt = settings.getEventSinkClassName();
        if(evt == null || evt.trim().length() == 0){
            return;
        }
        
        Object obj = null;
        try {
            obj = Class.forName(evt).newInstance();
            if(obj instanceof EventSink) {
                eventSink = (EventSink)obj;
            }else{
                LoggingFW.log(40000, this, StringDecoder.decode("")+evt+StringDecoder.decode("")+StringDecoder.decode(""));
                return;
            }
        } catch (Exception e) {
            LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
            return;
        }                
    }

    /**
     * Returns the score that needs to be added to the current score
     * when scoring under User Manager.
     */
    private int scoreUserLists(MailParser mail, EmailCheckResult checkResult, RuleContext ctx, MessageCheckResult msgChkRslt){
        if(AppConfig.CURRENT_PROG != 1){
            return 0;
        }

        StringBuffer reason = checkResult.getReason();

        String senderFromHeader = mail.getFromEmail();
        String senderFromSession = mail.getSmtpMailFrom();

        int score = 0;

        if(ctx.getLocalRecipients() == null){
            return 0;
        }
        
        String fromHeader = mail.getHeader("", "");
        if(fromHeader != null && fromHeader.trim().equals("")){
            score -= settings.getListScore();
            appendLogLine(reason, -1*settings.getListScore(), StringDecoder.decode("")+senderFromHeader+StringDecoder.decode(""));            
        }

        for(int i = 0; i < ctx.getLocalRecipients().size(); i++){

            String to = (String) ctx.getLocalRecipients().get(i);

            User u = UserRepository.getInstance().getUser(to);

            if(u == null){
                u = UserRepository.getInstance().resolveUser(to);
            }
            
            if(u != null){
                checkResult.setCrEnabledForUser( u.isConfigFlagSet(512L) && !u.isBuddy(senderFromHeader));

                if(LoggingFW.isDebugEnabled("")){
                    LoggingFW.log(10000, "", StringDecoder.decode("")+ctx.getLogId()+StringDecoder.decode("")+u.getEmail()+StringDecoder.decode("")+senderFromHeader+StringDecoder.decode("")+senderFromSession);
                }

                if(ctx.isExempt() || !u.isRestrictIncomingToFriendsOnly() && !checkResult.isCrEnabledForUser()){                    
                    // Buddies and enemies are still honored when the user accepts mail from anyone
                    boolean addLog = true;
                    if(u.isBuddy(senderFromHeader)){
                        if(LoggingFW.isDebugEnabled("")){                    
                            LoggingFW.log(10000, "", StringDecoder.decode("")+ctx.getLogId() + StringDecoder.decode("") + u.getEmail() + StringDecoder.decode("")+senderFromHeader);
                        }
                        score -= settings.getListScore();                    
                        appendLogLine(reason, -1*settings.getListScore(), StringDecoder.decode("")+senderFromHeader+StringDecoder.decode(""));
                        addLog = false;
                    }
                    if(u.isEnemy(senderFromHeader)){
                        if(LoggingFW.isDebugEnabled("")){ 
                            LoggingFW.log(10000, "", StringDecoder.decode("")+ctx.getLogId()+StringDecoder.decode("")+u.getEmail()+StringDecoder.decode("")+senderFromHeader);
                        }
                        score += settings.getListScore();
                        appendLogLine(reason, settings.getListScore(), StringDecoder.decode("")+senderFromHeader+StringDecoder.decode(""));
                        addLog = false;
                    }

                    // When the From header matched neither list, try the envelope sender
                    if(addLog && senderFromSession != null && !senderFromSession.isEmpty()){

                        if(u.isBuddy(senderFromSession)){
                            score -= settings.getListScore();                    
                            appendLogLine(reason, -1*settings.getListScore(), StringDecoder.decode("")+senderFromSession+StringDecoder.decode(""));                            
                        }

                        if(u.isEnemy(senderFromSession)){
                            score += settings.getListScore();
                            appendLogLine(reason, settings.getListScore(), StringDecoder.decode("")+senderFromSession+StringDecoder.decode(""));                            
                        }
                    }

                    score += applyMailingListRule(u, mail, checkResult, ctx, msgChkRslt);
                }else{                
                    if(LoggingFW.isDebugEnabled("")){
                        LoggingFW.log(10000, "", StringDecoder.decode("")+ctx.getLogId()+StringDecoder.decode("")+senderFromHeader);
                    }

                    // A sender who is not a buddy gets a heavy score
                    if(!u.isBuddy(senderFromHeader)){
                        int s = 0;
        
    					if( u.isChallengeResponseEnabled() ){
                            s = settings.getDropScore() * 2;
    					}else{
    						s = settings.getListScore();
    					}
   	                    score +=  s;
    					appendLogLine(reason, s, StringDecoder.decode("")+senderFromHeader+StringDecoder.decode(""));
                    }
                }
            }else{
                if(LoggingFW.isDebugEnabled("")){
                    LoggingFW.log(10000, "", StringDecoder.decode("")+ctx.getLogId()+StringDecoder.decode("")+to+StringDecoder.decode("")+senderFromHeader);
                }
            }
        }

        return score;
    }

    /**
     * Applies Content Filter Rules to each part of the message.
     */
    private int applyFilterRules(MailParser mail, StringBuffer reason, boolean isAutoReply, ReportCollector reportCollector){
        List list = mail.getAttachmentInfos();
        int score = 0;        

        for(int i = 0; i < settings.getAttachmentFilters().size(); i++){
            AttachmentFilter af = (AttachmentFilter) settings.getAttachmentFilters().get(i);

            // skip expired filters
            if(af.getExpirationTime() > 0 &&
                af.getExpirationTime() < System.currentTimeMillis()){
                continue;
            }
            for (int j = 0; j < list.size(); j++) {
                String s = ((MailPart) list.get(j)).getText(true);

                int z = score;
                score = matchFilterString(s, score, af, af.isMatchCase());

                if(z != score){                                 
                    if(isAutoReply && reportCollector != null){
                       reportCollector.addFilterCount(af.getValue(), 11);
                    }
                    appendLogLine(reason, score - z, StringDecoder.decode("")+af.getOperatorString()+StringDecoder.decode("")+af.getHtmlValue()+StringDecoder.decode(""));
                }
            }
        }

        return score;
    }

    /**
     * Logs the address found most often in the headers of a bounced message,
     * other than the recipients.
     */
    private void logNdrDetails(MailParser mail) {
        if(!mail.isNDR()){
            return;
        }
        if(!LoggingFW.isDebugEnabled("")){
            return;
        }
        String header = new MailMessage2(mail.getOriginalRawMessage()).getHeaderBlock();
        String[] ps = new String[1]; 
        ps[0] = StringDecoder.decode("");

        String[]  adds = mail.getAllRecipients();
        
        if(adds == null || adds.length == 0) {
            return;
        }
        
        List list = new ArrayList(20);
        RegexUtil.findChained(header, ps, list);
        HashMap map = new HashMap(11);
        String addrSim = "";
        String addr = "";
        Integer intg = null;
        
        for(int i = 0; i < list.size(); i++) {            
            RegexMatch rgm = (RegexMatch)list.get(i);
            addrSim = rgm.getText();
            if(addrSim == null || addrSim.length() == 0) {
                continue;
            }            

            // exclude the recipients themselves, ignoring case
            boolean b = false;
            for(int j = 0; j < adds.length; j++){
                if(addrSim.equalsIgnoreCase(adds[j])){
                    b = true;
                }
            }
            
            if(b){
                continue;
            }
            
            intg = (Integer)map.get(addrSim.toLowerCase());            
            if(intg == null){
                map.put(addrSim.toLowerCase(), new Integer(1));
            }else{
                map.put(addrSim.toLowerCase(), new Integer(intg.intValue() + 1));
            }
        }
        
        addr = "";
        int heap = 0;
        for(Iterator iter = map.keySet().iterator(); iter.hasNext(); ) {            
            addrSim = (String)iter.next();            
            intg = (Integer)map.get(addrSim);
            if(intg == null){
                continue;
            }
            
            if(intg.intValue() > heap ){
                heap = intg.intValue();
                addr = addrSim;
            }
        }

        ps[0] = StringDecoder.decode("");
        list = new ArrayList(5);
        RegexUtil.findChained(header, ps, list);
        String hdr = "";
        if(list.size() > 0) {
            RegexMatch rgm = (RegexMatch)list.get(list.size() - 1);
            hdr = rgm.getText();
        }

        LoggingFW.log(10000, "", StringDecoder.decode("") +
            adds[0] + "" + addr + "" + hdr);
    }

    public void setDefaultSender(String email){        
        if(email == null || email.trim().length() == 0){            
            return;
        }
        if(email != null){
            settings.setStringValue(10, email.trim());
        }
    }

    /**
     * Inserts a row for the message into the mail log table.
     */
    private ExMAILLOG saveMailLog(RuleContext ctx){
        if(ServiceLauncher.serviceRunning){
            return null;
        }

        Connection conn = null;
        try{
            conn = ConnectionPool.getPool().getConnection();
        }catch (SQLException sqle) {
            LoggingFW.log(40000, this, sqle.getMessage(), sqle);
            return null;
        }

        ExMAILLOG log = new ExMAILLOG(conn);        
        try {            
            String smtpMailFrom = null;            
            try {   
                smtpMailFrom = ctx.getMailFrom();
            } catch (Exception e) {
                LoggingFW.log(40000, this, StringDecoder.decode("")+smtpMailFrom);
            }

            log.setDATASIZE(new Integer(ctx.getData().length));

            log.setDATEADDED(new Timestamp(System.currentTimeMillis()));
            log.setLCID(new Integer(ctx.getLogId()));
            log.setPROFILEID(new Integer(profileId));
            log.setSENDERIP(ctx.getSenderIp());

            synchronized(this.lastMessage){
                if(ServiceLauncher.serviceRunning){
                    return null;
                }
                log.insert();
            }
        } catch (SQLException sqle) {
        	String msg = StringDecoder.decode("")+sqle.getMessage()+StringDecoder.decode("")+log.getDebugString();
            try{
                if(log.fetchByPk(log.getLCID())){
                    msg += StringDecoder.decode("")+log.getDebugString();
                }
            }catch(SQLException e){
                LoggingFW.log(40000, this, e.getMessage(), e);
            }
            LoggingFW.log(40000, this, msg, sqle);
            return null;
        } catch (Exception e2) {
            LoggingFW.log(40000, this, e2.getMessage(), e2);
            return null;
        }finally{
            ConnectionPool.getPool().releaseConnection(conn);
        }
     
       return log;
    }

    /**
     * Runs the timed sender domain check while the score is still below the drop score.
     */    
    private void applyFiltersWithTiming(RuleContext ctx, EmailCheckResult checkResult, ReportCollector reportCollector, MessageCheckResult msgChkRslt, MailParser mail, boolean isImmediate){
        if(!isImmediate){
            return;
        }
        
	    if(settings.getDomainCheckSetting() > 0){
            if(msgChkRslt.warningCount < settings.getDropScore() && msgChkRslt.warningCount >= 0){
	    		LoggingFW.perf(1, this, StringDecoder.decode(""));

	            checkResult.getPerfTime()[16] = System.currentTimeMillis();

	            int score = checkSenderDomain(mail, checkResult.getReason());

	            checkResult.getPerfTime()[17] = System.currentTimeMillis();

	    		if(score > 0){
	              if(ctx.isReportingEnabled() && reportCollector != null){
	                  reportCollector.addFilterCount(StringDecoder.decode(""), 9);
	              }    	            
	    		}
	    		msgChkRslt.warningCount += score;

	                LoggingFW.perf(0, this, StringDecoder.decode(""));
			}
		}
    }

    /**
     * Classifies the message by its score as spam (0), good (1) or possible spam (2)
     * and updates the counters and the report.
     */
    private void classifyOutboundMail(RuleContext ctx, EmailCheckResult checkResult, ReportCollector reportCollector, MessageCheckResult msgChkRslt) {
        checkResult.getPerfTime()[32] = System.currentTimeMillis();
        boolean isAutoReply = ( ctx.getMode() == 2);
        int verdict;

        synchronized (classifyLock) {

            if(msgChkRslt.warningCount >= settings.getDropScore()){                
                verdict = 0;
                spamTotal++;
                counter++;
                if(ctx.isReportingEnabled() && reportCollector != null){

                    if(isAutoReply){
                        reportCollector.incSpamCount();
                    }

                    if(ctx.getSenderIp().length() > 0){
                        SenderHitTracker.getInstance().checkAsync(ctx.getSenderIp());
                        reportCollector.addSpammersIP(ctx.getSenderIp());
                    }
                }

            }else if(msgChkRslt.warningCount >= settings.getPossibleSpamScore()){
                verdict = 2;
                if(ctx.isReportingEnabled() && reportCollector != null && isAutoReply){
                    reportCollector.incPossibleSpamCount();
                }

                instanceCount2++;
                droppedCount++;
            }else{
                goodTotal++;
                goodCount2++;
                if(ctx.isReportingEnabled() && reportCollector != null && isAutoReply){
                    reportCollector.incGoodCount();
                }
                verdict = 1;
            }

            if(!isAutoReply){
                if(reportCollector != null){
                    reportCollector.incTotalOutboundCount();
                }
            }
        }

        checkResult.getPerfTime()[33] = System.currentTimeMillis();
        msgChkRslt.noneCount = verdict;
    }

    private int matchFilterString(String s, int score, ContentFilterRule cfr, boolean isMatchCase) {
        String s2 = s.toLowerCase();
        score = evaluateCondition(s, s2, score, cfr, isMatchCase);
    	return score;
    }

}
