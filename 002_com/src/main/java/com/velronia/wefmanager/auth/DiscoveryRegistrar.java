package com.velronia.wefmanager.auth;

import static unnamed.StringCipher.decode;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.http.client.HttpClient;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.core.util.events.ConfigChangeNotifier;
import com.velronia.core.util.events.ConfigListener;
import com.velronia.wefmanager.web.DiscoveryPage;
import com.velronia.xml.JsonResponse;

/**
 * Registers this server with the discovery service whenever the
 * configuration changes.
 */
public class DiscoveryRegistrar implements ConfigListener {
	private static DiscoveryRegistrar instance = null;

	/**
	 * Returns the larger of the two configured HTTP ports.
	 */
	private int getHttpPort() {
		int port1 = SettingsRegistry.getInstance().getIntWithDefault("httpPort", -1);
		int port2 = SettingsRegistry.getInstance().getIntWithDefault("httpPort2", -1);
		
		if(port1 > port2){
			return port1;
		} else {
			return port2;
		}
	}


	/**
	 * Call the discovery service to inform it about this domain name and
	 * its corresponding discovery id.
	 */
	private void registerDiscovery(){

		String domain = SettingsRegistry.getInstance().getValueOr("discoveryDomain", "");
		String port = getHttpPort() + "";
		String discoveryId = SettingsRegistry.getInstance().getValueOr("discoveryID", "");
		if( domain == null || domain.trim().length() == 0 ){
			LoggingFW.log(10000, this, decode("") );
			return;
		}
		if( discoveryId == null || discoveryId.trim().length() == 0 ){
			LoggingFW.log(10000, this, decode("") );			
			return;
		}
		
		String protocol = decode("");
		
		if( SettingsRegistry.getInstance().getBoolean("UseHttpsForDiscovery") && (SettingsRegistry.getInstance().getIntWithDefault("httpPortSSL", 0) > 0) ){
			protocol = decode("");
			port = SettingsRegistry.getInstance().getIntWithDefault("httpPortSSL", 0) + "" ;
		}

		String discoveryUrl = DiscoveryPage.getDiscoveryHost() + decode("") + protocol + decode("") + domain + decode("") + discoveryId + decode("") + port;
		
		try {
			String json = HttpClient.fetchPageText(discoveryUrl);
			
			JsonResponse resp = new JsonResponse(json);
			if( resp.getField(decode("")).equals(decode("")) ){
				LoggingFW.log(10000, this, decode(""));
			} else {
				LoggingFW.log(30000, this, decode("") + resp.getField("message"));
			}
		}catch(ErrorCodeException e ){
			LoggingFW.log(40000, this, decode(""));
		}
		
	}
		

	/** Whether the periodic registration runs; the discovery page turns it off once it has registered the domain itself. */
	private boolean enabled = true;

	public void setEnabled(boolean enabled){
		this.enabled = enabled;
	}

	private DiscoveryRegistrar(){
		ConfigChangeNotifier.getInstance().addListener(this);		
	}

	@Override
	public void configChanged(boolean isShuttingDown){
		if( isShuttingDown ){
			return;
		}
		// Remove the expired entries.
		SessionTracker.getInstance().removeExpired();

		if( enabled ){
			registerDiscovery();
		}
	}

	/**
	 * Singleton interface. Returns a single instance of this class
	 */
	public static DiscoveryRegistrar getInstance(){
		if( instance == null ){
			instance = new DiscoveryRegistrar();
		}
		return instance;
	}

	@Override
	public String getListenerName() {
		return decode("");
	}

}
