package com.velronia.xeams.bean.rua;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SPFAuthResultType", propOrder = {

})
public class SPFAuthResultType {

    @XmlElement(required = true)
    protected String domain;
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected SPFResultType result;

    /**
     * Gets the value of the domain property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getDomain() {
        return domain;
    }

    /**
     * Sets the value of the domain property.
     *
     * @param value
     * allowed object is
     * {@link String }
     *
     */
    public void setDomain(String value) {
        this.domain = value;
    }

    /**
     * Sets the value of the result property.
     *
     * @param value
     * allowed object is
     * {@link SPFResultType }
     *
     */
    public void setResult(SPFResultType value) {
        this.result = value;
    }

	/**
	 * returns result
	 */
	public SPFResultType getResult() {
		return result;
	}

}
