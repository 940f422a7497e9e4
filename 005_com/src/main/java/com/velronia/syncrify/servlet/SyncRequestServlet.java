package com.velronia.syncrify.servlet;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.transfer.SyncResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers the backup client's sync requests. The body of each POST is one message as
 * SyncResponse.writeTo writes it (code, session id, content length, header text, then the body);
 * SyncResponse.parseResponse reads it back into the message class its code names, and that message
 * serves the request, writing its answer to the response.
 */
public class SyncRequestServlet extends HttpServlet {

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
		InputStream input = req.getInputStream();
		SyncResponse message;
		try {
			message = SyncResponse.parseResponse(input, null);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			res.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			return;
		}
		res.setContentType("application/octet-stream");
		OutputStream output = res.getOutputStream();
		message.serve(req, res, input, output);
		output.flush();
	}
}
