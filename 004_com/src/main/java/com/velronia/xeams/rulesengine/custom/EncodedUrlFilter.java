/*
 * Scores a message when one regex pattern occurs more than five times in its main body.
 * parseMessage gets the main body through MailParser, gathers the matches into a list, logs the
 * body and each match through LoggingFW, and records a score note and returns the inherited weight
 * once the count passes five. main URL-decodes a fixed string and prints it.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import unnamed.StringDecoder;

/**
 * This filter scans the main body of the email for encoded URL. If more than
 * five are found, the message is considered to have failed the filter test.
 */
public class EncodedUrlFilter extends CustomFilter {

    @Override
    public String getFilterDescription() {
        return StringDecoder.decode("");
    }

    @Override
    public int parseMessage(EmailMessage emailMessage,
            StringBuffer triggeredFilters, SMProfile profile,
            MessageDetail messageDetail) {

        String text = ((MailParser) emailMessage).getMainBody();
        // Null bodies and bodies shorter than 10 characters score 0 before any logging or
        // matching.
        if (text == null || text.length() < 10)
            return 0;

        LoggingFW.log(10000, this, text);
        // The capacity of 50 only presizes the list; findAll fills it, so its size is the match
        // count.
        ArrayList<RegexMatch> result = new ArrayList<RegexMatch>(50);

        RegexUtil.findAll(text, StringDecoder.decode(""), result);

        // The per-match logging loop runs only when debug logging is on for this filter.
        if (LoggingFW.isDebugEnabled(this)) {
            for (int i = 0; i < result.size(); i++) {
                RegexMatch match = (RegexMatch) result.get(i);
                LoggingFW.log(10000, this, match.toString());
            }
        }
        // The threshold is strict: five matches score 0, six return the weight.
        if (result.size() > 5) {
            printScoreString(triggeredFilters, weight, StringDecoder.decode(""));
            return weight;
        }
        return 0;

    }

    public static void main(String[] args) {
        try {
            // An UnsupportedEncodingException from the charset lookup is caught and ignored, so
            // nothing is printed in that case.
            String t = URLDecoder.decode(StringDecoder.decode(""), "");
            System.out.println(StringDecoder.decode("")+  t);
        } catch (UnsupportedEncodingException e) {
        }
        
    }
    /**
     * @return The name of the filter.
     */
    @Override
    public String getFilterName() {
        return StringDecoder.decode("");
    }

}
