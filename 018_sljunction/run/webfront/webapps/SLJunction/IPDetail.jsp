<%@ page import="java.util.List, com.velronia.sljunction.report.PortSummaryHolder" %>
<html><head><title>Syslog Junction - <%= request.getAttribute("IP") %></title></head><body>
<h2>Ports of <%= request.getAttribute("IP") %></h2>
<%@ include file="Menu.jspf" %>
<%
String[] dirs = {"Inbound", "Outbound"};
for (int d = 0; d < 2; d++) {
  List list = (List) request.getAttribute(dirs[d]);
%>
<h3><%= dirs[d] %></h3>
<table border="1"><tr><th>Port</th><th>Connections</th><th>Bytes</th></tr>
<% for (int i = 0; i < list.size(); i++) { PortSummaryHolder p = (PortSummaryHolder) list.get(i); %>
<tr><td><%= p.getPort() %></td><td><%= p.getCount() %></td><td><%= p.getByteCount() %></td></tr>
<% } %>
</table>
<% } %>
</body></html>
