package com.velronia.sradef.data;

/**
 * Book Info
 * 
 * A book entry, this contains information about one book
 */
public class BookInfo {

	private String author;

	private String title;

	private String year;
	
	private String publisher;

	/**
	 * @param publisher the publisher to set
	 */
	public void setPublisher(final String publisher) {

		this.publisher = publisher;
	}
	/**
	 * @return the title
	 */
	public String getTitle() {

		return this.title;
	}

	/**
	 * @param year the year to set
	 */
	public void setYear(final String year) {

		this.year = year;
	}

	/**
	 * @return the author
	 */
	public String getAuthor() {

		return this.author;
	}

	/**
	 * @return the year
	 */
	public String getYear() {

		return this.year;
	}
	/**
	 * @return the publisher
	 */
	public String getPublisher() {

		return this.publisher;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(final String title) {

		this.title = title;
	}

	/**
	 * @param auth the author to set
	 */
	public void setAuthor(final String auth) {

		this.author = auth;
	}


}
