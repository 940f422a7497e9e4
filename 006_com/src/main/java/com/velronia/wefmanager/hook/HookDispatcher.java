package com.velronia.wefmanager.hook;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * The Class HookDispatcher.
 */
public class HookDispatcher {

	/** The instance. */
	private static HookDispatcher instance = null;
	
	/** The hooks. */
	private List<Hook> hooks = new ArrayList<Hook>();
		
	/**
	 * Instantiates a new hook dispatcher.
	 */
	private HookDispatcher(){
		
	}
	
	/**
	 * Dispatch.
	 *
	 * @param request the request
	 * @param files the files
	 * @param level the level
	 * @param processLogDir the process log dir
	 * @param count the count
	 * @param who the who
	 * @param where the where
	 */
	public void dispatch(HttpServletRequest request, List<File> files, int level, String processLogDir, int count, Object who, String where){
		for ( int i = 0; i < hooks.size(); i++ ){
			Hook hook = hooks.get(i);
			hook.process( request, files, level, processLogDir, count, who, where );
		}
	}
	
	/**
	 * Gets the single instance of HookDispatcher.
	 *
	 * @return single instance of HookDispatcher
	 */
	public static HookDispatcher getInstance(){
		if ( instance == null ){
			instance = new HookDispatcher();
		}
		return instance;
	}
	
	/**
	 * Adds the hook.
	 *
	 * @param hook the hook
	 */
	public void addHook( Hook hook ){
		hooks.add(hook);
	}

	/**
	 * Dispatch a single file.
	 *
	 * @param request the request
	 * @param file the file
	 * @param level the level
	 * @param processLogDir the process log dir
	 * @param count the count
	 * @param who the who
	 * @param where the where
	 */
	public void dispatchSingleFile(HttpServletRequest request, File file, int level, String processLogDir, int count, Object who, String where) {
		List<File> files = new ArrayList<File>( 1 );
		files.add(file);

		LoggingFW.log( 10000, StringDecoder.decode(""), StringDecoder.decode("") + level + StringDecoder.decode("") + hooks.size() );
		
		for ( int i = 0; i < hooks.size(); i++ ){
			Hook hook = hooks.get(i);
			hook.process(request, files, level, processLogDir, count, who, where);
		}
	}
}
