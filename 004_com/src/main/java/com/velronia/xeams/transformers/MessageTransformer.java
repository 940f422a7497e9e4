/*
 * Contract for each TransformerChain handler; the chain stops at the first transformed result or
 * the first non-null bypass header.
 */
package com.velronia.xeams.transformers;

import java.util.List;

public interface MessageTransformer {

	TransformResult transform( String heloName, String envFromEmail, String fromEmail, String toEmail, 
			List<String> recipients, byte []content );

	String findBypassHeader( String string );

}
