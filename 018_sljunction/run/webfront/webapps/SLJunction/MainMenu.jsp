<%@ page import="java.util.List, com.velronia.sljunction.report.IPSummaryHolder" %>
<html><head><title>Syslog Junction - Top 10</title></head><body>
<h2>Top 10 LAN addresses</h2>
<%@ include file="Menu.jspf" %>
<p>Data since: <%= request.getAttribute("DataSince") %></p>
<%
String[] dirs = {"Inbound", "Outbound"};
for (int d = 0; d < 2; d++) {
  List list = (List) request.getAttribute(dirs[d]);
%>
<h3><%= dirs[d] %></h3>
<img src="image?<%= request.getAttribute(dirs[d] + "Graph") %>" alt="<%= dirs[d] %> chart"><br>
<table border="1"><tr><th>LAN IP</th><th>WAN IP</th><th>Inbound bytes</th><th>Outbound bytes</th></tr>
<% for (int i = 0; i < list.size() && i < 10; i++) { IPSummaryHolder h = (IPSummaryHolder) list.get(i); %>
<tr><td><a href="admin?operation=4&ip=<%= h.getLanIP() %>"><%= h.getLanIP() %></a></td><td><%= h.getWanIP() %></td>
<td><%= h.getInboundBytes() %></td><td><%= h.getOutboundBytes() %></td></tr>
<% } %>
</table>
<% } %>
<h3>Load a log file</h3>
<form method="post" action="admin"><input type="hidden" name="operation" value="7">
File on the server: <input type="text" name="txtFileName" size="50"> <input type="submit" value="Load"></form>
</body></html>
