package com.velronia.mail.rewrite;

/** Rewrites the HTML and the plain-text bodies of a message. */
public interface ContentTransformer {
	String processHtml(String html);

	String processText(String text);
}
