package com.velronia.sradef.filter;

/**
 * Decides the operation of a request in place of the "operation" parameter (StaticConfig operationFilter).
 */
public interface OperationFilter {

	String getOperation();
}
