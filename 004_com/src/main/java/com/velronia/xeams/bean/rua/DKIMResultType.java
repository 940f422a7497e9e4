/*
 * Holds the seven DKIM result words of an aggregate report row; JAXB maps each XML word through
 * XmlEnumValue, and value() and fromValue convert the same word for code working with plain
 * strings.
 */
package com.velronia.xeams.bean.rua;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The DKIM result of a row of a DMARC aggregate report (values of the report format).
 */
@XmlType(name = "DKIMResultType")
@XmlEnum
public enum DKIMResultType {

    @XmlEnumValue("none")
    NONE("none"),
    @XmlEnumValue("pass")
    PASS("pass"),
    @XmlEnumValue("fail")
    FAIL("fail"),
    @XmlEnumValue("policy")
    POLICY("policy"),
    @XmlEnumValue("neutral")
    NEUTRAL("neutral"),
    @XmlEnumValue("temperror")
    TEMPERROR("temperror"),
    @XmlEnumValue("permerror")
    PERMERROR("permerror");

    private final String value;

    DKIMResultType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans the constants for an exact, case-sensitive match, so "PASS", an unknown word or null
     * ends in IllegalArgumentException carrying the input.
     */
    public static DKIMResultType fromValue(String v) {
        for (DKIMResultType t : values()) {
            if (t.value.equals(v)) {
                return t;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
