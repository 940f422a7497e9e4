/*
 * Holds the seven SPF result words of a report row, softfail among them; JAXB uses the
 * XmlEnumValue words, and value() and fromValue convert between a constant and that word.
 */
package com.velronia.xeams.bean.rua;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The SPF result of a row of a DMARC aggregate report (values of the report format).
 */
@XmlType(name = "SPFResultType")
@XmlEnum
public enum SPFResultType {

    @XmlEnumValue("none")
    NONE("none"),
    @XmlEnumValue("neutral")
    NEUTRAL("neutral"),
    @XmlEnumValue("pass")
    PASS("pass"),
    @XmlEnumValue("fail")
    FAIL("fail"),
    @XmlEnumValue("softfail")
    SOFTFAIL("softfail"),
    @XmlEnumValue("temperror")
    TEMPERROR("temperror"),
    @XmlEnumValue("permerror")
    PERMERROR("permerror");

    private final String value;

    SPFResultType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Compares the input with each stored word exactly, so a differently cased word, an unknown
     * one or null throws IllegalArgumentException with the input as message.
     */
    public static SPFResultType fromValue(String v) {
        for (SPFResultType t : values()) {
            if (t.value.equals(v)) {
                return t;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
