/*
 * Wraps a TreeNode as a DOM processing instruction whose data is the node value. The target is
 * always null, and setData refuses with NO_MODIFICATION_ALLOWED_ERR.
 */
package com.velronia.dom;

import unnamed.ConstantStrings;

public class ProcessingInstructionNode extends NodeBase implements org.w3c.dom.ProcessingInstruction {

	protected ProcessingInstructionNode( TreeNode node ){
		super( node);
	}

	@Override
	public short getNodeType() {
		return org.w3c.dom.Node.PROCESSING_INSTRUCTION_NODE;
	}

	@Override
	public String getData() {
		return getNodeValue();
	}

	@Override
	public String getTarget() {
		return null;
	}

	@Override
	public void setData(String data) throws org.w3c.dom.DOMException {
		throw new org.w3c.dom.DOMException( org.w3c.dom.DOMException.NO_MODIFICATION_ALLOWED_ERR, ConstantStrings.l(""));
	}
}
