/*
 * Adds display formatting to an inherited address entry: creation and expiration dates as
 * date-only strings, and the whitelisted flag as one of two decoded labels.
 */
package com.velronia.xeams.bean;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.transformers.ForeignAddressEntry;

import unnamed.StringDecoder;

public class TempEmailTranBean extends ForeignAddressEntry {

    public String getCreationDateStr() {
        return TGlob.formatDateOnly(creationDate);
    }

    public String getWhitelisted() {
        if (whiteListed) {
            return StringDecoder.decode("");
        } else {
            return StringDecoder.decode("");
        }
    }
    
    public String getExpirationDateStr() {
        return TGlob.formatDateOnly(expirationDate);
    }
}
