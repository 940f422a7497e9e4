/*
 * Lets an administrator manage cloud storage providers. dealWithIt reads a mode parameter and runs
 * one action, and every action except showProviderConfig ends by rendering the provider list
 * through showProviderList. A provider is picked by an index parameter that getSelectedProvider
 * resolves against FileCloudFactory's list of available provider keys, so that list's order must
 * match the order the list page shows. Messages and page data pass to the JSP as attributes on the
 * inherited request, while provider state lives in the CloudManager and FileCloudFactory
 * singletons.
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

import unnamed.StringDecoder;

public class CloudHandler extends SyncrifyHandler {

    /**
     * validateProvider returns either an error message or null. Only a non-null message is stored,
     * and the list is then re-rendered so the outcome appears on the list page.
     */
    private void refreshProviderStatus() {
        String errMsg = CloudManager.getInstance().validateProvider(getSelectedProvider());
        if (errMsg != null) {
            request.setAttribute("", errMsg);
        }
        showProviderList();
    }

    private void showProviderConfig() {
        // Prepare the configuration and show it on the page
        String strKey = getSelectedProvider();
        request.setAttribute(StringDecoder.XOR(""), CloudManager.getInstance().getFriendlyNameByKey(strKey));
        request.setAttribute("", strKey);
        // Each configuration parameter of the selected provider becomes its own request attribute
        // named after the parameter, so the page reads each stored value by that name.
        for (ConfigParameter configParameter : FileCloudFactory.getInstance().getProvider(strKey).getConfigParams()) {
            request.setAttribute(configParameter.getName(), configParameter.getValue());
        }
        loadFrontendXml();
        dispatchToJsp(StringDecoder.XOR(""));
    }

    /**
     * Reads the provider type selector and the friendly name from the request and saves them. The
     * list is shown afterwards whatever saveProviderConfig returns.
     */
    private void saveProvider() {
        String selectedIndex = request.getParameter(StringDecoder.XOR(""));
        String providerName = request.getParameter("");
        saveProviderConfig(selectedIndex, providerName);
        showProviderList();
    }

    /**
     * readXMLfrontend fills the map passed to it, and the filled map is exposed to the page. Both
     * the configuration page and the list page call this before dispatching.
     */
    private void loadFrontendXml() {
        HashMap<String, String> descriptions = new HashMap<String, String>();
        WasabiAdapter wasabi = new WasabiAdapter();
        wasabi.readXMLfrontend(descriptions);
        request.setAttribute(StringDecoder.XOR(""), descriptions);
    }

    /**
     * Maps the index parameter to a provider key. With keys [a, b, c], "1" gives b, while a
     * missing parameter, a non-numeric value or "5" throws inside the try and yields null.
     */
    private String getSelectedProvider() {
        try {
            List<String> keys = FileCloudFactory.getInstance().getAvailableProviders();
            int index = Integer.parseInt(request.getParameter(StringDecoder.XOR("")));
            return keys.get(index);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void dealWithIt() {
        if (isFeatureNotAvailable()) {
            return;
        }

        String mode = request.getParameter(StringDecoder.XOR(""));
        if (mode != null && mode.equals(StringDecoder.XOR(""))) {
            saveProvider();
        } else if (mode != null && mode.equals(StringDecoder.XOR(""))) {
            refreshProviderStatus();
        } else if (mode != null && mode.equals(StringDecoder.XOR(""))) {
            showProviderConfig();
        } else if (mode != null && mode.equals(StringDecoder.XOR(""))) {
            editProvider();
        } else if (mode != null && mode.equals(StringDecoder.XOR(""))) {
            checkProviderConnection();
        } else {
            showProviderList();
        }
    }

    /**
     * Returns without building anything when displayJreUpgradeWarning returns true. Otherwise it
     * wraps each available provider in a CloudProviderBean, in FileCloudFactory's order, and also
     * exposes the supported providers, the frontend descriptions and the breadcrumb.
     */
    private void showProviderList() {
        if (displayJreUpgradeWarning()) {
            return;
        }
        List<CloudProviderBean> beans = new ArrayList<CloudProviderBean>();
        for (String key : FileCloudFactory.getInstance().getAvailableProviders()) {
            CloudProviderBean bean = new CloudProviderBean(FileCloudFactory.getInstance().getProvider(key));
            beans.add(bean);
        }
        request.setAttribute(StringDecoder.XOR(""), beans);
        request.setAttribute(StringDecoder.XOR(""), CloudManager.getInstance().getSupportedProviders());
        loadFrontendXml();
        addBreadcrum(new BreadcrumbHolder(StringDecoder.XOR(""), StringDecoder.XOR(""), StringDecoder.XOR("")), StringDecoder.XOR(""));
        dispatchToJsp(StringDecoder.XOR(""));
    }

    /**
     * @return false if the provider type is not recognised
     */
    private boolean saveProviderConfig(String selectedValue, String providerName) {
        // Builds a fresh Provider from request parameters for the given type and registers it with
        // CloudManager. Each recognised type reads its own set of parameters.
        Provider provider = new Provider();
        provider.setFriendlyName(providerName);

        if (selectedValue.equals("")) {
            String endPoint = request.getParameter(StringDecoder.XOR(""));
            String secretKey = request.getParameter(StringDecoder.XOR(""));
            String accessKey = request.getParameter(StringDecoder.XOR(""));
            // The third argument is true only for the secret key and password values, in every
            // branch.
            provider.addConfigParam(StringDecoder.XOR(""), endPoint, false);
            provider.addConfigParam(StringDecoder.XOR(""), secretKey, true);
            provider.addConfigParam(StringDecoder.XOR(""), accessKey, false);
        } else if (selectedValue.equals("")) {
            String endPoint = request.getParameter(StringDecoder.XOR(""));
            String secretKey = request.getParameter(StringDecoder.XOR(""));
            String accessKey = request.getParameter(StringDecoder.XOR(""));

            provider.addConfigParam(StringDecoder.XOR(""), endPoint, false);
            provider.addConfigParam(StringDecoder.XOR(""), secretKey, true);
            provider.addConfigParam(StringDecoder.XOR(""), accessKey, false);
        } else if (selectedValue.equals("")) {
            String secretKey = request.getParameter(StringDecoder.XOR(""));
            provider.addConfigParam(StringDecoder.XOR(""), secretKey, true);
        } else if (selectedValue.equals("")) {
            String strPassword = request.getParameter(StringDecoder.XOR(""));
            String strEmail = request.getParameter(StringDecoder.XOR(""));
            provider.addConfigParam(StringDecoder.XOR(""), strPassword, true);
            provider.addConfigParam(StringDecoder.XOR(""), strEmail, false);
        } else if (selectedValue.equals("")) {
            String projectname = request.getParameter(StringDecoder.XOR(""));
            String accountName = request.getParameter(StringDecoder.XOR(""));
            String domainname = request.getParameter(StringDecoder.XOR(""));
            String token = request.getParameter("");
            String uri = request.getParameter("");
            provider.addConfigParam(StringDecoder.XOR(""), projectname, false);
            provider.addConfigParam(StringDecoder.XOR(""), accountName, false);
            provider.addConfigParam(StringDecoder.XOR(""), domainname, false);
            provider.addConfigParam("", token, false);
            provider.addConfigParam("", uri, false);
        } else {
            // An unrecognised type sets an error attribute and returns false before anything is
            // registered.
            request.setAttribute("", StringDecoder.XOR(""));
            return false;
        }

        // Save the configuration
        try {
            // The provider is registered under the type value and then validated by its friendly
            // name. A VelroniaException from either call is appended to an error attribute, yet
            // the method still returns true.
            CloudManager.getInstance().addProvider(selectedValue, provider);
            CloudManager.getInstance().validateProvider(providerName);
        } catch (VelroniaException e) {
            request.setAttribute("", StringDecoder.XOR("") + e.getMessage());
        }
        return true;
    }

    /**
     * Asks CloudManager to remove the selected provider and sets a message, under one of two
     * attributes, that includes the key and depends on whether removal reported success.
     */
    private void checkProviderConnection() {
        String key = getSelectedProvider();
        if (CloudManager.getInstance().removeProvider(key)) {
            request.setAttribute(StringDecoder.XOR(""), StringDecoder.XOR("") + key);
        } else {
            request.setAttribute("", StringDecoder.XOR("") + key);
        }
        showProviderList();
    }

    /**
     * Passes the selected provider's friendly name as the type selector and its key as the name to
     * saveProviderConfig, then shows the list.
     */
    private void editProvider() {
        String key = getSelectedProvider();
        saveProviderConfig(CloudManager.getInstance().getFriendlyNameByKey(key), key);
        showProviderList();
    }
}
