package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;

import java.util.List;

import unnamed.StringDecoder;

/**
 * This class scans the links of an HTML email message. If more than three of
 * them match the pattern, the process fails.
 */
public class EmptyUrl extends CustomFilter {

    @Override
    public int parseMessage(EmailMessage emailMessage,
            StringBuffer triggeredFilters, SMProfile profile,
            MessageDetail messageDetail) {
        MailParser mailParser = (MailParser) emailMessage;
        if (mailParser.isBodyInHtml() == false)
            return 0;

        List list = mailParser.getLinksFromHtml();
        int cnt = 0;
        for (int i = 0; i < list.size(); i++) {
            String item = (String) list.get(i);
            if (item != null && RegexUtil.containsPattern(item, StringDecoder.decode("")))
                cnt++;
        }
        if (cnt > 3) {
            printScoreString(triggeredFilters, weight, StringDecoder.decode(""));
            return weight;
        }
        return 0;
    }

    /**
     * @return The description about this filter.
     */
    @Override
    public String getFilterDescription() {
        return StringDecoder.decode("");
    }

    /**
     * @return The name of the filter.
     */
    @Override
    public String getFilterName() {
        return StringDecoder.decode("");
    }

}
