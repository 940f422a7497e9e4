<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Administration</title></head><body>
<h1>Active tail sessions</h1>
<jsp:include page="ActivityDataHolder.jsp"/>
<p><a href="app?operation=config&st=main">Configuration</a> <a href="app?operation=bundles">File bundles</a> <a href="app?operation=mngUsers">Users</a></p>
</body></html>
