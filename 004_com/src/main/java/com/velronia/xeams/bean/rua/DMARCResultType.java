package com.velronia.xeams.bean.rua;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The aligned DMARC result (pass or fail) of a row of a DMARC aggregate report.
 */
@XmlType(name = "DMARCResultType")
@XmlEnum
public enum DMARCResultType {

    @XmlEnumValue("pass")
    PASS("pass"),
    @XmlEnumValue("fail")
    FAIL("fail");

    private final String value;

    DMARCResultType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static DMARCResultType fromValue(String v) {
        for (DMARCResultType t : values()) {
            if (t.value.equals(v)) {
                return t;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
