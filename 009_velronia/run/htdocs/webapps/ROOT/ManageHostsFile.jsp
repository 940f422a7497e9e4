<%@ page contentType="text/html; charset=UTF-8" import="com.velronia.commons.util.net.LocalDNS,java.util.Enumeration" %>
<html><head><title>Local DNS</title></head><body>
<h1>Local DNS</h1>
<ul>
<% for (Enumeration e = LocalDNS.getInstance().getAllDomains(); e.hasMoreElements();) { String d = (String) e.nextElement(); %>
<li><%= d %> = <%= LocalDNS.getInstance().getIP(d) %></li>
<% } %>
</ul>
<form method="post" action="FrontController">
<input type="hidden" name="operation" value="5"><input type="hidden" name="type" value="i">
Domain <input name="name"> mail server <input name="value"> <input type="submit" value="Add">
</form>
</body></html>
