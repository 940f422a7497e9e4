/*
 * Download handler that allows a file only after a token login and a folder read check. isAllowed
 * authenticates through LoginTokenCache and takes the mounting point from a request parameter. It
 * stores that point in the session and then checks it against the user's folder mappings. send404
 * answers with a bare 404 error.
 */
package com.velronia.wefmanager.handler.webservice;

import com.velronia.wefmanager.handler.DownloadFile;
import com.velronia.wefmanager.users.UserFolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.LoginTokenCache;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

/**
 * Authenticates, authorizes and displays the files. 
 */
public class DownloadFileForWS extends DownloadFile {

	@Override
	protected void send404() {
		try {
			response.sendError(HttpServletResponse.SC_NOT_FOUND) ;
		} catch (IOException e) {
			// * Ignored.
		}
	}

	@Override
	protected boolean isAllowed() {
		// * Authenticate the request first.
		if( !LoginTokenCache.getInstance().authenticateRequest(request, worker) ) {
			return false ;
		}
        String pathInfo =null ;
        int pos = 0 ;
        // The value is HTML-unescaped before the '$' search. For example, "docs$a.txt" gives pos 4
        // and the mounting point "docs". A null or empty value, or one without '$', is refused.
        if(( pathInfo = request.getParameter( StringDecoder.decode("")) )==null || pathInfo.length()==0 || (pos = (pathInfo=StringEscapeUtils.unescapeHtml(pathInfo)).indexOf('$'))<0 ) {
            return false ;
        }
        String mountingPoint = pathInfo.substring( 0, pos ) ;
        String uid = worker.getCurrentUserName() ;
        request.getSession().setAttribute( "CurrentMountingPoint", mountingPoint  ) ;

        List <UserFolder> lst = UserManager.getInstance().fetchUserByLogin(uid).getFolderMappings() ;
        boolean mapped = false ;
        // Every mapping whose name prefixes the mounting point must allow reading. A single
        // matching mapping without read rights refuses, and no match at all also refuses.
        for( int i=0 ; i<lst.size() ; i++ ) {
            if( mountingPoint.startsWith( lst.get(i).getSharedFolderNamePk()) ) {
                if( !lst.get(i).isAllowRead() ) {
                    return false ;
                }
                mapped = true ;
            }
        }
        return mapped ;
	}

}
