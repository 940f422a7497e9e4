package com.velronia.commons.textextractor;

/**
 * The outcome of extracting the text of a document: the text, whether it succeeded, why it failed, and what kind of
 * embedded object (macro, encrypted part, foreign object) the extractor found in it.
 */
public class ExtractionResult {

	public enum FailureReason { frNone, frFileNotFound, frInvalidFormat, frIOException, frEncrypted, frGenericException }

	public enum EmbeddedObjectTypes { omt_NotFound, omt_EmbeddedObject, omt_ForeignEmbeddedObject, omt_Macro, omt_EncWithDefaultPass, omt_ParsingError }

	private String text;
	private boolean success;
	private String errorMessage;
	private FailureReason failureReason = FailureReason.frNone;
	private EmbeddedObjectTypes embeddedObjectType = EmbeddedObjectTypes.omt_NotFound;

	public String getText() {
		return text;
	}

	public String getContent() {
		return text;
	}

	public boolean hasText() {
		return text != null && text.trim().length() > 0;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isSuccessful() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public FailureReason getFailureReason() {
		return failureReason;
	}

	public void setFailureReason(FailureReason failureReason) {
		this.failureReason = failureReason;
	}

	public EmbeddedObjectTypes getEmbeddedObjectType() {
		return embeddedObjectType;
	}

	public void setEmbeddedObjectType(EmbeddedObjectTypes embeddedObjectType) {
		this.embeddedObjectType = embeddedObjectType;
	}
}
