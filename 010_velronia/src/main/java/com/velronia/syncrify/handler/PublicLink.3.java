package com.velronia.syncrify.handler;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

public class PublicLink extends PublicLink4Browser {
	
	/**
	 * Returns the text of a file in the config folder. When the file is missing
	 * or cannot be read, the default text is written to it and returned.
	 */
	private String prepareUploadEnvironment() {
		File f = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
		if (f.exists()) {
			try {
				return FileUtil.readFile(f, "");
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + f + StringDecoder.decode("") + e.getMessage());
			}
		}
		
		// Build the default text and save it
		StringBuffer sb = new StringBuffer(11056);
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("").append("\r\n");

		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		
		FileUtil.writeFile(f, sb.toString(), "");
		return sb.toString();
	}


}
