package com.velronia.xeams.bean;

import com.velronia.commons.util.GeneralUtils;
import com.velronia.xeams.transformers.ForeignAddressEntry;

import unnamed.StringDecoder;

public class TempEmailTranBean extends ForeignAddressEntry {

    public String getCreationDateStr() {
        return GeneralUtils.formatDateOnly(creationDate);
    }

    public String getWhitelisted() {
        if (whiteListed) {
            return StringDecoder.decode("");
        } else {
            return StringDecoder.decode("");
        }
    }
    
    public String getExpirationDateStr() {
        return GeneralUtils.formatDateOnly(expirationDate);
    }
}
