package com.velronia.xeams.bean.rua;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PolicyEvaluatedType", propOrder = {
		"disposition", "dkim", "spf", "reason"
})
public class PolicyEvaluatedType {

	@XmlElement(required = true)
	@XmlSchemaType(name = "string")
	protected DispositionType disposition;
	@XmlElement(required = true)
	@XmlSchemaType(name = "string")
	protected DMARCResultType dkim;
	@XmlElement(required = true)
	@XmlSchemaType(name = "string")
	protected DMARCResultType spf;
	protected List<PolicyOverrideReason> reason;

	/**
	 * Gets the value of the disposition property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link DispositionType }
	 *     
	 */
	public DispositionType getDisposition() {
		return disposition;
	}

	/**
	 * Sets the value of the disposition property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link DispositionType }
	 *     
	 */
	public void setDisposition(DispositionType value) {
		this.disposition = value;
	}

	public DMARCResultType getDkim() {
		return dkim;
	}

	public void setDkim(DMARCResultType dkim) {
		this.dkim = dkim;
	}

	public DMARCResultType getSpf() {
		return spf;
	}

	public void setSpf(DMARCResultType spf) {
		this.spf = spf;
	}
	/**
	 * Gets the value of the reason property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the reason property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getReason().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link PolicyOverrideReason }
	 * 
	 * 
	 */
	public List<PolicyOverrideReason> getReason() {
		if (reason == null) {
			reason = new ArrayList<PolicyOverrideReason>();
		}
		return this.reason;
	}

}
