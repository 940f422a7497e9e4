package com.velronia.b.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.velronia.core.session.SessionCache;
import com.velronia.core.session.SessionInfo;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.upload.ServiceInfoSource;
import com.velronia.upload.SessionState;
import com.velronia.upload.SystemInfo;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class ServiceServlet extends RemoteServiceServlet implements ServiceInfoSource {

    public static final String EMPTY = "";

    private static String prefix = "";

    private static String suffix = "";

    private static String tag = "";

    private SessionState buildSessionState(HttpServletRequest request) {
        SessionState state = new SessionState();

        String sessionId = request.getSession().getId();
        double size = 0;
        SessionInfo info = SessionCache.getInstance().find(sessionId);
        if (info != null) {
            size = info.getTotal();
            state.setRootPath(FileUtils.cleanText(info.getRootPath()));
            state.setActive(info.isActive());
            state.setTotal(size);
            state.setTotalText(FileUtils.formatNumber(size));
            state.setUserName(FileUtils.cleanText(info.getUserName()));
            state.setDescription(info.getDescription());
            state.setStatus(info.getStatus());
            state.setLabel(info.getLabel());
        } else {
            state.setRootPath(StringDecoder.decode(""));
            state.setActive(EMPTY);
            state.setTotal(0);
            state.setTotalText(StringDecoder.decode(""));
            state.setUserName(EMPTY);
            state.setDescription(EMPTY);
            state.setStatus(EMPTY);
            state.setLabel(StringDecoder.decode(""));

        }
        return state;
    }

    @Override
    public void saveSessionValue(String sessionKey, String svc, String value) {
        HttpServletRequest request = this.getThreadLocalRequest();
        String sessionId = request.getSession().getId();
        SessionCache.getInstance().store(sessionId, value);
    }

    public String describeServer(String arg) {
        String str1 = getServletContext().getServerInfo();
        String str2 = this.getThreadLocalRequest().getHeader(StringDecoder.decode(""));
        String str3 = StringDecoder.decode("") + arg + StringDecoder.decode("") + str1 + StringDecoder.decode("") + str2;
        return str3;
    }

    @Override
    public void saveSessionList(List<String> dest, String lastval) {
        HttpServletRequest request = this.getThreadLocalRequest();
        String sessionId = request.getSession().getId();

        SessionCache.getInstance().storeList(sessionId, dest, lastval);
    }

    @Override
    public SessionState getSessionState() {
        return this.buildSessionState(this.getThreadLocalRequest());
    }

    @Override
    public SystemInfo getSystemInfo() {
        String extra = EMPTY;
        HttpServletRequest request = this.getThreadLocalRequest();
        // the configured prefix applies only when the request carries the header
        String headerValue = request.getHeader(StringDecoder.decode(""));
        if (headerValue != null && headerValue.length() > 0) {
            extra = System.getProperty("", StringDecoder.decode(""));
            if (extra != null && extra.equalsIgnoreCase(StringDecoder.decode(""))) {
                extra = EMPTY;
            }
        }
        String fullPrefix = extra + prefix;

        String optionText = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
        boolean optionFlag = false;
        if (optionText.equalsIgnoreCase(StringDecoder.decode(""))) {
            optionFlag = true;
        }

        SystemInfo info = new SystemInfo();
        info.setPrefix(fullPrefix);
        info.setSuffix(extra + suffix);
        info.setTag(extra + tag);
        info.setOptionFlag(optionFlag);
        info.setPlatformValue(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
        info.setSystemValue(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
        info.setProviderValue(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
        String hostFlagText = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
        info.setHostFlag(hostFlagText.equalsIgnoreCase(StringDecoder.decode("")));
        info.setInfoText(StringDecoder.decode(""));
        // a timestamp is stored once and then reported as the runtime id
        if (System.getProperty(StringDecoder.decode(""))==null) {
            System.setProperty(StringDecoder.decode(""), ""+System.currentTimeMillis());
        }
        info.setRuntimeId("" + System.getProperty(StringDecoder.decode("")));

        return info;

    }

    public static void setTag(String tag2) {
        tag = tag2;
    }

    public static void setSuffix(String suffix2) {
        suffix = suffix2;
    }

    public static void setPrefix(String prefix2) {
        prefix = prefix2;
    }

    @Override
    protected SerializationPolicy doGetSerializationPolicy(HttpServletRequest request, String moduleBaseURL, String strongName) {

        String reqUrl = request.getRequestURL().toString();
        String modeSetting = System.getProperty(StringDecoder.decode(""), "");
        if (!modeSetting.equals(StringDecoder.decode(""))) {
            if (reqUrl.toLowerCase().startsWith(moduleBaseURL)) {
                // request URL already starts with the module base URL
            } else { // derive the base URL from the request URL
                int last = reqUrl.lastIndexOf('/'); // URL must end with a
                // slash
                if (last < reqUrl.length()) {
                    reqUrl = reqUrl.substring(0, last + 1);
                }
                SerializationPolicy p = super.doGetSerializationPolicy(request, reqUrl, strongName);
                LoggingFW.log(10000, this, StringDecoder.decode("") + moduleBaseURL + StringDecoder.decode("") + reqUrl + StringDecoder.decode("")
                        + request.getRequestURL().toString());
                return p;
            }
        }
        return super.doGetSerializationPolicy(request, moduleBaseURL, strongName);
    }
} // ~
