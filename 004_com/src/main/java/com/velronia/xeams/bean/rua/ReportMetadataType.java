/*
 * JAXB binding for a report's metadata block: reporting organisation, contact email, optional
 * extra contact info, report id, date range and a list of error strings. Scalar fields use plain
 * getters and setters, while the error list has only a getter, which creates the list on first
 * use.
 */
package com.velronia.xeams.bean.rua;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Elements are written in this propOrder sequence, and the snake_case XML names map to the
 * camelCase fields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReportMetadataType", propOrder = {
		"orgName", "email", "extraContactInfo", "reportId",
		"dateRange", "error"
})
public class ReportMetadataType {

	@XmlElement(name = "org_name", required = true)
	protected String orgName;
	@XmlElement(required = true)
	protected String email;
	@XmlElement(name = "extra_contact_info")
	protected String extraContactInfo;
	@XmlElement(name = "report_id", required = true)
	protected String reportId;
	@XmlElement(name = "date_range", required = true)
	protected DateRangeType dateRange;
	protected List<String> error;

	public void setEmail(String email) {
		this.email = email;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getReportId() {
		return reportId;
	}

	public void setDateRange(DateRangeType dateRange) {
		this.dateRange = dateRange;
	}

	public String getOrgName() {
		return orgName;
	}

	// Returns the live list and never null; add errors to it directly, since there is no setter.
	public List<String> getError() {
		if (error == null) {
			error = new ArrayList<String>();
		}
		return this.error;
	}

	public DateRangeType getDateRange() {
		return dateRange;
	}

	public String getEmail() {
		return email;
	}

	public void setExtraContactInfo(String extraContactInfo) {
		this.extraContactInfo = extraContactInfo;
	}

	public String getExtraContactInfo() {
		return extraContactInfo;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

}
