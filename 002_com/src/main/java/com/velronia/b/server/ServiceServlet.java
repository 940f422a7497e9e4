/*
 * Serves the upload-service RPC calls of a GWT client. Progress, abort and comment calls all find
 * the caller's transfer in FileUploadStatusManager by the servlet session id of the thread-local
 * request, so they only work while a request is being served. getConfigParameters builds the
 * client's upload settings from system properties and from three static URL parts, which the
 * static setters fill for all instances. The serialization policy lookup is overridden so that, in
 * one mode, the base URL is derived from the request URL instead of the one the client supplies.
 */
package com.velronia.b.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.velronia.ajaxfu.client.AjaxFileUploadService;
import com.velronia.ajaxfu.client.ConfigParamHolder;
import com.velronia.ajaxfu.client.UploadingFileStatus;
import com.velronia.commons.fileupload.FileUploadStatus;
import com.velronia.commons.fileupload.FileUploadStatusManager;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class ServiceServlet extends RemoteServiceServlet implements AjaxFileUploadService {

    public static final String EMPTY = "";

    /**
     * Static and shared by all instances. Set through setPrefix and used in getConfigParameters as
     * the upload URL, after the optional extra part.
     */
    private static String prefix = "";

    /**
     * Set through setSuffix. After the extra part, it forms the failure URL.
     */
    private static String suffix = "";

    /**
     * Set through setTag. After the extra part, it forms the success URL.
     */
    private static String tag = "";

    /**
     * Copies the session's upload status into the client object, formatting sizes and percent as
     * text. With no status for the session, every field gets EMPTY, decoded placeholder text or 0,
     * so the client still receives a filled object.
     */
    private UploadingFileStatus buildSessionState(HttpServletRequest request) {
        UploadingFileStatus state = new UploadingFileStatus();

        // getSession() creates a session if none exists. Status is keyed by its id, so progress is
        // only visible to the same session.
        String sessionId = request.getSession().getId();
        double size = 0;
        FileUploadStatus info = FileUploadStatusManager.getInstance().getUploadStatusForOneSession(sessionId);
        if (info != null) {
            // The same percent value is stored as a number and, through TGlob.formatPercent, as
            // text.
            size = info.getPercentComplete();
            state.setApproximateSize(FileUtils.formatSize(info.getFilesize()));
            state.setFileName(info.getFileName());
            state.setPercentDone(size);
            state.setPercentDoneString(TGlob.formatPercent(size));
            state.setTransferredSoFar(FileUtils.formatSize(info.getTransferredSoFar()));
            state.setTimeElapsed(info.getElapsedTime());
            state.setTimeRemaining(info.calculateRemainingTime());
            state.setSpeed(info.calculateSpeed());
        } else {
            state.setApproximateSize(StringDecoder.decode(""));
            state.setFileName(EMPTY);
            state.setPercentDone(0);
            state.setPercentDoneString(StringDecoder.decode(""));
            state.setTransferredSoFar(EMPTY);
            state.setTimeElapsed(EMPTY);
            state.setTimeRemaining(EMPTY);
            state.setSpeed(StringDecoder.decode(""));

        }
        return state;
    }

    @Override
    public void abortUploads(String sessionKey, String svc, String value) {
        HttpServletRequest request = this.getThreadLocalRequest();
        String sessionId = request.getSession().getId();
        // The transfer to abort is picked by the current session id together with value.
        FileUploadStatusManager.getInstance().abortFileTransfer(sessionId, value);
    }

    /**
     * Joins decoded texts with arg, the container's server info and a request header value. An
     * absent header appears as the text null through string concatenation.
     */
    public String describeServer(String arg) {
        String str1 = getServletContext().getServerInfo();
        String str2 = this.getThreadLocalRequest().getHeader(StringDecoder.decode(""));
        String str3 = StringDecoder.decode("") + arg + StringDecoder.decode("") + str1 + StringDecoder.decode("") + str2;
        return str3;
    }

    @Override
    public void setFileComment(List<String> dest, String lastval) {
        HttpServletRequest request = this.getThreadLocalRequest();
        String sessionId = request.getSession().getId();

        // Comments are stored against the current session id, the same key used by the progress
        // lookup.
        FileUploadStatusManager.getInstance().setFileComment(sessionId, dest, lastval);
    }

    @Override
    public UploadingFileStatus getUploadingFileStatus() {
        return this.buildSessionState(this.getThreadLocalRequest());
    }

    @Override
    public ConfigParamHolder getConfigParameters() {
        String extra = EMPTY;
        HttpServletRequest request = this.getThreadLocalRequest();
        // the configured prefix applies only when the request carries the header
        String headerValue = request.getHeader(StringDecoder.decode(""));
        if (headerValue != null && headerValue.length() > 0) {
            // Read from a system property with a decoded default. If it equals a decoded marker,
            // ignoring case, it is dropped back to EMPTY.
            extra = System.getProperty("", StringDecoder.decode(""));
            if (extra != null && extra.equalsIgnoreCase(StringDecoder.decode(""))) {
                extra = EMPTY;
            }
        }
        // The extra part leads all three URLs. For example, with extra "/ctx" and prefix "/up",
        // the upload URL is "/ctx/up".
        String fullPrefix = extra + prefix;

        String optionText = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
        boolean optionFlag = false;
        // Drag and drop is allowed only when the property text matches a decoded value, ignoring
        // case. Any other text leaves it off.
        if (optionText.equalsIgnoreCase(StringDecoder.decode(""))) {
            optionFlag = true;
        }

        ConfigParamHolder info = new ConfigParamHolder();
        info.setUploadUrl(fullPrefix);
        info.setFailureUrl(extra + suffix);
        info.setSuccessUrl(extra + tag);
        info.setAllowDragDropFileUpload(optionFlag);
        info.setDndUploadLabelMessage(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
        info.setDndUploadWhenNotSupported(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
        info.setLabelForUserComments(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
        String hostFlagText = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
        // Comments follow the same rule: they are allowed only on a case-insensitive match of the
        // property text.
        info.setAllowComments(hostFlagText.equalsIgnoreCase(StringDecoder.decode("")));
        info.setCsrfParamForUpload(StringDecoder.decode(""));
        // a timestamp is stored once and then reported as the runtime id
        if (System.getProperty(StringDecoder.decode(""))==null) {
            // The value is set only when absent, so the first timestamp stays in the JVM-wide
            // properties and every later call reports it.
            System.setProperty(StringDecoder.decode(""), ""+System.currentTimeMillis());
        }
        // The "" + turns whatever the property holds into a String for the token.
        info.setCsrfToken("" + System.getProperty(StringDecoder.decode("")));

        return info;

    }

    /**
     * Static, so it changes the success URL for every instance. Each getConfigParameters call
     * reads the current value.
     */
    public static void setTag(String tag2) {
        tag = tag2;
    }

    /**
     * Static, so it changes the failure URL for every instance from the next getConfigParameters
     * call on.
     */
    public static void setSuffix(String suffix2) {
        suffix = suffix2;
    }

    /**
     * Static, so it changes the upload URL for every instance from the next getConfigParameters
     * call on.
     */
    public static void setPrefix(String prefix2) {
        prefix = prefix2;
    }

    @Override
    protected SerializationPolicy doGetSerializationPolicy(HttpServletRequest request, String moduleBaseURL, String strongName) {

        String reqUrl = request.getRequestURL().toString();
        String modeSetting = System.getProperty(StringDecoder.decode(""), "");
        // Base URL rewriting happens only when the mode setting differs from a decoded value.
        // Otherwise the superclass receives the client-supplied moduleBaseURL unchanged.
        if (!modeSetting.equals(StringDecoder.decode(""))) {
            if (reqUrl.toLowerCase().startsWith(moduleBaseURL)) {
                // request URL already starts with the module base URL
            } else { // derive the base URL from the request URL
                int last = reqUrl.lastIndexOf('/'); // URL must end with a
                // slash
                if (last < reqUrl.length()) {
                    reqUrl = reqUrl.substring(0, last + 1);
                }
                // The policy is looked up with the derived base and the unchanged strong name.
                // Both URLs and the full request URL are then logged.
                SerializationPolicy p = super.doGetSerializationPolicy(request, reqUrl, strongName);
                LoggingFW.log(10000, this, StringDecoder.decode("") + moduleBaseURL + StringDecoder.decode("") + reqUrl + StringDecoder.decode("")
                        + request.getRequestURL().toString());
                return p;
            }
        }
        // Reached when the mode setting matches or when the request URL already begins with
        // moduleBaseURL.
        return super.doGetSerializationPolicy(request, moduleBaseURL, strongName);
    }
} // ~
