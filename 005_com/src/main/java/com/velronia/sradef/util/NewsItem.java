package com.velronia.sradef.util;

/**
 * One item of the news feed that NewsFeedManager fetches: its id, its text and whether it is
 * shown on the web page or sent by e-mail (shown on the web unless the feed says otherwise).
 */
public class NewsItem {

	public enum NewsTarget { TP_WEB, TP_EMAIL }

	private int id;
	private String text;
	private NewsTarget target = NewsTarget.TP_WEB;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getContent() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public NewsTarget getTarget() {
		return target;
	}

	public void setTarget(NewsTarget target) {
		this.target = target;
	}
}
