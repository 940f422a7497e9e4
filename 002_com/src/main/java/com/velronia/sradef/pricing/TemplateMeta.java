/*
 * Holds the descriptive and layout metadata of one template as plain properties that are set and
 * read one at a time, with no checks on any value. Two methods turn a chosen subset of fields into
 * text: toMetaFile wraps five fields in fixed decoded markers, and describe joins six others with
 * separators. The fields are protected, so subclasses and same-package code can reach them
 * directly. Every String starts as null and version starts at 0.
 */
package com.velronia.sradef.pricing;

import unnamed.StringDecoder;

/**
 * Meta information about a template.
 */
public class TemplateMeta {
	
	public static final int MODE_SINGLE=1;
	public static final int MODE_DOUBLE=2;
	public static final int MODE_TRIPLE=3;
	public static final int MODE_QUAD=4;
	
	protected int version;
	protected String name;
	protected String title;
	protected String thumbnail;
	protected String screenshot;
	/**
	 * Kept as free text; nothing here parses or checks the date.
	 */
	protected String date;
	protected String category;
	protected String note;
	protected String description;
	protected String summary;
	protected String keywords;
	protected String author;
	protected String language;
	protected String status;
	protected String license; 
	protected String preview; 
	
	/**
	 * Layout fields: centerBody and layout are the first two parts of describe, while header and
	 * templateImage go into toMetaFile.
	 */
	protected String layout;
	protected String header;
	protected String footer;
	protected String centerBody;
	protected String styles;
	protected String imageDir;
	protected String defaultBody;
	protected String templateImage;
	
	public String getHeader() {
		return header;
	}

	public String getLanguage() {
		return language;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getSummary() {
		return summary;
	}
	
	public String getLayout() {
		return layout;
	}
	public void setScreenshot(String screenshot) {
		this.screenshot = screenshot;
	}
	public void setPreview(String preview) {
		this.preview = preview;
	}
	public String getDescription() {
		return description;
	}
	public String getLicense() {
		return license;
	}
	
	/**
	 * Writes header, templateImage, language, note and keywords in that order, each between its
	 * own opening and closing decoded segment, with one more segment before and after the whole
	 * run; no other field is written.
	 */
	public String toMetaFile() {
		StringBuffer sb = new StringBuffer();
		sb.append(StringDecoder.decode(""));
		// A null field is appended by StringBuffer as the text null, unlike describe, which writes
		// an empty string in its place.
		sb.append(StringDecoder.decode("")).append(header).append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode("")).append(templateImage).append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode("")).append(language).append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode("")).append(note).append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode("")).append(keywords).append(StringDecoder.decode(""));		
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}
	
	public String getScreenshot() {
		return screenshot;
	}
	
	public void setCenterBody(String centerBody) {
		this.centerBody = centerBody;
	}
	public String getTemplateImage() {
		return templateImage;
	}
	public void setFooter(String footer) {
		this.footer = footer;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getName() {
		return name;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public String getDefaultBody() {
		return defaultBody;
	}
	public void setImageDir(String imageDir) {
		this.imageDir = imageDir;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * Returns the status of the template
	 */
	public String getStatus() {
		return status;
	}
	
	public void setCategory(String category) {
		this.category = category;
	}
	
	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
	public String getPreview() {
		return preview;
	}
	
	public void setDate(String date) {
		this.date = date;
	}

	public void setAuthor(String author) {
		this.author = author;
	}
	
	public String getFooter() {
		return footer;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public void setLayout(String layout) {
		this.layout = layout;
	}

	public String getKeywords() {
		return keywords;
	}
	public void setTemplateImage(String templateImage) {
		this.templateImage = templateImage;
	}
	public String getTitle() {
		return title;
	}
	
	public String getThumbnail() {
		return thumbnail;
	}
	
	public int getVersion() {
		return version;
	}
	public String getCategory() {
		return category;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public String getAuthor() {
		return author;
	}
	public void setHeader(String header) {
		this.header = header;
	}

	/**
	 * Builds a descriptive string from the center body, layout, thumbnail,
	 * preview, summary and title
	 */
	public String describe() {
		// Each of the six fields is always followed by its separator, even when it is null and
		// written as empty, so every field keeps its position in the output; with all six null the
		// result is just the six separators.
		StringBuffer sb = new StringBuffer();
		sb.append(centerBody == null ? "" : centerBody).append(StringDecoder.decode(""));
		sb.append(layout == null ? "" : layout).append(StringDecoder.decode(""));
		sb.append(thumbnail == null ? "" : thumbnail).append(StringDecoder.decode(""));
		sb.append(preview == null ? "" : preview).append(StringDecoder.decode(""));
		sb.append(summary == null ? "" : summary).append(StringDecoder.decode(""));
		sb.append(title == null ? "" : title).append(StringDecoder.decode(""));

		return sb.toString();
	}

	public String getStyles() {
		return styles;
	}
	public String getImageDir() {
		return imageDir;
	}
	public void setDefaultBody(String defaultBody) {
		this.defaultBody = defaultBody;
	}
	public String getCenterBody() {
		return centerBody;
	}
	
	public void setStyles(String styles) {
		this.styles = styles;
	}

	public String getDate() {
		return date;
	}
	
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}
	
	public void setLicense(String license) {
		this.license = license;
	}

	public String getNote() {
		return note;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
}
