/*
 * Runs the cloud provider pages: each request names an action, and the handler lists the available
 * providers, shows one provider's settings, or saves, tests or removes a provider through
 * CloudManager. Providers are picked by their position in FileCloudFactory's list of available
 * providers. That same list is used to build the page, so the index a page sends back matches the
 * row the user saw. Every action that changes something ends in showProviderList. The only
 * exception is the settings view, which dispatches to its own JSP. Errors are not thrown to the
 * caller. They are placed on the request as attributes for the JSP to show.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.filecloud.FileCloudFactory;
import com.velronia.commons.filecloud.Provider;
import com.velronia.commons.filecloud.wasabi.WasabiAdapter;
import com.velronia.commons.util.config.ConfigParameter;
import com.velronia.sradef.util.BreadcrumbHolder;
import com.velronia.syncrify.bean.CloudProviderBean;
import com.velronia.syncrify.cloud.CloudManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.StringDecoder;

/**
 * Web handler for configuring cloud storage providers.
 */
public class CloudHandler extends SyncrifyHandler {

	@Override
	protected void dealWithIt() {

		// Nothing is written by this handler when the feature is unavailable.
		if( isFeatureNotAvailable())
			return;

		String action;
		// The action is read once in this first test; the later branches reuse it, and a missing
		// action shows the provider list.
		if ((action = request.getParameter(StringDecoder.decode(""))) != null && action.equals(StringDecoder.decode(""))) {
			addProvider();
		}
		else if (action != null && action.equals(StringDecoder.decode(""))) {
			removeProvider();
		}
		else if (action != null && action.equals(StringDecoder.decode(""))) {
			showProviderConfig();
		}
		else if (action != null && action.equals(StringDecoder.decode(""))) {
			refreshProvider();
		}
		else if (action != null && action.equals(StringDecoder.decode(""))) {
			// The select action calls CloudManager.removeProvider on the chosen name; see
			// selectProvider.
			selectProvider();
		}
		else
			showProviderList();
	}

	/**
	 * Builds a Provider named after the profile, adds the settings read from the request for the
	 * given provider type, then registers it and tests the connection. The provider type must not
	 * be null, because equals is called on it. The first two branches read and add the same three
	 * settings. The last branch adds region and endpoint prefix as two more. An unknown type sets
	 * an error attribute and returns false without registering anything. A VelroniaException from
	 * registering or testing is put on the request, and the method still returns true. No caller
	 * in this class looks at the return value.
	 */
	private boolean saveCloudProvider( String provider, String profile) {
		Provider cloudProvider = new Provider();
		cloudProvider.setFriendlyName( profile);
		if( provider.equals( "")) {
			String wasabiAccessKey = request.getParameter( StringDecoder.decode(""));
			String wasabiSecretKey = request.getParameter( StringDecoder.decode(""));
			String wasabiBucket = request.getParameter( StringDecoder.decode(""));
			cloudProvider.addConfigParam( StringDecoder.decode(""), wasabiAccessKey, false);
			cloudProvider.addConfigParam( StringDecoder.decode(""), wasabiSecretKey, true);
			cloudProvider.addConfigParam( StringDecoder.decode(""), wasabiBucket, false);
		}
		else if( provider.equals( "")) {
			String wasabiAccessKey = request.getParameter( StringDecoder.decode(""));
			String wasabiSecretKey = request.getParameter( StringDecoder.decode(""));
			String wasabiBucket = request.getParameter( StringDecoder.decode(""));
			cloudProvider.addConfigParam( StringDecoder.decode(""), wasabiAccessKey, false);
			cloudProvider.addConfigParam( StringDecoder.decode(""), wasabiSecretKey, true);
			cloudProvider.addConfigParam( StringDecoder.decode(""), wasabiBucket, false);
		}

		else if( provider.equals( "")) 
		{
			String dropboxToken = request.getParameter( StringDecoder.decode(""));
			cloudProvider.addConfigParam( StringDecoder.decode(""), dropboxToken, true);
		}		
		else if( provider.equals( "")) {
            String accessKey = request.getParameter( StringDecoder.decode(""));
            String secretKey = request.getParameter( StringDecoder.decode(""));
            cloudProvider.addConfigParam( StringDecoder.decode(""), accessKey, true);
            cloudProvider.addConfigParam( StringDecoder.decode(""), secretKey, false);
        }
		else if( provider.equals( "")) {
			String accessKey = request.getParameter( StringDecoder.decode(""));
			String secretKey = request.getParameter( StringDecoder.decode(""));
			String bucket = request.getParameter( StringDecoder.decode(""));
			String region = request.getParameter( "");
			String endpointPrefix = request.getParameter( "");
			cloudProvider.addConfigParam( StringDecoder.decode(""), accessKey, false);
			cloudProvider.addConfigParam( StringDecoder.decode(""), secretKey, false);
			cloudProvider.addConfigParam( StringDecoder.decode(""), bucket, false);
			cloudProvider.addConfigParam( "", region, false);
			cloudProvider.addConfigParam( "", endpointPrefix, false);
		}		
		else
		{
			request.setAttribute( "", StringDecoder.decode(""));
			return false;
		}

		try {
			// Registration comes before the test, so a provider whose test fails stays registered.
			CloudManager.getInstance().registerProvider(provider, cloudProvider);
			// The message returned by testConnection is ignored here; only a thrown exception
			// reaches the request.
			CloudManager.getInstance().testConnection( profile);
		} catch (VelroniaException exp) {
			request.setAttribute( "", StringDecoder.decode("") + exp.getMessage());
		}
		return true;
	}
	
