/*
 * Re-exposes jSPF's SPF error constants in this package without adding any.
 */
package com.velronia.xeams.bean;

import org.apache.james.jspf.core.exceptions.SPFErrorConstants;

public interface XeamsSpfErrorConstants extends SPFErrorConstants {

}
