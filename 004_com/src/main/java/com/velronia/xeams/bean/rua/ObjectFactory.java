/*
 * JAXB registry with one factory method per report class in this package, each returning a new
 * instance whose fields are all unset. List properties stay null until their getters create them,
 * so callers fill each object after creation through its setters and live list getters.
 */
package com.velronia.xeams.bean.rua;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

	/**
	 * JAXB creates the registry reflectively, which needs this public no-argument constructor.
	 */
	public ObjectFactory() {
	}

	public AuthResultType createAuthResultType() {
		return new AuthResultType();
	}

	public PolicyOverrideReason createPolicyOverrideReason() {
		return new PolicyOverrideReason();
	}

	public RecordType createRecordType() {
		return new RecordType();
	}

	public PolicyPublishedType createPolicyPublishedType() {
		return new PolicyPublishedType();
	}

	public DKIMAuthResultType createDKIMAuthResultType() {
		return new DKIMAuthResultType();
	}

	public PolicyEvaluatedType createPolicyEvaluatedType() {
		return new PolicyEvaluatedType();
	}

	public DateRangeType createDateRangeType() {
		return new DateRangeType();
	}

	public ReportMetadataType createReportMetadataType() {
		return new ReportMetadataType();
	}

	public Feedback createFeedback() {
		return new Feedback();
	}

	public IdentifierType createIdentifierType() {
		return new IdentifierType();
	}

	public RowType createRowType() {
		return new RowType();
	}

	public SPFAuthResultType createSPFAuthResultType() {
		return new SPFAuthResultType();
	}
}
