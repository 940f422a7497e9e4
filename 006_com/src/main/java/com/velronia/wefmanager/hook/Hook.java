package com.velronia.wefmanager.hook;

import java.io.File;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The Interface Hook.
 */
public interface Hook {
	
	/** The Constant LEVEL_BASIC. */
	public final static int LEVEL_BASIC = 1;
	
	/** The Constant LEVEL_HIGH. */
	public final static int LEVEL_HIGH = 3;
	
	/** The Constant LEVEL_ONE. */
	public final static int LEVEL_ONE = 1;
	
	/** The Constant LEVEL_TWO. */
	public final static int LEVEL_TWO = 2;
	
	/** The Constant LEVEL_FOUR. */
	public final static int LEVEL_FOUR = 4;
	
	/** The Constant LEVEL_NONE. */
	public final static int LEVEL_NONE = -1;

	/** The Constant LEVEL_ZERO. */
	public final static int LEVEL_ZERO = 0;
	

	/**
	 * Process.
	 *
	 * @param request the request
	 * @param files the files
	 * @param level the level
	 * @param processLogDir the process log dir
	 * @param count the count
	 * @param who the who
	 * @param where the where
	 */
	void process( HttpServletRequest request, List<File> files, int level, String processLogDir, int count, Object who, String where );
}
