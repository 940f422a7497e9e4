/*
 * JAXB binding for one report record that pairs a row with its identifiers and its authentication
 * results.
 */
package com.velronia.xeams.bean.rua;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Element order comes from propOrder, not from field declaration order: row first, then
 * identifiers, then auth_results.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RecordType", propOrder = {
		"row", "identifiers", "authResults"
})
public class RecordType {

    @XmlElement(required = true)
    protected IdentifierType identifiers;
    @XmlElement(name = "auth_results", required = true)
    protected AuthResultType authResults;
    @XmlElement(required = true)
    protected RowType row;
    
    // These getters return null when the element was absent; nothing here creates default objects.
    public RowType getRow() {
		return row;
	}

	public void setRow(RowType row) {
		this.row = row;
	}

	public void setIdentifiers(IdentifierType identifiers) {
		this.identifiers = identifiers;
	}

	public IdentifierType getIdentifiers() {
		return identifiers;
	}

	public AuthResultType getAuthResults() {
		return authResults;
	}

	public void setAuthResults(AuthResultType authResults) {
		this.authResults = authResults;
	}
}
