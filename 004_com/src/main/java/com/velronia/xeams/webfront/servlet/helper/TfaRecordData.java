/*
 * A package-private holder for a two-factor record's display name, email, type and token.
 */
package com.velronia.xeams.webfront.servlet.helper;

import com.velronia.commons.tfa.TFARecord;

public class TfaRecordData {

	String displayName;
	String email;
	TFARecord.TFAType type;
	String token;
}
