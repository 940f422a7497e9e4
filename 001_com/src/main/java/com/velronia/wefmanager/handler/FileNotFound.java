/*
 * Reads a file under the configuration folder and passes its text to a JSP as a request attribute;
 * when the file is missing or reading fails, a decoded fallback string is used instead.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.ServletHelperBase;

import java.io.File;
import java.io.IOException;

import static unnamed.StringDecoder.decode;

public class FileNotFound extends ServletHelperBase {

	@Override
	public boolean handle() {

		String reStr;

		File file = new File(StaticConfig.getInstance().getConfigFolder() + decode(""));
		String fileContent = null;

		try {
			if (file.exists()) {
				fileContent = FileUtil.readFileAsString(file);
			}
		} catch (IOException e) {
			// A read failure is treated the same as a missing file, so the fallback text is shown.
			fileContent = null;
		}

		if (fileContent == null){
			reStr = decode("");
		}
		else {
			reStr = fileContent;
		}

		request.setAttribute ("", reStr);
		dispatchToJsp (decode(""));
		return true;
	}
}
