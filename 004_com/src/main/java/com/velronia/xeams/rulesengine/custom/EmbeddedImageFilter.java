package com.velronia.xeams.rulesengine.custom;

import com.velronia.common.util.ImageDimensionReader;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.util.MailPart;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * This filter checks the size of embedded images referenced by links that
 * match a pattern.
 */
public class EmbeddedImageFilter extends CustomFilter {
    // Maximum total area, in pixels, of matching embedded images (200 * 200).
    private static final int MAX_IMAGE_AREA = 40000;

    /**
     * @return A brief explanation of what this filter is used for.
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

    /**
     * Verifies whether any of the elements in the list are contained in
     * 'name', or contain 'name' (ignoring case).
     * 
     * @param list List.
     * @param name
     * @return Returns true if any of the items in the list are present in name.
     */
    private boolean matchesAnyEntry(List<String> list, String name) {
        if (list == null || name == null)
            return false;
        name = name.toLowerCase();
        for (int i = 0; i < list.size(); i++) {
            String x = list.get(i);
            if (x.toLowerCase().indexOf(name) >= 0)
                return true;
            if (name.indexOf(x.toLowerCase()) >= 0)
                return true;
        }
        return false;
    }
    
    /**
     * Verifies if the message has any link matching the pattern, then checks
     * the total area of the matching images.
     * 
     * @param emailMessage
     * @param triggeredFilters
     * @param profile
     * @param messageDetail
     * @return
     */
    @Override
    public int parseMessage(EmailMessage emailMessage,
            StringBuffer triggeredFilters, SMProfile profile,
            MessageDetail messageDetail) {
        // If any link matches the pattern, the dimensions of the
        // matching images are checked.
        
        MailParser mailParser = (MailParser) emailMessage;
     
        List<String> links = mailParser.getLinksFromHtml();
        List<String> cidIds = new ArrayList<String>(5);
        boolean found = false;
        for (int i = 0; i < links.size(); i++) {
            String x = links.get(i);
            if (x == null)
                continue;
            if (RegexUtil.containsPattern(x, StringDecoder.decode(""))) {
                found = true;
                String k = RegexUtil.findFirstText(x, StringDecoder.decode(""));
                // The id is the text after the first four characters.
                if (k != null && k.length() > 4)
                    cidIds.add(k.substring(4).toLowerCase());
            }
        }
        if (found == false)
            return 0;
        // Only attachments whose name matches one of the ids found above
        // are considered.
        List<MailPart> attachmentInfos = mailParser.getAttachmentInfos();
        int totalImageArea = 0;
        for (int i = 0; i < attachmentInfos.size(); i++) {
            MailPart mailPart = (MailPart) attachmentInfos.get(i);
            String attachName = mailPart.getName();
            if (attachName == null)
                continue;
            // If the attach name didn't match any of the words in "cidIds" then
            // do not consider this attachment.
            if (matchesAnyEntry(cidIds, attachName) == false)
                continue;

            ImageDimensionReader imgManip = new ImageDimensionReader();
            ByteArrayInputStream bias = new ByteArrayInputStream(mailPart
                    .getBody());
            imgManip.load(bias);
            if (imgManip.isValid()) {
                // Accumulate the areas of all the images.
                totalImageArea += imgManip.getWidth()
                        * imgManip.getHeight();
            }
        }
        // If total area of all the images was more than 200 * 200 pixels
        // then the message fails.
        if (totalImageArea > MAX_IMAGE_AREA) {
            printScoreString(triggeredFilters, weight, StringDecoder.decode(""));
            return weight;
        }
        return 0;

    }

}
