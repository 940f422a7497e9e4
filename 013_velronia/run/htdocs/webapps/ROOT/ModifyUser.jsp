<%@ page contentType="text/html; charset=UTF-8" import="java.util.List" %>
<html><head><title>User's file bundles</title></head><body>
<h1>File bundles of ${param.email}</h1>
<form method="post" action="app">
<input type="hidden" name="operation" value="mngUsers"><input type="hidden" name="st" value="saveAFB">
<input type="hidden" name="email" value="${param.email}">
<select name="fileBundle">
<% List bundles = (List) request.getAttribute("bundles");
   for (int i = 0; bundles != null && i < bundles.size(); i++) { %><%= bundles.get(i) %><% } %>
</select>
<input type="submit" name="btnSubmit" value="Add selected"> <input type="submit" name="btnSubmit" value="Add all">
</form>
</body></html>
