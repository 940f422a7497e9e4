/*
 * Mutable holder for a forwarding target, a recipient string and a message type; callers fill it
 * through the setters and read it back through the bean interface getters, and unset fields stay
 * null or 0.
 */
package com.velronia.xeams.rulesengine;

import com.velronia.xeams.bean.ForwarderHolderBean;

public class ForwarderHolderImpl implements ForwarderHolderBean {
	private String forwardTo;
	private String recipientString;
	private int msgType;

	public void setRecipientString (String recipStr){
		this.recipientString = recipStr;
	}

	@Override
	public String getRecipientString (){
		return this.recipientString;
	}


	public void setForwardTo (String fwdTo){
		this.forwardTo = fwdTo;
	}

	@Override
	public int getMsgType (){
		return this.msgType;
	}

	@Override
	public String getForwardTo (){
		return this.forwardTo;
	}

	public void setMsgType (int type){
		this.msgType = type;
	}


}
