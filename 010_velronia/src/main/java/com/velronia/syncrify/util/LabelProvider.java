package com.velronia.syncrify.util;

import com.velronia.commons.util.FileUtil;

/**
 * 
 * LabelProvider class provides display labels.
 *
 */
public class LabelProvider {

	private static LabelProvider _inst = null;
	
	
	/**
	 * Returns the single instance of LabelProvider
	 * @return
	 */
	public static LabelProvider getInstance() {
		if (_inst == null) {
			_inst = new LabelProvider();
		}
		return _inst;
	}
	
	
	
	/**
	 * Returns the label for the given type. Only type 1 is supported, any other type throws a RuntimeException.
	 * @param arg
	 * @return
	 */
	public String getLabel(int arg, boolean bPrefixColon) {
		String sConsolidate = unnamed.G.L("");
		if (arg == 1) {
			if (bPrefixColon == true) {
				return unnamed.G.L("") + sConsolidate + FileUtil.toDisplayString(unnamed.G.L(""));
			} else {
				return FileUtil.toDisplayString(unnamed.G.L(""));
			}
		} else {
			throw new RuntimeException(unnamed.G.L("") + arg);
		}
	}
	
	

	private LabelProvider() {}

}
