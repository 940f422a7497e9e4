package com.velronia.sradef.webdav;

import java.io.StringReader;

import javax.servlet.ServletContext;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import unnamed.StringDecoder;

class VelroniaWebDav$2 implements EntityResolver {
	/** * A reference to the servlet context. */
	private ServletContext servletContext;

	public VelroniaWebDav$2(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	/**
	 * Logs the entity request and answers it with a fixed local document.
	 */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		servletContext.log(VelroniaWebDav.sm.getString(StringDecoder.d(""),publicId,systemId));
		return new InputSource(new StringReader(StringDecoder.d("")));
	}
}
