package com.velronia.xeams.stagingserver;

import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.xeams.config.AppConfig;

import java.util.List;

/**
 * Helps in renaming a foreign recipient's address with an address that belong to this server.
 */
public class CatchAllRouter {


    private List<String> recipients = null;
    private int recipientCount = -1;

    /**
     * Constructor; initialize the list of local recipients from config.
     */
    public CatchAllRouter(){
        //initialize list of recipients
        final String recipientsStr = AppConfig.getInstance().getCatchAllRecipient();
        if (recipientsStr == null || recipientsStr.trim().isEmpty()){
            recipientCount = 0;
            return;
        }
        recipients = TGlob.csvToList(recipientsStr);
        recipientCount = recipients.size();
    }

    /**
     * Compare the recipient's address with the list of local recipients, and return the first
     * match found. If not found, then return null
     * @param address is the address to match
     * @return The local address if matched, else null.
     */
    public String matchRecipient(String address){

        // Normalize the passed address before comparing
        address = EmailAddressUtil.extractAddress(address);

        if (address == null || address.trim().isEmpty()){
            return null;
        }

        // List could have been empty
        if (recipients == null){
            return null;
        }

        // List could have 1 entry only, no need to match
        if (recipientCount == 1){
            return recipients.get(0);
        }

        // Let's match and return the first match
        for (String testAddress: recipients) {
            if (EmailAddressUtil.extractAddress(testAddress).equalsIgnoreCase(address)){
                return testAddress;
            }
        }
        return null;
    }


    /**
     * @return the recipientCount
     */
    public int getRecipientCount() {
        return recipientCount;
    }

    /**
     * This method matches the passed list of addresses with local recipients and returns back
     * the first match.
     * @param cleanPgpRecips is a list of recipients from which we want to see what is permissible
     * @return Local address (which could but doesn't have to be equal to the passed address) or null
     */
    public String matchAnyRecipient(List<String> cleanPgpRecips) {
        // List could have 1 entry only, no need to match
        if (recipientCount == 1){
            return recipients.get(0);
        }

        for (String cleanerRecipient : cleanPgpRecips) {
            String ret = matchRecipient(cleanerRecipient);
            if (ret != null){
                return ret;
            }
        }
        return null;
    }
}
