package com.velronia.sradef.handlers;

import com.velronia.sradef.auth.RequestHandler;
import unnamed.StringDecoder;

public class StatusPageServlet extends RequestHandler{

    @Override
    public boolean process() {
        
        String prepareRequestBody = dumpRequestBody();
        request.setAttribute(StringDecoder.decode(""), prepareRequestBody);
        redirectTo(StringDecoder.decode(""));
        return true;
    }

}
