/*
 * Returns 2 when the system property shows a successful listen on port 80, or 1 when either
 * configured HTTP port is 80. Otherwise it returns 0, and the property check wins over the
 * configuration.
 */
package com.velronia.wefmanager.branding;

import com.velronia.sradef.settings.SettingsRegistry;

public class PortStatus {	
	public static int getPortStatus(){
		if ( System.getProperty("http.successfully.listening.on.port.80") != null ){
			return 2;
		}
		if (SettingsRegistry.getInstance().getIntWithDefault("httpPort", 0 ) == 80 ||
			SettingsRegistry.getInstance().getIntWithDefault("httpPort2", 0 ) == 80){
			return 1;
		}

		return 0;
	}
}
