package com.velronia.commons.util;

import java.io.File;

public interface FileMatcher {

	public abstract boolean matchingFileFound(File match);

}
