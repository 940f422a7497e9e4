package com.velronia.commons.util.net.imap.server;

/**
 *
 * Class for rendering header values for Content-Type. The primary difference
 * between this and the HeaderValue class is the semantics of
 * {@link HeaderValue#setValue(String)}.
 * <p>
 * Setting a value normalizes it: it is trimmed and lowercased, split into
 * main type and sub type, and replaced by a default when it is empty or
 * cannot be split.
 *
 */
public class ContentType2 extends HeaderValue {

	/**
	 * Default value for Content-Type if one isn't set explicitly. Unless
	 * given to the constructor, the default value is text/plain.
	 */
	public static final String TEXT_PLAIN = "text/plain";
	public static final String DEFAULT_TEXT_PLAIN = TEXT_PLAIN;
	public static final String OCTET_STREAM = "application/octet-stream";
	public static final String MESSAGE_RFC822 = "message/rfc822";

	private final String defaultValue;

	private String mainType;
	private String subType;

	public ContentType2(String rawData) {
		super(rawData);
		defaultValue = DEFAULT_TEXT_PLAIN;
		normalize();
	}

	public ContentType2(ContentType2 copy) {
		super(copy);
		defaultValue = (copy == null ? DEFAULT_TEXT_PLAIN
				: copy.defaultValue);
		normalize();
	}

	/**
	 * Constructor for specifying the default value in cases when a
	 * content-type header value has not been set.
	 * 
	 * @param nullDefault
	 *            If no value is set for content-type header then
	 *            use this value for it.
	 */
	public ContentType2(String rawData, String nullDefault) {
		super(rawData);
		defaultValue = nullDefault;
		normalize();
	}

	public ContentType2(String rawData, boolean isStreamingMail) {
		super(rawData, isStreamingMail);
		defaultValue = TEXT_PLAIN;
		normalize();
	}

	@Override
	public String toString() {
		// 14 is the length of "Content-Type: "
		return render(14);
	}

	@Override
	public HeaderValue setValue(String mainType_subType) {
		return setRawValue(mainType_subType);
	}

	public ContentType2 setSubType(String subType) {
		super.setValue(mainType + '/' + subType);
		normalize();
		return this;
	}

	public String getSubType() {
		return subType;
	}

	@Override
	public ContentType2 setParameter(String name, String value) {
		super.setParameter(name, value);
		return this;
	}

	public ContentType2 setRawValue(String value) {
		super.setValue(value);
		normalize();
		return this;
	}

	public String getMainType() {
		return mainType;
	}

	private void normalize() {

		String value = getValue();

		if (value == null || value.trim().equals("")) {

			setRawValue(defaultValue); // Defaults to be used
											// when nothing is
											// specified..
			return;
		}

		if (!value.equals(value.trim().toLowerCase())) {
			setRawValue(value.trim().toLowerCase());
			return;
		}

		int index;
		if ((index = value.indexOf('/')) <= 0 || index >= value.length() - 1) {
			setRawValue(value.equals("text") ? "text/plain" : "application/octet-stream");
			return;
		}

		mainType = value.substring(0, index).trim();
		subType = value.substring(index + 1).trim();
		if (mainType.equals("") || subType.equals("")) // if either is empty
			setRawValue(mainType.equals("text") ? "text/plain" : "application/octet-stream");

	}

}
// End ContentType2
