package com.velronia.xeams.bean;

import com.velronia.commons.util.TGlob;

/**
 * Easy access to global functions.
 */
public class GlobalFuncs extends TGlob {

}
