package com.velronia.sradef.servlet.helper;

import javax.servlet.http.HttpServletRequest;

public interface UsernameResolver {

	/**
	 * Returns the name of the user for the given request.
	 * @return Name of the user
	 */
	public String resolveUsername(HttpServletRequest request);
	
}
