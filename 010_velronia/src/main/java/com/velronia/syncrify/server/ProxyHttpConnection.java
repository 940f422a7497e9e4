package com.velronia.syncrify.server;

import com.velronia.commons.net.HttpClient;
import com.velronia.sradef.config.AppConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

/**
 * Connection to HTTP resources
 */
public class ProxyHttpConnection extends HttpClient {

    /**
     * Get value from configuration
     */
    @Override
    protected String getProxyPassword() {
        return AppConfig.getInstance().getStringValue(ServerConfigKeys.httpProxyPassword, "");
    }

    /**
     * Get value from configuration
     */
    @Override
    protected String getProxyHost() {
        return AppConfig.getInstance().getStringValue(ServerConfigKeys.httpProxyHost, "");
    }

    /**
     * Opens a connection with the given connect timeout; the read timeout is set only if positive
     *
     * @param urlTargetSiteIOT
     * @param connectTimeout
     * @param readTimeout
     */
    public HttpURLConnection openConnectionWithTimeout(String urlTargetSiteIOT, int connectTimeout, int readTimeout) throws MalformedURLException, IOException {
        HttpURLConnection con = super.openConnection(urlTargetSiteIOT, connectTimeout);
        if( readTimeout > 0 ){
            con.setReadTimeout(readTimeout);
        }
        return con;
    }

    /**
     * Read the proxy user from the configuration
     */
    @Override
    protected String getProxyUser() {
        return AppConfig.getInstance().getStringValue(ServerConfigKeys.httpProxyUser, "");
    }
}
