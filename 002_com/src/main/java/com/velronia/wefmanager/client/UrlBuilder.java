/*
 * Holds a server URL, token and session key, and builds request URLs by appending encoded entities
 * and paths to a base address. Path arguments are normalised (a leading character may be stripped,
 * and backslashes become slashes on Windows) and then UTF-8 encoded through FileUtils or
 * URLEncoder. Every request form starts from buildBaseUrl(true), so setUrl must be called first;
 * otherwise the requests begin with an empty base.
 */
package com.velronia.wefmanager.client;

import com.velronia.util.FileUtils;
import com.velronia.util.Platform;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import unnamed.StringDecoder;

public class UrlBuilder {
    /**
     * The main window uses this to decide whether connection values are saved between runs.
     */
    private boolean enabled;
    private URL url;
    private String token;
    private String sessionKey;
    private MenuItemState helper = new MenuItemState();

    /**
     * @param includeAppName Return the bare url if false
     */
    public String buildBaseUrl(boolean includeAppName) {
        // With no URL the result is an empty string, and every builder below then starts from it.
        if (url == null) return "";
        String ret = url.toString();
        // With false the URL is returned exactly as stored; otherwise a suffix is added unless it
        // is already there, and its form depends on how the URL ends.
        if (!includeAppName) return ret;
        if (ret.endsWith(StringDecoder.decode(""))) return ret;
        if (ret.endsWith("")) return ret + StringDecoder.decode("");
        return ret + StringDecoder.decode("");
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    /**
     * Builds a url carrying a command number, an entity and two encoded paths.
     */
    public String buildRequestUrl(int nCommand, String strEntity, String disparity, String strNewAddr) {
        // substring(1) removes exactly one leading character.
        if (disparity != null && disparity.startsWith("")) {
            disparity = disparity.substring(1);
        }
        // Slashes are converted before encoding, so the converted separators are encoded with the
        // rest of the path.
        disparity = toForwardSlashes(disparity);

        strEntity = FileUtils.encode(strEntity, "UTF-8") + StringDecoder.decode("");
        disparity = FileUtils.encode(disparity, "UTF-8");
        strNewAddr = FileUtils.encode(strNewAddr, "UTF-8");

        StringBuffer uri = new StringBuffer();
        // The parts go in this order: base, entity, command number, first path, second path, each
        // joined by its own separator.
        uri.append(buildBaseUrl(true)).append(StringDecoder.decode("")).append(strEntity).append(StringDecoder.decode("")).
                append(nCommand).append(StringDecoder.decode("")).append(disparity).append(StringDecoder.decode("")).append(strNewAddr);

        return uri.toString();
    }

    public String buildEncodedUrl(String strEntity) {
        try {
            // URLEncoder fails only for an unknown charset, and UTF-8 is always available, so the
            // catch branch, which builds the same shape without encoding, is a fallback. Command
            // 11 is fixed here.
            String encodedEntity = URLEncoder.encode(strEntity, "UTF-8") + StringDecoder.decode("");
            StringBuffer ret = new StringBuffer();
            ret.append(buildBaseUrl(true)).append(StringDecoder.decode("")).append(11).
                    append(StringDecoder.decode("")).append(getToken()).append(StringDecoder.decode("")).append(URLEncoder.encode(getSessionKey(), "UTF-8")).
                    append(StringDecoder.decode("")).append(encodedEntity);

            return ret.toString();
        } catch (UnsupportedEncodingException e) {
            strEntity = strEntity + StringDecoder.decode("");
            return buildBaseUrl(true) + StringDecoder.decode("") +
                    11 + StringDecoder.decode("") +
                    getToken() + StringDecoder.decode("") +
                    getSessionKey() + StringDecoder.decode("") +
                    strEntity;
        }
    }

    public URL getUrl() {
        return url;
    }

    public MenuItemState getHelper() {
        return helper;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    /**
     * Change \ to /
     *
     * @param orig
     */
    public String toForwardSlashes(String orig) {
        // Return the original string if not a windows platform
        if (!Platform.isWindows()) return orig;
        // Off Windows the input comes back unchanged; on Windows each backslash becomes a slash,
        // so a\b\c gives a/b/c.
        StringBuffer sb = new StringBuffer();
        char[] list = orig.toCharArray();
        for (int i = 0; i < list.length; i++) {
            if (list[i] == '\\') sb.append('/');
            else sb.append(list[i]);
        }
        return sb.toString();
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getToken() {
        return token;
    }

    /**
     * Encodes url and path separately, joins them after a separator, and appends the result to the
     * base.
     */
    public String buildUrlWithPath(String url, String path) {
        if (path != null && path.startsWith("")) {
            path = path.substring(1);
        }
        path = toForwardSlashes(path);

        url = FileUtils.encode(url, "UTF-8") + StringDecoder.decode("");
        path = FileUtils.encode(path, "UTF-8");
        url = url + path;

        return buildBaseUrl(true) + StringDecoder.decode("") + url;
    }

    /**
     * Only path gets the leading-character strip; path2 is only slash-converted before both are
     * encoded and joined.
     */
    public String buildUrlWithPaths(String prefix, String path, String path2) {
        if (path != null && path.startsWith("")) {
            path = path.substring(1);
        }
        path = toForwardSlashes(path);
        path2 = toForwardSlashes(path2);

        prefix = FileUtils.encode(prefix, "UTF-8") + StringDecoder.decode("") +
                FileUtils.encode(path, "UTF-8") + "" +
                FileUtils.encode(path2, "UTF-8");

        return buildBaseUrl(true) + StringDecoder.decode("") + prefix;
    }
}
