<html><head><title>Syslog Junction - Live monitor</title></head><body>
<h2>Live monitor</h2>
<%@ include file="Menu.jspf" %>
<applet code="com.velronia.sljunction.applet.SysLogViewer" width="700" height="400">
<param name="connectionString" value="//<%= request.getAttribute("HostIP") %>:<%= com.velronia.sljunction.util.SLJunctionConfig.getInstance().getRmiPort() %>/SLJunctionLiveMonitor">
<param name="serverPort" value="<%= com.velronia.sljunction.util.SLJunctionConfig.getInstance().getRmiCallbackPort() + 1 %>">
</applet>
</body></html>
