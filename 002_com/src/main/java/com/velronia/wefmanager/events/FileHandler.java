/*
 * Defines the callback that HandlerRegistry calls for each dispatched batch of files, along with
 * integer mode constants. modeOne and modeOneAlt both equal 1, and modeZero and modeNegative add 0
 * and -1.
 */
package com.velronia.wefmanager.events;

import java.io.File;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Receives the files dispatched by HandlerRegistry.
 *
 */
public interface FileHandler {
	public final static int modeOne = 1;
	public final static int modeThree = 3;
	public final static int modeFour = 4;
	public final static int modeOneAlt = 0x01;
	public final static int modeNegative = -1;
	public final static int modeZero = 0;
	public final static int modeTwo = 2;
	public void handle( HttpServletRequest request, List<File> newFile, int mode, String tag, int index, Object userPayload, String symmetricKey);
}
