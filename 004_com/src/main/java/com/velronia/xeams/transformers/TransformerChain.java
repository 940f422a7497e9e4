package com.velronia.xeams.transformers;

import java.util.ArrayList;
import java.util.List;

/**
 * Maintains the set of handlers {@link MessageTransformer} to be applied on a message.
 * <p/>
 * The transformer chain should be built on a single object instead of created on the fly.
 */
public class TransformerChain {
	
	private List<MessageTransformer> handlers = new ArrayList<MessageTransformer>();

	private static TransformerChain  instance = null;
	
	private TransformerChain() {
		handlers.add( new TempEmailTransformer());
		handlers.add( new ApprovalTransformer());
	}
	
	public static TransformerChain getInstance() {
		if ( instance == null ) {
			instance = new TransformerChain();
		}
		return instance;
	}
	
	public TransformResult transform( String heloName, String envFromEmail, String fromEmail, String toEmail, 
			List<String> recipients, byte []message ) {
		
		TransformResult tmp = null;
		for ( MessageTransformer messageHandler : handlers ) {
			tmp = messageHandler.transform(heloName, envFromEmail, fromEmail, toEmail, recipients, message );
			if ( tmp != null && tmp.transformed ) {
				toEmail = tmp.fromAddress == null ? toEmail: tmp.fromAddress;
				message = tmp.content == null ? message : tmp.content;
				return tmp;
			}
		}
		
		return tmp;
	}

	public String findBypassHeader(String header ) {
		for ( MessageTransformer messageHandler : handlers ) {
			String tmp = messageHandler.findBypassHeader( header );
			if ( tmp != null ) {
				return tmp;
			}
		}
		return null;
	}
}
