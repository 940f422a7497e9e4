package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ZipUtil;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.util.MailPart;
import com.velronia.commons.net.mail.JavaMailWrapper;

import java.util.List;

import unnamed.StringDecoder;

/**
 * Finds if the message contains any zip file that was encrypted.
 */
public class EncryptedZip extends CustomFilter {

    /**
     * 
     * @param pathToZipFile
     * @param mailParser
     * @param triggeredFilters
     * @return true if the zip file was found to be encrypted.
     */
    protected boolean searchForEncryptedZip(String pathToZipFile, MailParser mailParser,
            StringBuffer triggeredFilters) {
        try {
            // Check it by reading the bytes into a zip file.
            byte[] zipBytes = JavaMailWrapper.extractFileFromEmail(mailParser.getMimeMessage(), pathToZipFile);
            ZipUtil.listZipBytesEntries(zipBytes);
        } catch (VelroniaException ex) {
            String errmess = ex.getMessage();
            if (ex.getErrorCode() == 200)
                return false;
            if (errmess != null) {
                if (errmess.toLowerCase().indexOf(StringDecoder.decode("")) >= 0) {
                    printScoreString(triggeredFilters, weight, StringDecoder.decode(""));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This method looks for the presence of encrypted zip files.
     */
    @Override
    public int parseMessage(EmailMessage emailMessage,
            StringBuffer triggeredFilters, SMProfile profile,
            MessageDetail messageDetail) {

        MailParser mailParser = (MailParser) emailMessage;
        List<MailPart> attachmentInfos = mailParser.getAttachmentInfos();
        if (attachmentInfos == null || attachmentInfos.size() == 0)
            return 0;

        for (int i = 0; i < attachmentInfos.size(); i++) {
            MailPart mailPart = (MailPart) attachmentInfos.get(i);
            String pathToZip = mailPart.getDecodedText(false);
            String pathToZipActual = mailPart.getDecodedText(true);

            if (pathToZipActual.endsWith(StringDecoder.decode(""))) {
                if (searchForEncryptedZip(pathToZip, mailParser, triggeredFilters) == true) {
                    return weight;
                }
            }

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
