/*
 * Runs an SPF check of a message's sender against the connecting client IP. The sender is taken
 * from the argument, else a parsed header, else the parsed From address. The check is skipped for
 * excluded IPs or senders and for private or local client addresses. The checker and the from
 * address are static, so every instance shares them, while each instance passes its own
 * result-counts cache into each check. When a check runs, its lookup count becomes the final score
 * and, if nonzero, a line is appended to the reason log.
 */
package com.velronia.xeams.rulesengine;

import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.EmailCheckResult;
import com.velronia.xeams.spf.SpfChecker2;
import com.velronia.xeams.spf.SpfExclusionList;
import com.velronia.xeams.spf.SpfResult;
import com.velronia.xeams.spf.SpfResultCounts;

import unnamed.StringDecoder;

public class SpfRuleCheck {
    private boolean enabled;
    private SpfResultCounts spfCache;
    private static SpfChecker2 spfChecker;
    private static String fromAddress;

    public SpfRuleCheck() {
        this.spfCache = new SpfResultCounts();
        this.enabled = true;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public SpfChecker2 getSpfChecker() {
        return SpfRuleCheck.spfChecker;
    }

    public SpfResult evaluate(String senderAddress, String clientIp, final EmailCheckResult emailCheckResult, final MailParser mailParser) {
        if (senderAddress == null || senderAddress.isEmpty()) {
            // A parsed header is used only when the caller gives no sender.
            senderAddress = mailParser.getHeader("", " ");
        }
        // Only when a system property equals a set value is the parsed From address also tried.
        if (System.getProperty("", StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
            if (senderAddress == null || senderAddress.isEmpty()) {
                senderAddress = mailParser.getFromEmail();
            }
        }
        String sender = senderAddress;
        SpfResult check = null;
        try {
            if (sender == null) {
                sender = mailParser.getFromEmail();
            }
            // Labeled block that every exit leaves with check set. Falling past the guard sets
            // null, so null means the check was skipped or sender or IP was missing.
            checks:
            {
                if (sender != null && clientIp != null && clientIp.length() != 0 && sender.length() != 0) {
                    if (SpfExclusionList.getInstance().containsExact(clientIp)) {
                        if (LoggingFW.isDebugEnabled(this)) {
                            LoggingFW.log(10000, this, new StringBuilder().append(StringDecoder.decode("")).append(clientIp).append(StringDecoder.decode("")).toString());
                        }
                        check = null;
                        break checks;
                    }
                    if (SpfExclusionList.getInstance().endsWithExcluded(sender)) {
                        if (LoggingFW.isDebugEnabled(this)) {
                            LoggingFW.log(10000, this, new StringBuilder().append(StringDecoder.decode("")).append(sender).append(StringDecoder.decode("")).toString());
                        }
                        check = null;
                        break checks;
                    }
                    if (NetworkUtils.isInPrivateRange(clientIp)) {
                        check = null;
                        break checks;
                    }
                    if (NetworkUtils.isLocalAddress(clientIp)) {
                        check = null;
                        break checks;
                    }
                    final String extractDomain = mailParser.extractDomain(sender);
                    check = SpfRuleCheck.spfChecker.check(sender, extractDomain, clientIp, SpfRuleCheck.fromAddress, this.spfCache);
                    // The lookup count doubles as the message's final score. A count of 0 ends the
                    // block without writing a log line.
                    emailCheckResult.setFinalScore(check.getLookupCount());
                    if (check.getLookupCount() == 0) {
                        break checks;
                    }
                    RulesEngine.appendLogLine(emailCheckResult.getReason(), check.getLookupCount(), check.getHeaderText());
                    break checks;
                }
                check = null;
            }
        } catch (Exception ex) {
            // Any exception yields a result built from the cache's none value rather than null, so
            // callers still get an object.
            check = new SpfResult(StringDecoder.decode(""), this.spfCache.getNone(), "");
            LoggingFW.log(40000, StringDecoder.decode(""), new StringBuilder().append(StringDecoder.decode("")).append(ex.getMessage()).toString());
        }
        return check;
    }

    public SpfResultCounts getSpfCache() {
        return this.spfCache;
    }

    public String getFromAddress() {
        return SpfRuleCheck.fromAddress;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setSpfCache(final SpfResultCounts spfCache) {
        this.spfCache = spfCache;
    }

    /**
     * Static field, so this changes the from address seen by every instance.
     */
    public void setFromAddress(final String fromAddress) {
        SpfRuleCheck.fromAddress = fromAddress;
    }

    public String getFromSuffix() {
        // Keeps fromAddress from the first occurrence of a decoded marker to its end, behind a
        // decoded prefix. If the marker is absent, indexOf gives -1 and substring throws.
        return new StringBuilder().append(StringDecoder.decode("")).append(SpfRuleCheck.fromAddress.substring(SpfRuleCheck.fromAddress.indexOf(StringDecoder.decode("")), SpfRuleCheck.fromAddress.length())).toString();
    }

    static {
        // Runs once when the class loads, so all instances share this checker and starting from
        // address.
        SpfRuleCheck.spfChecker = SpfChecker2.getInstance();
        SpfRuleCheck.fromAddress = "";
    }
}
