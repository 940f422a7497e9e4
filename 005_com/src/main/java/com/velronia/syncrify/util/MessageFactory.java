/*
 * Builds a message text for a numeric type through a lazily created singleton. Type 1 is the only
 * case handled; with includeDate, extra text and defaultMessage are put in front of the decoded
 * text.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.CommonUtil;

public class MessageFactory {

    private static MessageFactory instance = null;

    public static MessageFactory getInstance() {
        if( instance == null ) {
            instance = new MessageFactory();
        }
        return instance;
    }

    public String buildMessage(int type, boolean includeDate) {
        String defaultMessage = unnamed.F.c("");
        switch(type) {
        case 1:
            if( includeDate ) {
                return unnamed.F.c("") + defaultMessage +  unnamed.StringDecoder.decode(unnamed.F.c(""));
            }
            return unnamed.StringDecoder.decode(unnamed.F.c(""));

        }
        // Every type other than 1 reaches this line and throws.
        throw new RuntimeException(unnamed.F.c("") + type);
    }

    private MessageFactory() {
        // Do nothing
    }

}
