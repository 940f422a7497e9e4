<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.velronia.syntail.bean.UserHolder" %>
<html><head><title>Users</title></head><body>
<h1>Users</h1>
<p>${errorMsg}</p>
<table>
<% List users = (List) request.getAttribute("users");
   for (int i = 0; users != null && i < users.size(); i++) { UserHolder u = (UserHolder) users.get(i); %>
<tr><td><%= u.getEmail() %></td><td><%= u.getFullName() %></td><td><%= u.getFoldersForHtml() %></td>
<td><a href="app?operation=mngUsers&st=addFileBundle&email=<%= u.getEmail() %>">File bundles</a>
<a href="app?operation=mngUsers&st=remove&id=<%= u.getEmail() %>">Remove</a></td></tr>
<% } %>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="mngUsers"><input type="hidden" name="st" value="addfb">
Full name <input name="fullName"> E-mail <input name="email"> Password <input type="password" name="password">
<input type="submit" value="Add">
</form>
</body></html>
