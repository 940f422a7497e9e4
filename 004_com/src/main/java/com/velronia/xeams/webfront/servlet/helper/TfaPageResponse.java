package com.velronia.xeams.webfront.servlet.helper;

import javax.servlet.http.HttpServletRequest;

/**
 * The two-factor set-up page's answer: a handler response that also says whether the set-up is finished.
 */
public class TfaPageResponse extends HandlerResponse {

	public boolean finished;

	public TfaPageResponse(HttpServletRequest request) {
		super(request);
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}
}
