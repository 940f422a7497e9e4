package com.velronia.xeams.webfront.servlet;

import com.velronia.xeams.mtasts.StsPolicyStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.servlets.DefaultServlet;

import unnamed.StringDecoder;

/**
 * Handles a few special paths directly and otherwise keeps the
 * functionality of the default servlet.
 */
public class RootServlet extends DefaultServlet{

	@Override
	protected void serveResource(HttpServletRequest request,
	    HttpServletResponse response, boolean content, String inputEncoding)
	    throws IOException, ServletException {

		String mappingRule = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		if (mappingRule.equalsIgnoreCase(StringDecoder.decode(""))){

			//Case insensitive comparison
			String path = request.getServletPath().toLowerCase();
			if (path.equals(StringDecoder.decode(""))){
				response.sendRedirect(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
				return;

			}else if (path.equals(StringDecoder.decode(""))){
				response.setContentType("");
				String policy = StsPolicyStore.getInstance().getPolicyForRequest(request);
				if (policy != null){
					response.getOutputStream().write(policy.getBytes(StandardCharsets.UTF_8));
					return;
				}else{
					//Default code paths will handle it...
				}

			}else{
				//Default code paths will handle it...
			}

		}
		super.serveResource(request, response, content, inputEncoding);

	}





}
