package com.velronia.xeams.bean.rua;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
		"reportMetadata", "policyPublished", "record"
})
@XmlRootElement(name = "feedback")
public class Feedback {

    @XmlElement(name = "report_metadata", required = true)
    protected ReportMetadataType reportMetadata;
    @XmlElement(name = "policy_published", required = true)
    protected PolicyPublishedType policyPublished;
    @XmlElement(required = true)
    protected List<RecordType> record;

    /**
     * Gets the value of the reportMetadata property.
     * 
     * @return
     *     possible object is
     *     {@link ReportMetadataType }
     *     
     */
    public ReportMetadataType getReportMetadata() {
        return reportMetadata;
    }

    /**
     * Sets the value of the reportMetadata property.
     * 
     * @param value
     *     allowed object is
     *     {@link ReportMetadataType }
     *     
     */
    public void setReportMetadata(ReportMetadataType value) {
        this.reportMetadata = value;
    }

    /**
     * Gets the value of the policyPublished property.
     * 
     * @return
     *     possible object is
     *     {@link PolicyPublishedType }
     *     
     */
    public PolicyPublishedType getPolicyPublished() {
        return policyPublished;
    }

    /**
     * Sets the value of the policyPublished property.
     * 
     * @param value
     *     allowed object is
     *     {@link PolicyPublishedType }
     *     
     */
    public void setPolicyPublished(PolicyPublishedType value) {
        this.policyPublished = value;
    }

    /**
     * Gets the value of the record property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the record property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRecord().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link RecordType }
     * 
     * 
     */
    public List<RecordType> getRecord() {
        if (record == null) {
            record = new ArrayList<RecordType>();
        }
        return this.record;
    }

}
