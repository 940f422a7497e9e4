<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.velronia.syntail.bean.FileBundleHolder" %>
<html><head><title>File bundles</title></head><body>
<h1>File bundles</h1>
<p>${errorMsg}</p>
<table>
<% List folders = (List) request.getAttribute("folders");
   for (int i = 0; folders != null && i < folders.size(); i++) { FileBundleHolder fb = (FileBundleHolder) folders.get(i); %>
<tr><td><%= fb.getPkNumber() %></td><td><%= fb.getFriendlyName() %></td><td><%= fb.getPath() %></td>
<td><a href="app?operation=bundles&st=modify&id=<%= fb.getPkNumber() %>">Modify</a>
<a href="app?operation=bundles&st=remove&id=<%= fb.getPkNumber() %>">Remove</a></td></tr>
<% } %>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="bundles"><input type="hidden" name="st" value="addfb">
Name <input name="friendlyName"> Path or wildcard <input name="selectedPath">
<input type="submit" value="Add">
</form>
</body></html>
