/*
 * Lists the override reasons of the report format; the stored word, identical to each
 * XmlEnumValue, keeps the underscore form such as sampled_out, which JAXB reads and writes and
 * value() returns.
 */
package com.velronia.xeams.bean.rua;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Why a receiver did not apply the published DMARC policy (values of the report format).
 */
@XmlType(name = "PolicyOverrideType")
@XmlEnum
public enum PolicyOverrideType {

    @XmlEnumValue("forwarded")
    FORWARDED("forwarded"),
    @XmlEnumValue("sampled_out")
    SAMPLED_OUT("sampled_out"),
    @XmlEnumValue("trusted_forwarder")
    TRUSTED_FORWARDER("trusted_forwarder"),
    @XmlEnumValue("mailing_list")
    MAILING_LIST("mailing_list"),
    @XmlEnumValue("local_policy")
    LOCAL_POLICY("local_policy"),
    @XmlEnumValue("other")
    OTHER("other");

    private final String value;

    PolicyOverrideType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Needs the exact underscore spelling: "sampled-out", "SAMPLED_OUT" or null match no constant
     * and throw IllegalArgumentException naming the input.
     */
    public static PolicyOverrideType fromValue(String v) {
        for (PolicyOverrideType t : values()) {
            if (t.value.equals(v)) {
                return t;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
