package com.velronia.xeams.bean.rua;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PolicyPublishedType", propOrder = {

})
public class PolicyPublishedType {

    @XmlElement(required = true)
    protected String domain;
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected AlignmentType adkim;
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected AlignmentType aspf;
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected DispositionType p;
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected DispositionType sp;
    @XmlElement(required = true)
    protected BigInteger pct;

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
     * Gets the value of the adkim property.
     * 
     * @return
     *     possible object is
     *     {@link AlignmentType }
     *     
     */
    public AlignmentType getAdkim() {
        return adkim;
    }

    /**
     * Sets the value of the adkim property.
     * 
     * @param value
     *     allowed object is
     *     {@link AlignmentType }
     *     
     */
    public void setAdkim(AlignmentType value) {
        this.adkim = value;
    }

    /**
     * Gets the value of the aspf property.
     * 
     * @return
     *     possible object is
     *     {@link AlignmentType }
     *     
     */
    public AlignmentType getAspf() {
        return aspf;
    }

    /**
     * Sets the value of the aspf property.
     * 
     * @param value
     *     allowed object is
     *     {@link AlignmentType }
     *     
     */
    public void setAspf(AlignmentType value) {
        this.aspf = value;
    }

    /**
     * Gets the value of the p property.
     * 
     * @return
     *     possible object is
     *     {@link DispositionType }
     *     
     */
    public DispositionType getP() {
        return p;
    }

    /**
     * Sets the value of the p property.
     * 
     * @param value
     *     allowed object is
     *     {@link DispositionType }
     *     
     */
    public void setP(DispositionType value) {
        this.p = value;
    }

    /**
     * Gets the value of the sp property.
     * 
     * @return
     *     possible object is
     *     {@link DispositionType }
     *     
     */
    public DispositionType getSp() {
        return sp;
    }

    /**
     * Sets the value of the sp property.
     * 
     * @param value
     *     allowed object is
     *     {@link DispositionType }
     *     
     */
    public void setSp(DispositionType value) {
        this.sp = value;
    }

    /**
     * Gets the value of the pct property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getPct() {
        return pct;
    }

    /**
     * Sets the value of the pct property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setPct(BigInteger value) {
        this.pct = value;
    }

}
