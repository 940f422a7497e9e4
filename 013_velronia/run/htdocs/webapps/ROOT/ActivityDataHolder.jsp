<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.velronia.syntail.bean.ActiveSessionBean" %>
<table>
<tr><th>User</th><th>File</th><th>Client</th><th>Since</th><th>Active for</th><th>Status</th><th></th></tr>
<% List sessions = (List) request.getAttribute("activeSessions");
   for (int i = 0; sessions != null && i < sessions.size(); i++) { ActiveSessionBean b = (ActiveSessionBean) sessions.get(i); %>
<tr><td><%= b.getUserEmail() %></td><td><%= b.getFileName() %></td><td><%= b.getClientIP() %></td><td><%= b.getSessionSince() %></td>
<td><%= b.getActiveSince() %></td><td><%= b.getStatus() %></td><td><a href="app?operation=config&st=kickout&id=<%= b.getSessionId() %>">Stop</a></td></tr>
<% } %>
</table>
