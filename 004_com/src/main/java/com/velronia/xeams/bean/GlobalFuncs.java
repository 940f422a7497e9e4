package com.velronia.xeams.bean;

import com.velronia.commons.util.GeneralUtils;

/**
 * Easy access to global functions.
 */
public class GlobalFuncs extends GeneralUtils {

}
