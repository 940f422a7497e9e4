package com.velronia.sradef.servlet.helper;

import javax.servlet.http.HttpServletRequest;

/**
 * Named by StaticConfig's "operationFilter": picks the operation of a request in place of its "operation" parameter.
 */
public interface OperationFilter {

	String filter(HttpServletRequest request);
}
