/*
 * Holds the three disposition words; JAXB binds them through XmlEnumValue, and value() and
 * fromValue turn a constant into its word and back.
 */
package com.velronia.xeams.bean.rua;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The DMARC policy disposition of an aggregate report (the report format's "none", "quarantine", "reject").
 */
@XmlType(name = "DispositionType")
@XmlEnum
public enum DispositionType {

    @XmlEnumValue("none")
    NONE("none"),
    @XmlEnumValue("quarantine")
    QUARANTINE("quarantine"),
    @XmlEnumValue("reject")
    REJECT("reject");

    private final String value;

    DispositionType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matches case-sensitively against each constant's word; "Reject" or null is not found and
     * throws IllegalArgumentException with that input.
     */
    public static DispositionType fromValue(String v) {
        for (DispositionType dt : values()) {
            if (dt.value.equals(v)) {
                return dt;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
