package com.velronia.xeams.bean.rua;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DKIMAuthResultType", propOrder = {

})
public class DKIMAuthResultType {

    @XmlElement(required = true)
    protected String domain;
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected DKIMResultType result;
    @XmlElement(name = "human_result")
    protected String humanResult;

    /**
     * Gets the value of the domain property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDomain() {
        return domain;
    }

    /**
     * Sets the value of the domain property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDomain(String value) {
        this.domain = value;
    }

    /**
     * Gets the value of the result property.
     * 
     * @return
     *     possible object is
     *     {@link DKIMResultType }
     *     
     */
    public DKIMResultType getResult() {
        return result;
    }

    /**
     * Sets the value of the result property.
     * 
     * @param value
     *     allowed object is
     *     {@link DKIMResultType }
     *     
     */
    public void setResult(DKIMResultType value) {
        this.result = value;
    }

    /**
     * Gets the value of the humanResult property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHumanResult() {
        return humanResult;
    }

    /**
     * Sets the value of the humanResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHumanResult(String value) {
        this.humanResult = value;
    }

}
