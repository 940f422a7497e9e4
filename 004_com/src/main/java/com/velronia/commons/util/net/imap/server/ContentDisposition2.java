package com.velronia.commons.util.net.imap.server;

/**
 * Class for rendering header values for Content-Disposition. It is
 * very similar to {@link ContentType2}. The semantics of
 * {@link HeaderValue#setValue(String)} are different than that of
 * its parent class. Please read the explanation in class documentation of
 * {@link ContentType2}.
 * <p>
 *  Besides that {@link #normalize()} is different to that of {@link ContentType2}
 *  in the sense that it gets the pre-defined values checked against given rawValue.
 * 
 */

public class ContentDisposition2 extends HeaderValue {
	
	private static final String ATTACHMENT = "attachment";
	private static final String INLINE = "inline";

	public ContentDisposition2(String rawValue) {
		super(rawValue);
		normalize();
	}
	
	public ContentDisposition2(String rawData, boolean isStreamingMail) {
		super(rawData, isStreamingMail);
		normalize();
	}
	
	public ContentDisposition2(ContentDisposition2 copy) {
		super(copy);
		normalize();
	}
	
	@Override
	public String toString() {
		// 21 is the length of "Content-Disposition: "
		return render(21);
	}
	
	@Override
	public ContentDisposition2 setParameter(String name, String value) {
		super.setParameter(name, value);
		return this;
	}
	
	public ContentDisposition2 setRawValue(String rawValue) {
		super.setValue(rawValue);
		normalize();
		return this;
	}
	
	@Override
	public HeaderValue setValue(String rawData) {
		return setRawValue(rawData);
	}
	
	/**
	 * Normalizes the raw value, for instance converts value to 
	 * lowercase... that sort of thing.
	 */
	private void normalize() {
		
		String value = getValue();
		
		if(  value == null || value.trim().equals("")  ) {
			setRawValue(ATTACHMENT); // Defaults to be used when nothing is specified..
			return;
		}
		
		if(  ! value.equals(value.trim().toLowerCase())  ) {
			setRawValue(value.trim().toLowerCase());
			return;
		}
		
		if( ! value.equals(ATTACHMENT) &&
			! value.equals(INLINE) ){
			setRawValue(ATTACHMENT);
		}
	}

}