	private void selectProvider() {
		String profile = getSelectedProviderName();
		// The attribute set depends on whether the removal returned true; in both cases the list
		// is shown again.
		if( CloudManager.getInstance().removeProvider(profile))
			request.setAttribute( StringDecoder.decode(""), StringDecoder.decode("") + profile);
		else
			request.setAttribute( "", StringDecoder.decode("") + profile);
		showProviderList();
	}
		
		
	private void showProviderList() {
		// When the warning is displayed, the method returns without setting attributes or
		// dispatching.
		if( displayJreUpgradeWarning())
			return;
		
		List<CloudProviderBean> availableCloudProviders = new ArrayList<CloudProviderBean>();
	    CloudProviderBean providerBean = null;
	    List<String> providerList = FileCloudFactory.getInstance().getAvailableProviders();
	    // Beans are added in the factory's order, which keeps each row's position equal to the
	    // index getSelectedProviderName reads.
	    for( String pName : providerList)
	    {
	    	providerBean = new CloudProviderBean( FileCloudFactory.getInstance().getProvider( pName));
	    	availableCloudProviders.add(providerBean);
	    }
	    
		request.setAttribute( StringDecoder.decode(""), availableCloudProviders);
		request.setAttribute( StringDecoder.decode(""), CloudManager.getInstance().getProviderNames());
		loadFrontendConfig();
		
		addBreadcrum( new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")), StringDecoder.decode(""));
		dispatchToJsp( StringDecoder.decode(""));
	}


	private void refreshProvider() {
		String profile = getSelectedProviderName();
		// Re-saves the selected provider under its own name, using the type label CloudManager
		// holds for it, so the form's new settings replace the old ones.
		saveCloudProvider( CloudManager.getInstance().getProviderLabel(profile), profile);
		showProviderList();
	}

	private void removeProvider() {
		// Despite the method name, this only tests the connection; a non-null result is the error
		// message shown with the list.
		String errorMessage = CloudManager.getInstance().testConnection( getSelectedProviderName());

		if( errorMessage!=null) // there was an error
			request.setAttribute("", errorMessage);
		
		showProviderList();
	}

	 
	private void loadFrontendConfig()
	{
		// A new adapter fills the map from its frontend XML on each call; both the list and the
		// settings page need this attribute.
		WasabiAdapter drA = new WasabiAdapter();
		Map<String, Object> map = new HashMap<String, Object>();
		drA.readXMLfrontend(map);
        request.setAttribute( StringDecoder.decode(""), map);
	}
	
	/**
	 * Returns the provider chosen by index in the request, or null if the index is missing or invalid.
	 */
	private String getSelectedProviderName() {
		try {
			// Any failure gives null, including a missing parameter, a non-number or an index past
			// the end; for example, index 1 with providers [a, b] returns b.
			return (String) FileCloudFactory.getInstance().getAvailableProviders().get(Integer.parseInt(request.getParameter(StringDecoder.decode(""))));
		} catch (Exception e) {
			return null;
		}
	}

	private void showProviderConfig() {
		String profile = getSelectedProviderName();		
		// The label and the name are both exposed so the settings form can post them back.
		request.setAttribute( StringDecoder.decode(""), CloudManager.getInstance().getProviderLabel(profile));
		request.setAttribute( "", profile);
		Provider provider = FileCloudFactory.getInstance().getProvider( profile);
		for( ConfigParameter param : provider.getConfigParams())
		{
			// Each setting becomes a request attribute named after the setting itself, so the JSP
			// reads values by setting name.
			request.setAttribute( param.getName(), param.getValue());
		}
		loadFrontendConfig();
		
		dispatchToJsp( StringDecoder.decode(""));
	}
	
	private void addProvider() {
		String provider = request.getParameter(StringDecoder.decode(""));
		String profile = request.getParameter("");

		// The page is shown again whatever the save returned; any error is already on the request.
		saveCloudProvider( provider, profile);
		
		showProviderList();
	}
}
