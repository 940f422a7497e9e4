package com.velronia.mail.convert;

public interface TrackingHandler {
	
	/**
	 * Notifies the handler about a tracking tag found in a message.
	 * @param mode the part of the tag between the prefix and the separator
	 * @param messageId the part of the tag after the first '-'
	 * @return true if the handler acted on the tag
	 */
	public boolean handle (String mode, String messageId, String emailAddress, String subject, String date);

}
