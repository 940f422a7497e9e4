package com.velronia.xeams.transformers;

/**
 * Contains result from the transformation, i.e., the 'new' content and the condition
 * whether this message has gone through transformation or not.
 *
 */
public class TransformResult {
	public byte[] content;
	public String fromAddress;
	public String toAddress;
	public boolean transformed;
	public String transformId;
}
