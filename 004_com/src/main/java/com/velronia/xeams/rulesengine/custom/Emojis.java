/*
 * Scores a message when the shared pattern registry finds at least one match in its subject,
 * adding a score note to the triggered-filters buffer and returning the inherited weight.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.PatternRegistry;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;

import java.util.Collection;

import unnamed.StringDecoder;

/**
 * This filter looks for emoji characters in the subject.
 */
public class Emojis extends CustomFilter {
    @Override
    public String getFilterName() {
        return StringDecoder.decode("");
    }

    @Override
    public String getFilterDescription() {
        return StringDecoder.decode("");
    }

    @Override
    public int parseMessage(EmailMessage emailMessage,
            StringBuffer triggeredFilters, SMProfile profile,
            MessageDetail messageDetail) {
        String subject = emailMessage.getSubject();

        // The search runs only while the registry reports itself enabled; otherwise the filter
        // scores 0.
        if (PatternRegistry.getInstance().isEnabled()) {
            Collection found = PatternRegistry.getInstance()
                    .findAll(subject);
            if (found.size() > 0) {
                // The weight is the same for any number of matches; only the note changes, with
                // several matches prefixing the count, e.g. 3 matches gives a note starting with
                // 3.
                if (found.size() == 1)
                    printScoreString(triggeredFilters, weight, StringDecoder.decode(""));
                else
                    printScoreString(triggeredFilters, weight, found.size()+ StringDecoder.decode(""));
                return weight;
            }
        }
        return 0;
    }

}
