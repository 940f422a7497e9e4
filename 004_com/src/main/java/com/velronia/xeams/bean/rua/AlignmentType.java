/*
 * JAXB enum for an alignment mode; the annotations bind the XML text r or s to R or S,
 * independently of value().
 */
package com.velronia.xeams.bean.rua;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AlignmentType")
@XmlEnum
public enum AlignmentType {

    @XmlEnumValue("r")
    R(""),
    @XmlEnumValue("s")
    S("");
    
    
    private final String value;

    AlignmentType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans the constants in declaration order and returns the first whose value equals v; no
     * match, including a null v, throws IllegalArgumentException.
     */
    public static AlignmentType fromValue(String v) {
    	AlignmentType [] values = values();
        for (AlignmentType at : values) {
            if (at.value.equals(v)) {
                return at;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
