<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Setup</title></head><body>
<h1>Setup complete</h1>
<p>The application is reached at ${connUrl}</p>
</body></html>
