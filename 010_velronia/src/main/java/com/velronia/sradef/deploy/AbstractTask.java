/*
 * Base for request handlers that also report an int ordering value through getOrder.
 */
package com.velronia.sradef.deploy;

import com.velronia.sradef.servlet.helper.BaseRequestHandler;

public abstract class AbstractTask extends BaseRequestHandler {

	public abstract int getOrder();
}
