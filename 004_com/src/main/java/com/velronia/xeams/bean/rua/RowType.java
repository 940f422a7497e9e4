package com.velronia.xeams.bean.rua;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RowType", propOrder = {

})
public class RowType {

    @XmlElement(name = "source_ip", required = true)
    protected String sourceIp;
    @XmlElement(required = true)
    protected BigInteger count;
    @XmlElement(name = "policy_evaluated")
    protected PolicyEvaluatedType policyEvaluated;

    public void setPolicyEvaluated(PolicyEvaluatedType policyEvaluated) {
		this.policyEvaluated = policyEvaluated;
	}
    
    public PolicyEvaluatedType getPolicyEvaluated() {
		return policyEvaluated;
	}
    
    /**
     * Gets the value of the sourceIp property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSourceIp() {
        return sourceIp;
    }

    /**
     * Sets the value of the count property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setCount(BigInteger value) {
        this.count = value;
    }

    /**
     * Sets the value of the sourceIp property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSourceIp(String value) {
        this.sourceIp = value;
    }

    /**
     * Gets the value of the count property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getCount() {
        return count;
    }

}
