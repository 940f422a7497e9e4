package com.velronia.xeams.bean.rua;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IdentifierType", propOrder = {

})
public class IdentifierType {

    @XmlElement(name = "envelope_to")
    protected String envelopeTo;
    @XmlElement(name = "header_from", required = true)
    protected String headerFrom;

    /**
     * Gets the value of the envelopeTo property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEnvelopeTo() {
        return envelopeTo;
    }

    /**
     * Sets the value of the envelopeTo property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEnvelopeTo(String value) {
        this.envelopeTo = value;
    }

    /**
     * Gets the value of the headerFrom property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHeaderFrom() {
        return headerFrom;
    }

    /**
     * Sets the value of the headerFrom property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHeaderFrom(String value) {
        this.headerFrom = value;
    }

}
